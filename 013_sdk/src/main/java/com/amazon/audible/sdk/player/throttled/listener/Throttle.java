package com.amazon.audible.sdk.player.throttled.listener;

/**
 * Provides a predicate to throttle events
 */
public interface Throttle {

    /**
     * Call once per event, because ElapsedTimeThrottle restarts its interval each time it returns
     * true.
     */
    boolean shouldFire();

}
