package com.selrovel.protocol;

import com.selrovel.protocol.core.Message;

/** Something that sends messages: the connection manager, as seen by LogManager. */
public interface BodyExecutor {
    void send(Message message);
}
