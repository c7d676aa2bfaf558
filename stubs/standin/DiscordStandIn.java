// Stand-in for the Discord desktop client's IPC server: listens on the Unix socket discord-ipc-0,
// answers a handshake from a numeric client id with READY and one PING (any other id gets CLOSE
// 4000), prints and acknowledges each SET_ACTIVITY, and serves one client after another.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class DiscordStandIn implements Closeable {
    /** The last SET_ACTIVITY's activity (JSON null when cleared) and the last handshake's id. */
    public volatile JsonElement activity;
    public volatile String clientId;

    private final Path socket;
    private final ServerSocketChannel server;
    private volatile SocketChannel client;

    public DiscordStandIn(Path dir) throws IOException {
        Files.createDirectories(dir);
        // Only discord-ipc-0 is served; the desktop client may listen on a higher number, up to 9,
        // when that one is taken, and clients try each in turn.
        socket = dir.resolve("discord-ipc-0");
        Files.deleteIfExists(socket);
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(socket));
        Thread thread = new Thread(this::serve, "Discord-StandIn");
        thread.setDaemon(true);
        thread.start();
        System.out.println("Discord stand-in listening on " + socket);
    }

    /** Listens in the first folder that the mod searches, until stopped. */
    public static void main(String[] args) throws Exception {
        String xdg = System.getenv("XDG_RUNTIME_DIR");
        String tmp = System.getenv("TMPDIR");
        new DiscordStandIn(Path.of(xdg != null && !xdg.isEmpty() ? xdg : tmp != null && !tmp.isEmpty() ? tmp : "/tmp"));
        Thread.currentThread().join();
    }

    private void serve() {
        while (server.isOpen()) {
            try (SocketChannel c = server.accept()) {
                client = c;
                talk(c);
            } catch (IOException | RuntimeException e) {
                // End of stream, a bad frame, or the stand-in stopped.
            }
            if (server.isOpen()) {
                System.out.println("Client left");
            }
        }
    }

    private void talk(SocketChannel c) throws IOException {
        while (true) {
            ByteBuffer header = read(c, 8);
            int opcode = header.getInt();
            String json = StandardCharsets.UTF_8.decode(read(c, header.getInt())).toString();
            switch (opcode) {
                case 0 -> {
                    clientId = JsonParser.parseString(json).getAsJsonObject().get("client_id").getAsString();
                    // Any all-digit id is taken here and the handshake's version field is not
                    // read, where Discord checks the id against a registered application.
                    if (!clientId.matches("\\d+")) {
                        System.out.println("Rejected client id " + clientId);
                        send(c, 2, "{\"code\":4000,\"message\":\"Invalid Client ID\"}");
                        return;
                    }
                    System.out.println("Handshake from client id " + clientId);
                    send(c, 1, "{\"cmd\":\"DISPATCH\",\"evt\":\"READY\",\"data\":{\"v\":1,\"user\":{\"username\":\"stand-in\"}}}");
                    send(c, 3, "{\"ping\":" + System.currentTimeMillis() + "}");
                }
                case 1 -> {
                    JsonObject request = JsonParser.parseString(json).getAsJsonObject();
                    // Commands other than SET_ACTIVITY get no reply here and the activity is
                    // echoed back exactly as sent, where Discord answers each command frame, with
                    // an ERROR event when it fails.
                    if ("SET_ACTIVITY".equals(request.get("cmd").getAsString())) {
                        activity = request.getAsJsonObject("args").get("activity");
                        System.out.println(activity.isJsonNull() ? "Presence cleared" : "Activity: " + activity);
                        JsonObject reply = new JsonObject();
                        reply.addProperty("cmd", "SET_ACTIVITY");
                        reply.add("evt", JsonNull.INSTANCE);
                        reply.add("data", activity);
                        reply.add("nonce", request.get("nonce"));
                        send(c, 1, reply.toString());
                    }
                }
                case 2 -> {
                    return;
                }
                case 4 -> System.out.println("PONG " + json);
                default -> {
                }
            }
        }
    }

    private static ByteBuffer read(SocketChannel c, int length) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.hasRemaining()) {
            if (c.read(buffer) < 0) {
                throw new EOFException();
            }
        }
        return buffer.flip();
    }

    private static void send(SocketChannel c, int opcode, String json) throws IOException {
        byte[] payload = json.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buffer = ByteBuffer.allocate(8 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(opcode).putInt(payload.length).put(payload).flip();
        while (buffer.hasRemaining()) {
            c.write(buffer);
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        SocketChannel c = client;
        if (c != null) {
            c.close();
        }
        Files.deleteIfExists(socket);
    }
}
