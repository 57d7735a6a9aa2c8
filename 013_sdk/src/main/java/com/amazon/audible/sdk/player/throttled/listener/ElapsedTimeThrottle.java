/*
 * Rate-limits events by wall-clock time. shouldFire returns true at most once per interval and
 * records the time of each firing, and later calls are measured against that time.
 */
package com.amazon.audible.sdk.player.throttled.listener;

/**
 * A {@link Throttle} that fires every {@link #intervalMillis}.
 */
public class ElapsedTimeThrottle implements Throttle {

    static final int DEFAULT_INTERVAL_MILLIS = 30 * 1000;

    private final int intervalMillis;
    private long lastTickMillis;

    public ElapsedTimeThrottle() {
        this(DEFAULT_INTERVAL_MILLIS);
    }

    public ElapsedTimeThrottle(int intervalMillis) {
        this.intervalMillis = intervalMillis;
        // Starting one interval below zero makes the first shouldFire return true, because any
        // current time is at least 0.
        lastTickMillis = -1 * intervalMillis;
    }


    @Override
    public boolean shouldFire() {
        final long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis >= lastTickMillis + this.intervalMillis) {
            lastTickMillis = currentTimeMillis;
            return true;
        }
        return false;
    }
}
