package com.selrovel.protocol.connection;

public enum ConnectType {
    MASTER(1), SLAVER(2);

    /** Most live connections of the type. */
    public final int limit;

    ConnectType(int limit) {
        this.limit = limit;
    }
}
