/*
 * Opens a frame-based link to the local Discord client. On Windows it uses numbered named pipes
 * with overlapped I/O through JNA, and elsewhere it uses Unix domain sockets found under runtime
 * directories. connect() wraps the first endpoint that opens in a Transport. readFrame and
 * sendFrame then encode each message as an 8-byte little-endian header (opcode, payload length)
 * followed by the payload bytes. Writes are serialized by one lock. close sends a single CLOSE
 * frame and releases the transport, and after that both readFrame and sendFrame throw.
 */
package com.evnonex.core;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

import java.io.Closeable;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Discord RPC IPC connection — Windows named pipe, Linux/macOS Unix sockets.
 */
public final class DiscordIpcConnection implements Closeable {

    /**
     * These opcode values are the first int of every header. Frame.opcode reports whatever value
     * was received, including values that are not listed here.
     */
    public static final int OPCODE_HANDSHAKE = 0;
    public static final int OPCODE_FRAME = 1;
    public static final int OPCODE_CLOSE = 2;
    public static final int OPCODE_PING = 3;
    public static final int OPCODE_PONG = 4;

    /**
     * The limit is 1 << 20 = 1048576 bytes. readFrame rejects any longer length, and the Windows
     * native buffers are sized from this value.
     */
    private static final int MAX_PAYLOAD = 1 << 20;

    private static final int ERROR_IO_PENDING = 997;
    private static final int ERROR_BROKEN_PIPE = 109;
    private static final int ERROR_PIPE_NOT_CONNECTED = 233;
    private static final int ERROR_OPERATION_ABORTED = 995;
    private static final int WAIT_OBJECT_0 = 0;
    private static final int WAIT_FAILED = 0xFFFFFFFF;

    private interface Kernel32 extends StdCallLibrary {
        Kernel32 INSTANCE = Native.load("kernel32", Kernel32.class, W32APIOptions.DEFAULT_OPTIONS);

        Pointer CreateFileW(
                String lpFileName,
                int dwDesiredAccess,
                int dwShareMode,
                Pointer lpSecurityAttributes,
                int dwCreationDisposition,
                int dwFlagsAndAttributes,
                Pointer hTemplateFile);

        boolean ReadFile(Pointer hFile, Pointer buffer, int nNumberOfBytesToRead, Pointer lpNumberOfBytesRead, Pointer lpOverlapped);

        boolean WriteFile(Pointer hFile, Pointer buffer, int nNumberOfBytesToWrite, Pointer lpNumberOfBytesWritten, Pointer lpOverlapped);

        boolean GetOverlappedResult(Pointer hFile, Pointer lpOverlapped, Pointer lpNumberOfBytesTransferred, boolean bWait);

        Pointer CreateEventW(Pointer lpEventAttributes, boolean bManualReset, boolean bInitialState, String lpName);

        int WaitForSingleObject(Pointer hHandle, int dwMilliseconds);

        boolean CloseHandle(Pointer hObject);

        int GetLastError();

    }

    /**
     * With this timeout, WaitForSingleObject blocks until the pending pipe operation signals its
     * event, with no upper limit.
     */
    private static final int INFINITE = 0xFFFFFFFF;

    /**
     * readFully must fill the requested range or throw, and must never return with part of the
     * range filled. close releases the operating-system resources.
     */
    private interface Transport {
        void readFully(byte[] buf, int off, int len) throws IOException;
        void writeFully(byte[] buf, int off, int len) throws IOException;
        void close() throws IOException;
    }

    /**
     * The payload holds the raw bytes. payloadAsString decodes them as UTF-8 on each call.
     */
    public record Frame(int opcode, byte[] payload) {
        public String payloadAsString() {
            return new String(payload, StandardCharsets.UTF_8);
        }
    }

    private final Transport transport;
    /**
     * Holding this lock lets sendFrame write a header and its payload with no frame from another
     * thread in between. readFrame takes no lock at this level.
     */
    private final Object writeLock = new Object();
    /**
     * The field is volatile because close may run on a different thread from the one blocked in
     * readFrame or calling sendFrame.
     */
    private volatile boolean closed;

    private DiscordIpcConnection(Transport transport) {
        this.transport = transport;
    }

    public static DiscordIpcConnection connect() throws IOException {
        // Any os.name that contains "win" once lower-cased selects the named-pipe path.
        boolean windows = System.getProperty("os.name", "").toLowerCase().contains("win");
        if (windows) {
            IOException last = null;
            // Pipe indexes 0 to 9 are tried in order, and the first that CreateFile opens wins.
            // Each of the ten failures overwrites last, so on Windows the fallback message is
            // never reached.
            for (int i = 0; i < 10; i++) {
                try {
                    return new DiscordIpcConnection(new OverlappedPipeTransport("\\\\.\\pipe\\discord-ipc-" + i));
                } catch (IOException e) {
                    last = e;
                }
            }
            throw last != null ? last : new IOException("Discord IPC endpoint not found (is Discord running?)");
        }

        IOException last = null;
        // The index is the outer loop, so index 0 is tried in every directory before index 1.
        // Missing paths are skipped without being recorded, so if no candidate exists the generic
        // not-found exception is thrown.
        for (int i = 0; i < 10; i++) {
            for (Path dir : unixRuntimeDirs()) {
                Path pipe = dir.resolve("discord-ipc-" + i);
                if (!Files.exists(pipe)) {
                    continue;
                }
                try {
                    return new DiscordIpcConnection(new UnixSocketTransport(pipe));
                } catch (IOException e) {
                    last = e;
                }
            }
        }
        throw last != null ? last : new IOException("Discord IPC endpoint not found (is Discord running?)");
    }

    /**
     * The search order is XDG_RUNTIME_DIR itself, then four fixed subdirectories of it (only when
     * the variable is set and non-empty), then TMPDIR, falling back to /tmp.
     */
    private static List<Path> unixRuntimeDirs() {
        List<Path> dirs = new ArrayList<>();
        String xdg = System.getenv("XDG_RUNTIME_DIR");
        if (xdg != null && !xdg.isEmpty()) {
            Path base = Paths.get(xdg);
            dirs.add(base);
            dirs.add(base.resolve("app/com.discordapp.Discord"));
            dirs.add(base.resolve("app/com.discordapp.DiscordCanary"));
            dirs.add(base.resolve("app/com.discordapp.DiscordPTB"));
            dirs.add(base.resolve("snap.discord"));
        }
        String tmp = System.getenv("TMPDIR");
        dirs.add(tmp != null && !tmp.isEmpty() ? Paths.get(tmp) : Paths.get("/tmp"));
        return dirs;
    }

    public Frame readFrame() throws IOException {
        if (closed) {
            throw new IOException("IPC connection closed");
        }
        byte[] header = new byte[8];
        transport.readFully(header, 0, 8);
        // The header is read as little-endian. For example, the bytes 01 00 00 00 0A 00 00 00 give
        // opcode 1 and length 10.
        ByteBuffer hb = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        int opcode = hb.getInt();
        int length = hb.getInt();
        // A negative or oversized length is rejected before any allocation. The payload bytes stay
        // unread, so the stream cannot be resynchronized afterwards.
        if (length < 0 || length > MAX_PAYLOAD) {
            throw new IOException("Invalid IPC frame length: " + length);
        }
        byte[] payload = new byte[length];
        transport.readFully(payload, 0, length);
        return new Frame(opcode, payload);
    }

    public void sendFrame(int opcode, byte[] payload) throws IOException {
        synchronized (writeLock) {
            if (closed) {
                throw new IOException("IPC connection closed");
            }
            // The buffer is sized to hold exactly the whole frame, so a 20-byte payload makes a
            // 28-byte buffer and capacity() equals the number of bytes written.
            ByteBuffer buf = ByteBuffer.allocate(8 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
            buf.putInt(opcode);
            buf.putInt(payload.length);
            buf.put(payload);
            transport.writeFully(buf.array(), 0, buf.capacity());
        }
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        // Setting closed first makes any later sendFrame fail. That is why the CLOSE frame below
        // is written straight to the transport rather than through sendFrame.
        closed = true;
        try {
            ByteBuffer buf = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
            buf.putInt(OPCODE_CLOSE);
            buf.putInt(0);
            transport.writeFully(buf.array(), 0, 8);
        } catch (IOException ignored) {
        }
        // The transport is released even when the CLOSE frame could not be written, and errors
        // from either step are ignored.
        try {
            transport.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Each read or write is issued with its own OVERLAPPED block and manual-reset event, then
     * waited on until it completes. Reads and writes use separate locks, blocks, events and native
     * buffers, so a blocked read does not stop a write from starting. All native memory is
     * allocated once per connection and reused for every operation.
     */
    private static final class OverlappedPipeTransport implements Transport {
        private final Pointer handle;
        private final Object readLock = new Object();
        private final Object writeIoLock = new Object();
        private final Memory readBuf;
        private final Memory writeScratch;
        /**
         * These 8 bytes receive the transfer count from ReadFile, WriteFile or
         * GetOverlappedResult, and are read back as a long.
         */
        private final Memory bytesCount;
        private final Memory readOv;
        private final Memory writeOv;
        private final Pointer readEvent;
        private final Pointer writeEvent;

        OverlappedPipeTransport(String path) throws IOException {
            final int dwDesiredAccess = 0xC0000000;
            final int OPEN_EXISTING = 3;
            final int FILE_FLAG_OVERLAPPED = 0x40000000;

            // OPEN_EXISTING means the transport connects only to a pipe that already exists; share
            // mode 0 and the overlapped flag are passed as well.
            handle = Kernel32.INSTANCE.CreateFileW(
                    path,
                    dwDesiredAccess,
                    0,
                    null,
                    OPEN_EXISTING,
                    FILE_FLAG_OVERLAPPED,
                    null);

            // CreateFileW reports failure with an invalid handle whose native value is -1, not
            // with null, so that value is what the code checks.
            if (Pointer.nativeValue(handle) == -1L) {
                throw new IOException("CreateFile failed for " + path + ", error=" + Kernel32.INSTANCE.GetLastError());
            }

            // Each buffer has room for a full MAX_PAYLOAD chunk plus 16 spare bytes.
            readBuf = new Memory(MAX_PAYLOAD + 16);
            writeScratch = new Memory(MAX_PAYLOAD + 16);
            bytesCount = new Memory(8);
            readOv = new Memory(32);
            writeOv = new Memory(32);

            // The events are manual-reset and start unsignalled. Each operation clears its
            // OVERLAPPED block, so a stale signal does not end the next wait early.
            readEvent = Kernel32.INSTANCE.CreateEventW(null, true, false, null);
            writeEvent = Kernel32.INSTANCE.CreateEventW(null, true, false, null);
            if (readEvent == null || writeEvent == null) {
                throw new IOException("CreateEventW failed, error=" + Kernel32.INSTANCE.GetLastError());
            }
            // OVERLAPPED.hEvent lives at offset 24 on 64-bit
            readOv.setMemory(0, 32, (byte) 0);
            // Both blocks are zeroed before the event pointer is stored, so every other OVERLAPPED
            // field starts at 0.
            writeOv.setMemory(0, 32, (byte) 0);
            readOv.setPointer(24, readEvent);
            writeOv.setPointer(24, writeEvent);
        }

        @Override
        public void readFully(byte[] buf, int off, int len) throws IOException {
            synchronized (readLock) {
                // The loop repeats until the range is filled. A result of -1 means the pipe
                // disconnected, and 0 is treated as an error rather than retried.
                while (off < len) {
                    int n = overlappedIo(true, buf, off, len - off);
                    if (n < 0) {
                        throw new IOException("Discord pipe closed");
                    }
                    if (n == 0) {
                        throw new IOException("Discord pipe read returned 0");
                    }
                    off += n;
                }
            }
        }

        @Override
        public void writeFully(byte[] buf, int off, int len) throws IOException {
            synchronized (writeIoLock) {
                while (off < len) {
                    int n = overlappedIo(false, buf, off, len - off);
                    // overlappedIo returns 0 when a write finds the pipe disconnected, so both a
                    // failed write and a disconnect end here.
                    if (n <= 0) {
                        throw new IOException("Discord pipe write failed");
                    }
                    off += n;
                }
            }
        }

        /**
         * The method returns the number of bytes moved. A disconnect gives -1 for reads and 0 for
         * writes, and any other failure throws. A synchronous success goes straight to reading the
         * count. ERROR_IO_PENDING waits on the event and then asks GetOverlappedResult for the
         * count, passing bWait false because the event has already signalled.
         */
        private int overlappedIo(boolean read, byte[] buf, int off, int len) throws IOException {
            Pointer ov = read ? readOv : writeOv;
            Pointer hEvent = read ? readEvent : writeEvent;
            Memory nativeBuf = read ? readBuf : writeScratch;

            // The first 24 bytes of the OVERLAPPED block are cleared and the event pointer is
            // stored again before each call.
            ov.setMemory(0, 24, (byte) 0);
            ov.setPointer(24, hEvent);
            bytesCount.setLong(0, 0L);

            if (!read) {
                // A write first copies the Java bytes into native memory, because WriteFile reads
                // from that buffer.
                nativeBuf.write(0, buf, off, len);
            }

            boolean ok;
            if (read) {
                ok = Kernel32.INSTANCE.ReadFile(handle, nativeBuf, len, bytesCount, ov);
            } else {
                ok = Kernel32.INSTANCE.WriteFile(handle, nativeBuf, len, bytesCount, ov);
            }

            if (!ok) {
                int err = Kernel32.INSTANCE.GetLastError();
                if (err == ERROR_PIPE_NOT_CONNECTED || err == ERROR_BROKEN_PIPE) {
                    return read ? -1 : 0;
                }
                if (err != ERROR_IO_PENDING) {
                    throw new IOException((read ? "ReadFile" : "WriteFile") + " failed, error=" + err);
                }
                int wr = Kernel32.INSTANCE.WaitForSingleObject(hEvent, INFINITE);
                if (wr != WAIT_OBJECT_0) {
                    throw new IOException("WaitForSingleObject failed: " + wr + " lastError=" + Kernel32.INSTANCE.GetLastError());
                }
                bytesCount.setLong(0, 0L);
                if (!Kernel32.INSTANCE.GetOverlappedResult(handle, ov, bytesCount, false)) {
                    err = Kernel32.INSTANCE.GetLastError();
                    if (err == ERROR_PIPE_NOT_CONNECTED || err == ERROR_BROKEN_PIPE
                            || err == ERROR_OPERATION_ABORTED) {
                        return read ? -1 : 0;
                    }
                    throw new IOException("GetOverlappedResult failed, error=" + err);
                }
            }

            // The count is read as a long and narrowed to an int. The copy below is clamped to
            // len, so it never writes past the requested range.
            int transferred = (int) bytesCount.getLong(0);
            if (read && transferred > 0) {
                byte[] chunk = nativeBuf.getByteArray(0, transferred);
                System.arraycopy(chunk, 0, buf, off, Math.min(transferred, len));
            }
            return transferred;
        }

        /**
         * Each non-null handle is closed once. The return values of CloseHandle are not checked.
         */
        @Override
        public void close() {
            if (handle != null) {
                Kernel32.INSTANCE.CloseHandle(handle);
            }
            if (readEvent != null) {
                Kernel32.INSTANCE.CloseHandle(readEvent);
            }
            if (writeEvent != null) {
                Kernel32.INSTANCE.CloseHandle(writeEvent);
            }
        }
    }

    /**
     * This transport uses a blocking SocketChannel connected to the socket path that connect()
     * found.
     */
    private static final class UnixSocketTransport implements Transport {
        private final SocketChannel channel;

        UnixSocketTransport(Path pipe) throws IOException {
            channel = SocketChannel.open(StandardProtocolFamily.UNIX);
            channel.connect(UnixDomainSocketAddress.of(pipe));
        }

        @Override
        public void readFully(byte[] buf, int off, int len) throws IOException {
            // A read result of -1 means the peer closed the socket, which ends the read with an
            // exception.
            while (off < len) {
                int r = channel.read(ByteBuffer.wrap(buf, off, len - off));
                if (r < 0) {
                    throw new IOException("Discord socket closed");
                }
                off += r;
            }
        }

        @Override
        public void writeFully(byte[] buf, int off, int len) throws IOException {
            ByteBuffer bb = ByteBuffer.wrap(buf, off, len);
            // channel.write may send only part of the buffer, so the loop repeats until nothing
            // remains.
            while (bb.hasRemaining()) {
                channel.write(bb);
            }
        }

        @Override
        public void close() throws IOException {
            channel.close();
        }
    }
}
