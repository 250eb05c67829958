/*
 * Runs all connections on one selector thread with non-blocking channels. Work that touches the
 * selector, such as registering a new channel, goes into tasks and runs at the start of each round
 * of loop; wake makes select return early. Each round runs the tasks, then handles connect and
 * read readiness per key, then calls pump on every connection. pump pulls queued messages into
 * that connection's out buffers and writes them. Other threads only add to tasks or out and wake
 * the selector.
 */
package com.selrovel.protocol.connection;

import com.selrovel.protocol.thread.Executor;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * One selector thread runs every connection: it connects, reads frames, and each round (at least
 * every 100 ms, or at once on wake) moves the queued messages into the connections' write buffers.
 */
public class NioEngine extends AbstractEngine {

    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Selector selector;
    private volatile boolean running;

    public NioEngine(Executor executor, Connection.MessageHandler handler, Set<String> noAckPush, Set<String> noAckRpc) {
        super(executor, handler, noAckPush, noAckRpc);
    }

    @Override
    public Connection createConnection(Connection.MessageHandler handler, Connection.LifecycleListener listener,
                                       AuthState authState, boolean master) {
        return new NioConnection(handler, listener, master);
    }

    @Override
    public void start() throws IOException {
        // The selector must exist before the thread starts, since loop uses it without a check.
        selector = Selector.open();
        running = true;
        thread("lwp-nio", this::loop);
    }

    @Override
    public void stop() throws Exception {
        running = false;
        super.stop();
        // Waking after running is cleared lets loop leave its select at once and close the
        // selector.
        wake();
    }

    @Override
    public void wake() {
        Selector s = selector;
        if (s != null) {
            s.wakeup();
        }
    }

    private void loop() {
        while (running) {
            try {
                // Tasks run before select, so a channel registered by one is already in the key
                // set the coming select waits on.
                for (Runnable r; (r = tasks.poll()) != null; ) {
                    r.run();
                }
                selector.select(100);
                for (Iterator<SelectionKey> it = selector.selectedKeys().iterator(); it.hasNext(); ) {
                    SelectionKey key = it.next();
                    // Selected keys must be removed by hand, or the same key is handled again next
                    // round.
                    it.remove();
                    NioConnection c = (NioConnection) key.attachment();
                    try {
                        if (key.isValid() && key.isConnectable()) {
                            c.finishConnect();
                        }
                        if (key.isValid() && key.isReadable()) {
                            c.read();
                        }
                    } catch (Exception e) {
                        // A failure in one connection closes only that connection; the loop goes
                        // on with the rest.
                        c.close(ioException(e));
                    }
                }
                for (Connection c : connections) {
                    ((NioConnection) c).pump();
                }
            } catch (Throwable t) {
                Connection.logger.error("[IO] nio loop error", t);
            }
        }
        try {
            selector.close();
        } catch (IOException ignored) {
            // closing anyway
        }
    }

    class NioConnection extends Connection {
        private volatile SocketChannel channel;
        private SelectionKey key;
        /**
         * Kept in write mode between reads: channel.read appends, and read flips, decodes and
         * compacts.
         */
        private ByteBuffer in = ByteBuffer.allocate(16 * 1024);
        private final ArrayDeque<ByteBuffer> out = new ArrayDeque<>();

        NioConnection(MessageHandler handler, LifecycleListener listener, boolean master) {
            super(NioEngine.this, handler, listener, master);
        }

        @Override
        void open(final InetSocketAddress address) {
            tasks.add(() -> {
                try {
                    if (closed) {
                        return;
                    }
                    channel = SocketChannel.open();
                    channel.configureBlocking(false);
                    key = channel.register(selector, SelectionKey.OP_CONNECT, this);
                    if (channel.connect(address)) {
                        // When connect completes at once, the connection is finished here rather
                        // than waiting for a connectable key.
                        finishConnect();
                    }
                } catch (Exception e) {
                    close(ioException(e));
                }
            });
            wake();
        }

        void finishConnect() throws IOException {
            channel.finishConnect();
            // From now on only reads are waited for; pump adds OP_WRITE while frames are left
            // unwritten.
            key.interestOps(SelectionKey.OP_READ);
            transportUp();
        }

        void read() throws IOException {
            if (channel.read(in) < 0) {
                throw new RetryException("closed by server");
            }
            in.flip();
            while (in.remaining() >= 4 && !closed) {
                // The absolute getInt peeks at the length without moving position, so a frame that
                // has not fully arrived stays whole in the buffer.
                int length = in.getInt(in.position());
                if (length <= 0 || length > Codec.MAX_FRAME) {
                    throw new IOException("bad frame length " + length);
                }
                if (in.remaining() < 4 + length) {
                    // A frame larger than the buffer gets a new buffer of exactly 4 + length
                    // holding the bytes so far, left in write mode for the next read. For example,
                    // length 20000 with the first 16384-byte buffer gives 20004 bytes.
                    if (in.capacity() < 4 + length) {
                        in = ByteBuffer.allocate(4 + length).put(in);
                        return;
                    }
                    // Otherwise the partial frame waits; compact moves it to the front for the
                    // next read.
                    break;
                }
                in.getInt();
                byte[] frame = new byte[length];
                in.get(frame);
                received(Codec.decode(frame));
            }
            in.compact();
        }

        /** Moves queued messages into the write buffer (at most 64 frames pending) and writes. */
        void pump() {
            if (!connected || closed) {
                return;
            }
            try {
                // Stops at 64 pending frames so out cannot grow without bound. writeNext(0) polls
                // without waiting, so the selector thread does not block.
                while (pending() < 64 && writeNext(0)) {
                    // next one
                }
                synchronized (out) {
                    while (!out.isEmpty()) {
                        ByteBuffer b = out.peek();
                        channel.write(b);
                        if (b.hasRemaining()) {
                            // A partial write leaves the buffer at the head, which keeps frame
                            // order on the wire.
                            break;
                        }
                        out.poll();
                    }
                    // OP_WRITE makes select return once the socket can take more, and the next
                    // round's pump writes the rest.
                    key.interestOps(out.isEmpty() ? SelectionKey.OP_READ : SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                }
            } catch (Exception e) {
                close(ioException(e));
            }
        }

        private int pending() {
            synchronized (out) {
                return out.size();
            }
        }

        @Override
        void output(byte[] frame) {
            synchronized (out) {
                out.add(ByteBuffer.wrap(frame));
            }
            wake();
        }

        @Override
        public void flushWrite() {
            // Writing happens in pump on the selector thread, so flushing only needs to wake it.
            wake();
        }

        @Override
        void shutdown() {
            SocketChannel ch = channel;
            if (ch != null) {
                try {
                    ch.close();
                } catch (IOException ignored) {
                    // already closed
                }
            }
        }
    }
}
