/*
 * Runs each connection on blocking java.net sockets. open hands a reader loop to thread(...), and
 * that loop connects, starts a writer running writeLoop once the transport is up, then reads
 * length-prefixed frames and passes each decoded message to received. The writer pulls from the
 * handler's queues through writeNext. output and flushWrite share one lock. Closing the socket in
 * shutdown unblocks the reader, whose error then reaches close, which returns early after the
 * first call.
 */
package com.selrovel.protocol.connection;

import com.selrovel.protocol.thread.Executor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Set;

/** Blocking sockets: each connection has a reader thread and, once up, a writer thread. */
public class BioEngine extends AbstractEngine {

    public BioEngine(Executor executor, Connection.MessageHandler handler, Set<String> noAckPush, Set<String> noAckRpc) {
        super(executor, handler, noAckPush, noAckRpc);
    }

    @Override
    public Connection createConnection(Connection.MessageHandler handler, Connection.LifecycleListener listener,
                                       AuthState authState, boolean master) {
        // authState is not passed on; the connection reaches this engine through its outer
        // instance.
        return new BioConnection(handler, listener, master);
    }

    /** Each connection starts its own threads. */
    @Override
    public void start() {
    }

    /** The writers wait on the queues, so waking the queues wakes them. */
    @Override
    public void wake() {
        handler.flushQueues();
    }

    class BioConnection extends Connection {
        private final Object writeLock = new Object();
        private volatile Socket socket;
        private DataOutputStream out;

        BioConnection(MessageHandler handler, LifecycleListener listener, boolean master) {
            super(BioEngine.this, handler, listener, master);
        }

        @Override
        void open(final InetSocketAddress address) {
            thread("lwp-bio-" + cid(), () -> {
                try {
                    Socket s = new Socket();
                    // The socket is published before the closed check. A close on another thread
                    // is then either seen here, or shutdown finds the socket and closes it, which
                    // makes connect fail.
                    socket = s;
                    if (closed) {
                        s.close();
                        return;
                    }
                    s.connect(address, CONNECT_TIMEOUT);
                    s.setTcpNoDelay(true);
                    DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                    // out is set before transportUp, so output called from the listener or the
                    // writer thread finds a stream.
                    out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
                    transportUp();
                    thread("lwp-bio-w-" + cid(), this::writeLoop);
                    while (!closed) {
                        int length = in.readInt();
                        // A length of zero or less, or one above Codec.MAX_FRAME, means the stream
                        // is out of step. The connection is closed instead of allocating the
                        // array.
                        if (length <= 0 || length > Codec.MAX_FRAME) {
                            throw new IOException("bad frame length " + length);
                        }
                        byte[] frame = new byte[length];
                        in.readFully(frame);
                        received(Codec.decode(frame));
                    }
                } catch (EOFException e) {
                    // End of stream while reading a frame is turned into a RetryException rather
                    // than passed on as a plain IOException.
                    close(new RetryException("closed by server"));
                } catch (IOException e) {
                    close(e);
                }
            });
        }

        private void writeLoop() {
            while (!closed) {
                try {
                    long start = System.currentTimeMillis();
                    // A poll that returns at once with nothing (a message put back) is not retried
                    // at once, so the loop does not spin.
                    if (!writeNext(1000) && System.currentTimeMillis() - start < 5) {
                        Thread.sleep(20);
                    }
                } catch (IOException e) {
                    close(e);
                } catch (InterruptedException e) {
                    // An interrupt during the sleep ends the writer thread without closing the
                    // connection.
                    return;
                }
            }
        }

        @Override
        void output(byte[] frame) throws IOException {
            // The lock keeps a frame from the writer thread and one from ping or send from
            // interleaving on the stream.
            synchronized (writeLock) {
                out.write(frame);
                out.flush();
            }
        }

        @Override
        public void flushWrite() throws IOException {
            synchronized (writeLock) {
                // out is null until the socket has connected.
                if (out != null) {
                    out.flush();
                }
            }
        }

        @Override
        void shutdown() {
            Socket s = socket;
            if (s != null) {
                try {
                    s.close();
                } catch (IOException ignored) {
                    // already closed
                }
            }
        }
    }
}
