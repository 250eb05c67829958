package com.selrovel.protocol.connection;

/** Runs the I/O of connections. */
public interface IoEngine {

    /**
     * A new, unconnected connection of this engine; master is true for the master and its backup.
     * authState is the manager's: the connection does not read it.
     */
    Connection createConnection(Connection.MessageHandler handler, Connection.LifecycleListener listener,
                                AuthState authState, boolean master);

    void start() throws Exception;

    /** Stops the engine and closes its connections. */
    void stop() throws Exception;

    /** Makes the connections look at the queues again. */
    void wake();

    void remove(Connection conn);
}
