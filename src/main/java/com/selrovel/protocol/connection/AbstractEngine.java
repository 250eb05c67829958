/*
 * Holds what both engines share: executor, message handler, no-ack uri sets and the tracked
 * connections, which stop closes one by one. The helpers start daemon threads, which do not keep
 * the JVM alive, and wrap non-IO exceptions as IOException.
 */
package com.selrovel.protocol.connection;

import com.selrovel.protocol.thread.Executor;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** What both engines share: their connections and the no-ack uris. */
abstract class AbstractEngine implements IoEngine {

    static final int CONNECT_TIMEOUT = 20000;
    final Executor executor;
    final Connection.MessageHandler handler;
    final Set<String> noAckPush;
    final Set<String> noAckRpc;
    /** The connections that connect or are up. */
    final Set<Connection> connections = ConcurrentHashMap.newKeySet();

    AbstractEngine(Executor executor, Connection.MessageHandler handler, Set<String> noAckPush, Set<String> noAckRpc) {
        this.executor = executor;
        this.handler = handler;
        // Null sets become empty ones, so later lookups need no null check.
        this.noAckPush = noAckPush == null ? Collections.<String>emptySet() : noAckPush;
        this.noAckRpc = noAckRpc == null ? Collections.<String>emptySet() : noAckRpc;
    }

    @Override
    public void remove(Connection conn) {
        connections.remove(conn);
    }

    /** Closes every connection of the engine. */
    @Override
    public void stop() throws Exception {
        // The concurrent key set lets this loop run while connections are added or removed.
        for (Connection c : connections) {
            c.close(Connection.DISCONNECT);
        }
    }

    static void thread(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    static IOException ioException(Exception e) {
        return e instanceof IOException ? (IOException) e : new IOException(e);
    }
}
