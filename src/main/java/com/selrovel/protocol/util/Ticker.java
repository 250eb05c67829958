package com.selrovel.protocol.util;

/** A source of nanosecond time, so RateLimiter can be driven by a fake clock. */
public abstract class Ticker {

    private static final Ticker SYSTEM = new Ticker() {
        @Override
        public long read() {
            return System.nanoTime();
        }
    };

    protected Ticker() {
    }

    /** Nanoseconds elapsed since a fixed but arbitrary point. */
    public abstract long read();

    public static Ticker systemTicker() {
        return SYSTEM;
    }
}
