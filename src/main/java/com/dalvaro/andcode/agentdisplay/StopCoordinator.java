/*
 * Holds the stop flag shared by the accept loop, watchdog, shutdown hook and backstop threads, and
 * every method that reads or changes that state is synchronized.
 */
package com.dalvaro.andcode.agentdisplay;

/** Records the first stop request and tells when the hard-exit grace period has passed. */
final class StopCoordinator {
    /** Hard-exit deadline measured from the stop request. */
    static final long DEFAULT_GRACE_MILLIS = 3000;

    private final long graceMillis;
    private boolean stopping;
    private String reason = "";
    private long requestedAtMillis;

    StopCoordinator(long graceMillis) {
        // Zero is allowed and makes forceExitDue true on the first check after the request.
        if (graceMillis < 0) throw new IllegalArgumentException("graceMillis must not be negative");
        this.graceMillis = graceMillis;
    }

    /**
     * Returns true only for the first request; later calls keep the first reason and time.
     */
    synchronized boolean request(String reason, long nowMillis) {
        if (stopping) return false;
        stopping = true;
        this.reason = reason;
        requestedAtMillis = nowMillis;
        return true;
    }

    synchronized boolean isStopping() {
        return stopping;
    }

    synchronized String reason() {
        return reason;
    }

    synchronized boolean forceExitDue(long nowMillis) {
        // False until a request is made. With a grace of 3000 and a request at t=10000, it is true
        // from t=13000.
        return stopping && nowMillis - requestedAtMillis >= graceMillis;
    }

    long graceMillis() {
        return graceMillis;
    }
}
