package com.selrovel.protocol.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class RateLimiterTest {

    /** A clock that moves only when slept on or advanced. */
    static class FakeTicker extends RateLimiter.SleepingTicker {
        long nanos;

        @Override
        public long read() {
            return nanos;
        }

        @Override
        public void sleepMicros(long micros) {
            nanos += TimeUnit.MICROSECONDS.toNanos(Math.max(0, micros));
        }

        void advanceMillis(long ms) {
            nanos += TimeUnit.MILLISECONDS.toNanos(ms);
        }
    }

    @Test
    public void burstIsHeldBackByTheRateAndIdleTimeSavesAtMostOneSecond() {
        FakeTicker ticker = new FakeTicker();
        RateLimiter limiter = RateLimiter.createWithTicker(ticker, 2);
        assertEquals(0, limiter.acquire());
        assertEquals(500, limiter.acquire());
        assertEquals(500, limiter.acquire());

        ticker.advanceMillis(10000);
        // ten idle seconds save only one second's worth: two permits
        assertEquals(0, limiter.acquire());
        assertEquals(0, limiter.acquire());
        assertEquals(0, limiter.acquire());
        assertEquals(500, limiter.acquire());
    }

    @Test
    public void setRateKeepsTheStoredFractionAndARefusedRateChangesNothing() {
        FakeTicker ticker = new FakeTicker();
        RateLimiter limiter = RateLimiter.createWithTicker(ticker, 2);
        limiter.acquire();
        ticker.advanceMillis(1000);
        // one of two permits stored; at 4/s that is two of four
        limiter.setRate(4);
        assertEquals(0, limiter.acquire());
        assertEquals(0, limiter.acquire());
        assertEquals(0, limiter.acquire());
        assertEquals(250, limiter.acquire());

        try {
            limiter.setRate(0);
            fail();
        } catch (IllegalArgumentException expected) {
            // the proto config's bad limit leaves the previous one
        }
        assertEquals(250, limiter.acquire());
    }
}
