/*
 * Checks Watchdog's deadline arithmetic: a timeout counted from a start time, pings that only move
 * the deadline later, and remaining time clamped at zero.
 */
package com.dalvaro.andcode.agentdisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WatchdogTest {
    @Test
    public void expiresAtExactlyTheTimeout() {
        // The deadline is 1000 + 30000 = 31000, so at 30999 there is 1 ms left.
        Watchdog watchdog = new Watchdog(30_000, 1000);
        assertFalse(watchdog.isExpired(30_999));
        assertEquals(1, watchdog.remainingMillis(30_999));
        assertTrue(watchdog.isExpired(31_000));
        assertEquals(0, watchdog.remainingMillis(40_000));
    }

    @Test
    public void aPingNeverMovesTheDeadlineBack() {
        Watchdog watchdog = new Watchdog(30_000, 1000);
        watchdog.ping(21_000);
        // A ping at 5000 would give 35000, earlier than 51000, so it is ignored.
        watchdog.ping(5000);
        assertFalse(watchdog.isExpired(50_999));
        assertTrue(watchdog.isExpired(51_000));
    }
}
