/*
 * Exercises DiscordRpcClient and DiscordIpcConnection directly, without the mod's presence thread:
 * connecting and sending, refusing a non-numeric id, reconnecting after Discord is closed and
 * reopened, and rejecting bad frame lengths read from a socket the test serves itself at
 * RUNTIME_DIR/discord-ipc-0.
 */
package com.evnonex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evnonex.core.Activity;
import com.evnonex.core.DiscordIpcConnection;
import com.evnonex.core.DiscordRpcClient;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.junit.jupiter.api.Test;
import standin.DiscordStandIn;

class DiscordRpcClientTest extends ModHarness {

    @Test
    void connectsAndDiscordHoldsTheActivity() throws Exception {
        try (DiscordRpcClient client = new DiscordRpcClient("42", null)) {
            assertTrue(client.ensureConnected());
            Activity activity = new Activity();
            activity.details = "Mining";
            assertTrue(client.setActivity(activity));
            await(() -> presence().contains("\"details\":\"Mining\""));
            assertTrue(client.isConnected());
            assertEquals("42", discord.clientId);
        }
    }

    @Test
    void aNonNumericClientIdLeavesTheClientDisconnected() {
        // The default settings' id, which is not numeric, so no connection is made.
        try (DiscordRpcClient client = new DiscordRpcClient("YOUR_DISCORD_APPLICATION_ID", null)) {
            assertFalse(client.ensureConnected());
            assertFalse(client.isConnected());
        }
    }

    @Test
    void connectsAgainOnceDiscordIsBack() throws Exception {
        try (DiscordRpcClient client = new DiscordRpcClient("42", null)) {
            assertTrue(client.ensureConnected());
            discord.close();
            // With Discord gone, the send reports false instead of throwing.
            assertFalse(client.setActivity(new Activity()));
            discord = new DiscordStandIn(RUNTIME_DIR);
            // A new endpoint in the same folder, and the same client connects to it again.
            assertTrue(client.ensureConnected());
            assertTrue(client.setActivity(new Activity()));
        }
    }

    @Test
    void aFrameLengthOverOneMebibyteOrNegativeIsRefused() throws Exception {
        // Frees discord-ipc-0 so the test can bind its own socket there.
        discord.close();
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            server.bind(UnixDomainSocketAddress.of(RUNTIME_DIR.resolve("discord-ipc-0")));
            // Both 1 048 577 bytes and -1 must fail.
            for (int length : new int[] {(1 << 20) + 1, -1}) {
                try (DiscordIpcConnection connection = DiscordIpcConnection.connect();
                     SocketChannel peer = server.accept()) {
                    // Only an 8-byte header is sent: opcode 1, then the length, both as
                    // little-endian ints, with no payload.
                    peer.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(1).putInt(length).flip());
                    assertThrows(IOException.class, connection::readFrame);
                }
            }
        }
    }
}
