package com.selrovel.protocol.core;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/** A message id and the number of times its message was retried. */
public class MessageID {

    private static final String PREFIX = Integer.toString(new Random().nextInt(Integer.MAX_VALUE), 36) + "-";
    private static final AtomicLong SEQ = new AtomicLong();

    final String id;
    private final AtomicInteger retries;

    public MessageID(String id, int retries) {
        this.id = id;
        this.retries = new AtomicInteger(retries);
    }

    /** An id unique within this process, and unlikely to repeat across processes. */
    public static MessageID newMid() {
        return new MessageID(PREFIX + Long.toString(SEQ.incrementAndGet(), 36), 0);
    }

    /** Counts one more retry and returns the count. */
    public int increment() {
        return retries.incrementAndGet();
    }

    @Override
    public String toString() {
        return id + "#" + retries.get();
    }
}
