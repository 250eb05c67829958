package com.selrovel.protocol.util;

import java.util.concurrent.TimeUnit;

/**
 * Token-bucket limiter. Permits accrue at a fixed rate up to one second's worth, and the cost of a
 * request is charged as delay to the request after it. All state changes happen under mutex.
 */
public class RateLimiter {

    private final Object mutex = new Object();

    private final SleepingTicker ticker;
    private final long startTicks;

    private double storedPermits;
    private double maxPermits;
    private volatile double stableIntervalMicros;

    /**
     * The time when the next request (no matter its size) will be granted. After granting a request,
     * this is pushed further in the future. Large requests push this further than small requests.
     */
    private long nextFreeTicketMicros = 0L; // could be either in the past or future

    /**
     * The work (permits) of how many seconds can be saved up if this RateLimiter is unused?
     */
    final double maxBurstSeconds;

    private RateLimiter(SleepingTicker ticker, double maxBurstSeconds) {
        this.ticker = ticker;
        this.maxBurstSeconds = maxBurstSeconds;
        this.startTicks = ticker.read();
    }

    /**
     * Creates a {@code RateLimiter} with the specified stable throughput, given as
     * "permits per second" (commonly referred to as <i>QPS</i>, queries per second).
     * <p/>
     * <p>The returned {@code RateLimiter} ensures that on average no more than {@code
     * permitsPerSecond} are issued during any given second.
     * <p/>
     * <p>A newly created {@code RateLimiter} will have its internal token count initialized to
     * zero. Its internal token count will grow at a rate of {@code permitsPerSecond} until
     * {@code maxPermits} are reached.
     *
     * @param permitsPerSecond the rate of the returned {@code RateLimiter}, measured in
     *                         how many permits become available per second
     */
    public static RateLimiter create(double permitsPerSecond) {
        return createWithTicker(SleepingTicker.SYSTEM, permitsPerSecond);
    }

    public static RateLimiter createWithTicker(SleepingTicker ticker, double permitsPerSecond) {
        // One second of burst, so maxPermits always equals the current rate.
        RateLimiter rateLimiter = new RateLimiter(ticker, 1.0 /*maxBurstSeconds*/);
        rateLimiter.setRate(permitsPerSecond);
        return rateLimiter;
    }

    /**
     * Updates the rate of the RateLimiter, measured in how many permits become available per second.
     *
     * @param permitsPerSecond the new stable rate of this {@code RateLimiter}
     */
    public final void setRate(double permitsPerSecond) {
        // Rejects zero, negative and NaN rates.
        Preconditions.checkArgument(permitsPerSecond > 0.0 && !Double.isNaN(permitsPerSecond), "rate must be positive");
        synchronized (mutex) {
            // Resync first so that permits earned at the old interval are credited before the
            // interval changes.
            resync(nowMicros());
            this.stableIntervalMicros = TimeUnit.SECONDS.toMicros(1L) / permitsPerSecond;
            doSetRate(permitsPerSecond);
        }
    }

    /**
     * Keeps the stored fraction of the bucket when the rate changes, e.g. 5 of 10 stored at 10/s
     * becomes 10 of 20 at 20/s. On the first call the bucket starts empty.
     */
    void doSetRate(double permitsPerSecond) {
        double oldMaxPermits = this.maxPermits;
        maxPermits = maxBurstSeconds * permitsPerSecond;
        if (oldMaxPermits == 0.0) {
            // if we don't special-case this, we would get storedPermits == NaN, below
            storedPermits = 0.0;
        } else {
            storedPermits = storedPermits * maxPermits / oldMaxPermits;
        }
    }

    /**
     * Acquires a single permit from this {@code RateLimiter}, blocking until the
     * request can be granted. Tells the amount of time slept, if any.
     * <p/>
     * <p>This method is equivalent to {@code acquire(1)}.
     *
     * @return time spent sleeping to enforce rate, in millis; zero or negative if not rate-limited
     */
    public long acquire() {
        return acquire(1);
    }

    /**
     * Acquires the given number of permits from this {@code RateLimiter}, blocking until the
     * request can be granted. Tells the amount of time slept, if any.
     *
     * @param permits the number of permits to acquire
     * @return time spent sleeping to enforce rate, in millis; zero or negative if not rate-limited
     */
    public long acquire(int permits) {
        checkPermits(permits);
        long microsToWait;
        synchronized (mutex) {
            microsToWait = reserve(permits, nowMicros());
        }
        // Sleeps outside the lock so other threads can reserve while this one waits.
        ticker.sleepMicros(microsToWait);
        return TimeUnit.MICROSECONDS.toMillis(microsToWait);
    }

    private static void checkPermits(int permits) {
        Preconditions.checkArgument(permits > 0, "Requested permits must be positive");
    }

    /**
     * Reserves the given number of permits from this {@code RateLimiter} for future use, returning
     * the number of microseconds until the reservation can be consumed.
     *
     * @return time in microseconds to wait until the resource can be acquired; zero or negative
     * if it can be acquired right away
     */
    private long reserve(double requiredPermits, long nowMicros) {
        resync(nowMicros);
        long microsToNextFreeTicket = nextFreeTicketMicros - nowMicros;
        double storedPermitsToSpend = Math.min(requiredPermits, this.storedPermits);
        double freshPermits = requiredPermits - storedPermitsToSpend;
        long waitMicros = (long) (freshPermits * stableIntervalMicros);

        this.nextFreeTicketMicros += waitMicros;
        this.storedPermits -= storedPermitsToSpend;
        return microsToNextFreeTicket;
    }

    /**
     * Updates {@code storedPermits} and {@code nextFreeTicketMicros} based on the current time.
     */
    private void resync(long nowMicros) {
        // if nextFreeTicket is in the past, upcoming permits are (fully) available now,
        // otherwise it means how many microseconds we need to wait until the next permit is available
        if (nowMicros > nextFreeTicketMicros) {
            // Idle time is converted to permits, capped at maxPermits; e.g. 1.5 s idle at 2/s
            // earns 3, which is capped at 2. Moving the ticket to now makes the same idle time
            // count only once.
            storedPermits = Math.min(maxPermits, storedPermits + (nowMicros - nextFreeTicketMicros) / stableIntervalMicros);
            nextFreeTicketMicros = nowMicros;
        }
    }

    /**
     * Microseconds since this limiter was created, read from its own ticker.
     */
    private long nowMicros() {
        return TimeUnit.NANOSECONDS.toMicros(ticker.read() - startTicks);
    }

    public abstract static class SleepingTicker extends Ticker {

        /**
         * Implementation of the {@link SleepingTicker} which will sleep on the
         * {@link TimeUnit#NANOSECONDS} Unit when invoking the
         * {@link SleepingTicker#sleepMicros(long)} method.
         */
        static final SleepingTicker SYSTEM = new SleepingTicker() {
            @Override
            public long read() {
                return systemTicker().read();
            }

            @Override
            public void sleepMicros(long micros) {
                // Non-positive waits return at once without sleeping.
                if (micros > 0) {
                    RateLimiter.sleepUninterruptibly(micros, TimeUnit.MICROSECONDS);
                }
            }
        };

        /**
         * Pauses the current thread for the given time.
         *
         * @param micros the number of microseconds to pause for
         */
        public abstract void sleepMicros(long micros);
    }


    /**
     * Sleeps for the given time, continuing after interrupts and restoring the interrupt flag afterwards.
     **/
    public static void sleepUninterruptibly(long sleepFor, TimeUnit unit) {
        // Sleeps to a fixed deadline. After each interrupt the remaining time is recomputed from
        // that deadline, and the interrupt flag is set again on exit so callers still see it.
        boolean interrupted = false;
        try {
            long remainingNanos = unit.toNanos(sleepFor);
            long end = System.nanoTime() + remainingNanos;
            while (true) {
                try {
                    // TimeUnit.sleep() treats negative timeouts just like zero.
                    TimeUnit.NANOSECONDS.sleep(remainingNanos);
                    return;
                } catch (InterruptedException e) {
                    interrupted = true;
                    remainingNanos = end - System.nanoTime();
                }
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

}
