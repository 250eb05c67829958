package com.selrovel.protocol.connection;

import android.os.SystemClock;

import com.selrovel.protocol.Config;
import com.selrovel.protocol.attribute.AttributeMap;
import com.selrovel.protocol.attribute.Attributes;
import com.selrovel.protocol.core.Constants;
import com.selrovel.protocol.core.Message;
import com.selrovel.protocol.core.MessageID;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;
import com.selrovel.protocol.log.Logger;
import com.selrovel.protocol.log.Logs;
import com.selrovel.protocol.thread.Executor;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One TCP connection to a connection server, speaking the frames of Codec. Its engine runs the
 * I/O: it connects, reads frames and writes the messages the handler's queues hand out. The
 * outcome of connect and close goes to the LifecycleListener, incoming messages to the
 * MessageHandler.
 */
public abstract class Connection extends AttributeMap {

    public static final IOException RESET = new IOException("reset");
    public static final IOException AUTH_FAILED = new IOException("auth failed");
    public static final IOException UNAUTHORIZED = new IOException("unauthorized");
    public static final IOException IDLE_TIMEOUT = new IOException("idle timeout");
    public static final IOException NETWORK_CHANGED = new IOException("network changed");
    public static final IOException REPLACED = new IOException("replaced");
    /** Deliberate closes (TransmissionAgent.close, ProtocolConnectionManager.disconnect): no reconnect follows. */
    public static final IOException CLOSED = new ClosedException("closed");
    public static final IOException DISCONNECT = new ClosedException("disconnect");

    public enum IoType { NIO, BIO }

    public interface MessageHandler {
        void onMessage(Connection conn, Message msg);

        /** The next message for conn, waiting up to timeout ms; null when none. */
        Message pollMessage(Connection conn, long timeout);

        void putBack(Connection conn, Message msg);

        void flushQueues();

        void onSend(Message msg, Connection conn);

        /** Headers sent with a connection's first request. */
        Map<String, String> cacheHeaders();
    }

    public interface LifecycleListener {
        void onTransportConnected(Connection conn);

        /** A connection that was up has closed. */
        void onDisconnected(Connection conn, Throwable cause);

        /** A connection closed before it was up. */
        void onConnectFailed(Connection conn, Throwable cause);
    }

    public static class ConnectTimeoutException extends IOException {
        public ConnectTimeoutException(String msg) {
            super(msg);
        }
    }

    public static class PingTimeoutException extends IOException {
        public PingTimeoutException() {
            super("ping timeout");
        }
    }

    /** Two heartbeats in a row got no answer. */
    public static class ResetException extends IOException {
        public ResetException() {
            super("heartbeat timeout");
        }
    }

    public static class ClosedException extends IOException {
        public ClosedException(String msg) {
            super(msg);
        }
    }

    /** The server closed the connection: reconnect after a randomized back-off. */
    public static class RetryException extends IOException {
        public RetryException(String msg) {
            super(msg);
        }
    }

    /** The connection cannot write yet; try again shortly. */
    public static class RetryLaterException extends IOException {
        public RetryLaterException() {
            super("not ready to write");
        }
    }

    private static final AtomicInteger IDS = new AtomicInteger();
    static final Logger logger = Logs.getLogger();

    public volatile boolean connected;
    public volatile boolean closed;
    public volatile boolean authed;
    /** elapsedRealtime of the last frame read. */
    public volatile long lastActive;

    private final String cid = "c" + IDS.incrementAndGet();
    public final Monitor monitor = new Monitor();
    final AbstractEngine engine;
    final MessageHandler handler;
    final LifecycleListener listener;
    final boolean master;
    private final Map<String, Message> sent = new ConcurrentHashMap<>();
    private Message waitMessage;
    private boolean headersSent;
    private volatile URI uri;
    private volatile String vhost;

    Connection(AbstractEngine engine, MessageHandler handler, LifecycleListener listener, boolean master) {
        this.engine = engine;
        this.handler = handler;
        this.listener = listener;
        this.master = master;
    }

    /** Starts connecting to the tcp://host:port uri. */
    abstract void open(InetSocketAddress address);

    /** Writes an encoded frame. */
    abstract void output(byte[] frame) throws IOException;

    /** Closes the socket. */
    abstract void shutdown();

    /** Sends what is buffered now. */
    public abstract void flushWrite() throws IOException;

    public void flush() {
        try {
            flushWrite();
        } catch (IOException e) {
            close(e);
        }
    }

    public String describe() {
        return cid + (master ? " master " : " slaver ") + uri + (connected ? " connected" : "")
                + (authed ? " authed" : "") + (closed ? " closed" : "");
    }

    public String cid() {
        return cid;
    }

    public URI remoteUri() {
        return uri;
    }

    /** Requests written and not yet answered, by id. */
    public Map<String, Message> sentMessages() {
        return sent;
    }

    /** Takes the message polled from a queue but not yet written. */
    public synchronized Message takeWaitMessage() {
        Message m = waitMessage;
        waitMessage = null;
        return m;
    }

    public void connect(URI uri, String vhost) {
        this.uri = uri;
        this.vhost = vhost;
        engine.connections.add(this);
        if (closed) {
            engine.remove(this);
            return;
        }
        try {
            open(new InetSocketAddress(uri.getHost(), uri.getPort()));
        } catch (RuntimeException e) {
            close(new IOException("bad address " + uri, e));
        }
    }

    /** Writes m at once, past the queues. */
    public void send(Message m) throws IOException {
        if (closed) {
            throw new ClosedException("connection closed");
        }
        if (!connected) {
            throw new RetryLaterException();
        }
        write(m);
    }

    /** Sends a ping ("/!") that only keeps the connection active; its answer is not tracked. */
    public void ping() {
        if (connected && !closed) {
            try {
                output(Codec.encode(Request.request("/!", MessageID.newMid(), (int) Config.pingTimeout), null));
            } catch (IOException e) {
                close(e);
            }
        }
    }

    public void close(IOException reason) {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        boolean wasUp = connected;
        connected = false;
        monitor.pinger.stop();
        shutdown();
        engine.remove(this);
        if (wasUp) {
            listener.onDisconnected(this, reason);
        } else {
            listener.onConnectFailed(this, reason);
        }
    }

    void transportUp() {
        lastActive = SystemClock.elapsedRealtime();
        connected = true;
        try {
            listener.onTransportConnected(this);
        } catch (RuntimeException e) {
            logger.error("[Connection] transport connected handling failed " + describe(), e);
        }
    }

    /** Polls the next message of the handler's queues and writes it; false when there was none. */
    boolean writeNext(long timeout) throws IOException {
        Message m = handler.pollMessage(this, timeout);
        if (m == null) {
            return false;
        }
        synchronized (this) {
            waitMessage = m;
        }
        if (closed) {
            Message w = takeWaitMessage();
            if (w != null) {
                handler.putBack(this, w);
            }
            return false;
        }
        write(m);
        synchronized (this) {
            if (waitMessage == m) {
                waitMessage = null;
            }
        }
        handler.onSend(m, this);
        return true;
    }

    private void write(Message m) throws IOException {
        Map<String, String> extra = null;
        synchronized (this) {
            if (!headersSent && m instanceof Request) {
                headersSent = true;
                extra = new HashMap<>();
                if (vhost != null) {
                    extra.put("vhost", vhost);
                }
                Map<String, String> cache = handler.cacheHeaders();
                if (cache != null) {
                    extra.putAll(cache);
                }
            }
        }
        boolean noAck = m instanceof Request && engine.noAckRpc.contains(m.startLine());
        if (m instanceof Request && !noAck) {
            sent.put(m.getId(), m);
        }
        try {
            output(Codec.encode(m, extra));
        } catch (IOException e) {
            sent.remove(m.getId());
            throw e;
        }
        if (noAck) {
            received(Response.response((Request) m, Constants.Status.OK).build());
        }
    }

    void received(Message m) {
        lastActive = SystemClock.elapsedRealtime();
        if (m instanceof Response) {
            sent.remove(m.getId());
        } else if (engine.noAckPush.contains(m.startLine())) {
            m.attr(Attributes.NO_ACK).set(true);
        }
        try {
            handler.onMessage(this, m);
        } catch (RuntimeException e) {
            logger.error("[Connection] message handling failed " + m.startLine(), e);
        }
    }

    /** Online state, auth timing and the transport ping of the connection. */
    public class Monitor {
        public final Tracker tracker = new Tracker();
        public final Pinger pinger = new Pinger();
        private volatile boolean online;

        /** Online (authed) connections ping every Config.pingInterval. */
        public void setOnline(boolean online) {
            this.online = online;
            if (online) {
                pinger.start();
            }
        }
    }

    /** Times the auth round trip. */
    public class Tracker {
        private volatile long start;

        public void start() {
            start = SystemClock.elapsedRealtime();
        }

        public void stop() {
            if (start > 0) {
                logger.info("[Monitor] %s auth took %s ms", cid, SystemClock.elapsedRealtime() - start);
            }
            start = 0;
        }
    }

    /** Pings the connection while it is online; once stopped it stays stopped. */
    public class Pinger extends Executor.Task {
        Pinger() {
            super("ping-" + cid, Config.pingInterval);
        }

        void start() {
            delay = Config.pingInterval;
            engine.executor.execute(this);
        }

        @Override
        public void run() {
            if (monitor.online && !closed) {
                ping();
                engine.executor.execute(this);
            }
        }
    }
}
