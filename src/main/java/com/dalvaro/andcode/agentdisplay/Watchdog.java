/*
 * Tracks the last ping time. ControlServer's watch thread polls isExpired and sleeps for
 * remainingMillis while handle calls ping, so every method that touches the time is synchronized.
 */
package com.dalvaro.andcode.agentdisplay;

/** Expires when no ping has arrived within the timeout, measured on elapsedRealtime. */
final class Watchdog {
    static final long DEFAULT_TIMEOUT_MILLIS = 30_000;

    private final long timeoutMillis;
    private long lastSeenMillis;

    Watchdog(long timeoutMillis, long nowMillis) {
        if (timeoutMillis <= 0) throw new IllegalArgumentException("timeoutMillis must be positive");
        this.timeoutMillis = timeoutMillis;
        this.lastSeenMillis = nowMillis;
    }

    synchronized void ping(long nowMillis) {
        // Ignores timestamps that are not newer than the last one, so the deadline never moves
        // backwards.
        if (nowMillis > lastSeenMillis) lastSeenMillis = nowMillis;
    }

    synchronized boolean isExpired(long nowMillis) {
        return nowMillis - lastSeenMillis >= timeoutMillis;
    }

    synchronized long remainingMillis(long nowMillis) {
        // For example, with a 30000 ms timeout and the last ping at 1000, now=21000 gives 10000,
        // and 31000 or later gives 0, which is also when isExpired turns true.
        return Math.max(0, timeoutMillis - (nowMillis - lastSeenMillis));
    }
}
