/*
 * Keeps one Discord RPC session. ensureConnected opens a DiscordIpcConnection, sends the
 * handshake, starts a daemon reader thread, and blocks for up to 5 s until that thread sees a
 * READY event. The reader answers PINGs, logs errors and SET_ACTIVITY acknowledgements, and on
 * exit clears the shared connection if it is still the current one. setActivity sends an Activity
 * as a SET_ACTIVITY command. The connection and ready fields are shared with the reader and
 * guarded by lock, and close permanently stops any further connecting.
 */
package com.evnonex.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Discord RPC client — connect, handshake, SET_ACTIVITY.
 */
public final class DiscordRpcClient implements Closeable {

    private static final Logger FALLBACK_LOGGER = Logger.getLogger("EvnoNex");

    private static final long CONNECT_TIMEOUT_MS = 5000L;

    private final String clientId;
    private final Consumer<String> logSink;
    /**
     * This flag is true only between receiving a READY event and the next disconnect.
     */
    private final AtomicBoolean ready = new AtomicBoolean(false);
    private final Object lock = new Object();

    private DiscordIpcConnection connection;
    /**
     * The field is volatile because readLoop reads it on the reader thread without holding lock.
     */
    private volatile boolean closed;

    public DiscordRpcClient(String clientId, Consumer<String> logSink) {
        this.clientId = clientId;
        // A null sink is replaced by INFO logging on the "EvnoNex" java.util.logging logger.
        this.logSink = logSink != null ? logSink : msg -> FALLBACK_LOGGER.log(Level.INFO, msg);
    }

    public boolean isConnected() {
        return ready.get();
    }

    /**
     * Any Throwable from the sink is swallowed, so a failing sink cannot break connecting or the
     * reader loop.
     */
    private void log(String msg) {
        try {
            logSink.accept(msg);
        } catch (Throwable ignored) {
        }
    }

    /** Connect and perform handshake if not already connected. */
    public boolean ensureConnected() {
        if (closed) {
            return false;
        }
        synchronized (lock) {
            if (ready.get() && connection != null) {
                return true;
            }
            // Closing the stale connection and clearing the field makes that connection's reader
            // loop stop, because its connection == conn check fails.
            disconnectLocked();

            DiscordIpcConnection conn;
            try {
                conn = DiscordIpcConnection.connect();
            } catch (IOException e) {
                log("Discord IPC endpoint not found: " + e.getMessage());
                return false;
            }

            try {
                JsonObject handshake = new JsonObject();
                handshake.addProperty("v", 1);
                handshake.addProperty("client_id", clientId);
                conn.sendFrame(DiscordIpcConnection.OPCODE_HANDSHAKE,
                        handshake.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                log("Handshake failed: " + e.getMessage());
                conn.close();
                return false;
            }

            // The latch is released either by READY or by the reader's finally block, so await can
            // return early on failure. That is why ready is checked again after await.
            CountDownLatch readyLatch = new CountDownLatch(1);
            // connection is assigned before the thread starts, so readLoop's first connection ==
            // conn check passes.
            connection = conn;
            ready.set(false);

            Thread reader = new Thread(() -> readLoop(conn, readyLatch), "EvnoNex-Reader");
            reader.setDaemon(true);
            reader.start();

            try {
                if (!readyLatch.await(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                    log("Timed out waiting for Discord READY");
                    disconnectLocked();
                    return false;
                }
            } catch (InterruptedException e) {
                // The interrupt flag is set again so callers further up the stack can still see
                // the interrupt.
                Thread.currentThread().interrupt();
                disconnectLocked();
                return false;
            }

            if (!ready.get()) {
                disconnectLocked();
                return false;
            }
            log("Discord READY received (client id " + clientId + ")");
            return true;
        }
    }

    private void readLoop(DiscordIpcConnection conn, CountDownLatch readyLatch) {
        try {
            // The loop stops when the client is closed or a newer connection replaces this one.
            // The check runs only between frames, because readFrame blocks.
            while (!closed && connection == conn) {
                DiscordIpcConnection.Frame frame = conn.readFrame();
                switch (frame.opcode()) {
                    case DiscordIpcConnection.OPCODE_FRAME ->
                            handleFrame(frame.payloadAsString(), readyLatch);
                    case DiscordIpcConnection.OPCODE_PING ->
                            conn.sendFrame(DiscordIpcConnection.OPCODE_PONG, frame.payload());
                    case DiscordIpcConnection.OPCODE_CLOSE -> {
                        return;
                    }
                    default -> {
                    }
                }
            }
        } catch (IOException e) {
            log("Discord IPC connection closed: " + e.getMessage());
        } finally {
            // The latch is released before taking lock. ensureConnected holds lock while it
            // awaits, so the reader would otherwise sit blocked until the 5 s timeout.
            readyLatch.countDown();
            synchronized (lock) {
                if (connection == conn) {
                    connection = null;
                    ready.set(false);
                }
            }
            // The connection is always closed here. DiscordIpcConnection.close returns at once if
            // the connection is already closed.
            conn.close();
        }
    }

    private void handleFrame(String json, CountDownLatch readyLatch) {
        try {
            // Frames that are not JSON objects, or that lack "cmd" when evt is neither READY nor
            // ERROR, throw an exception that is silently ignored.
            JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
            String evt = obj.has("evt") && !obj.get("evt").isJsonNull()
                    ? obj.get("evt").getAsString() : null;
            if ("READY".equals(evt)) {
                ready.set(true);
                readyLatch.countDown();
            } else if ("ERROR".equals(evt)) {
                log("Discord RPC error: " + obj);
            } else if ("SET_ACTIVITY".equals(obj.get("cmd").getAsString()) && evt == null) {
                log("SET_ACTIVITY acknowledged by Discord");
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Send SET_ACTIVITY. Pass null to clear presence. Returns false if disconnected.
     */
    public boolean setActivity(Activity activity) {
        DiscordIpcConnection conn;
        synchronized (lock) {
            if (!ready.get() || connection == null) {
                return false;
            }
            // The current connection is taken under lock, and the send happens outside it, so a
            // slow write does not block ensureConnected or the reader's cleanup.
            conn = connection;
        }
        try {
            JsonObject args = new JsonObject();
            args.addProperty("pid", ProcessHandle.current().pid());
            // A null activity is sent as JSON null, which clears the presence.
            args.add("activity", activity == null ? JsonNull.INSTANCE : activity.toJson());

            JsonObject payload = new JsonObject();
            payload.addProperty("cmd", "SET_ACTIVITY");
            payload.add("args", args);
            // Each request gets a fresh random UUID as its nonce.
            payload.addProperty("nonce", UUID.randomUUID().toString());

            conn.sendFrame(DiscordIpcConnection.OPCODE_FRAME,
                    payload.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            log("Failed to send activity: " + e.getMessage());
            synchronized (lock) {
                // The connection is dropped only if it is still the current one, so a newer
                // connection opened meanwhile is left alone.
                if (connection == conn) {
                    disconnectLocked();
                }
            }
            return false;
        }
    }

    /** Permanently closes the client and drops the current connection. */
    @Override
    public void close() {
        closed = true;
        synchronized (lock) {
            disconnectLocked();
        }
    }

    /**
     * Callers must hold lock. The ready flag is cleared before the connection is closed.
     */
    private void disconnectLocked() {
        ready.set(false);
        DiscordIpcConnection conn = connection;
        connection = null;
        if (conn != null) {
            conn.close();
        }
    }
}
