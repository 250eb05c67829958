package com.selrovel.protocol;

/** Told when the connection manager drops its tokens and queues, before it closes the connections. */
public interface ResetListener {
    void onReset();
}
