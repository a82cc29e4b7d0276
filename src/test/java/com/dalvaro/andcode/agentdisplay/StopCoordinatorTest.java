/*
 * Checks StopCoordinator: the first request wins and keeps its reason, and forced exit falls due
 * the grace period after that request.
 */
package com.dalvaro.andcode.agentdisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StopCoordinatorTest {
    @Test
    public void onlyTheFirstRequestCounts() {
        StopCoordinator stop = new StopCoordinator(3000);
        assertFalse(stop.isStopping());
        assertTrue(stop.request("stop command", 10_000));
        // The later request at 12000 returns false and leaves the deadline at 10000 + 3000 =
        // 13000.
        assertFalse(stop.request("signal or exit", 12_000));
        assertTrue(stop.isStopping());
        assertEquals("stop command", stop.reason());
        assertFalse(stop.forceExitDue(12_999));
        assertTrue(stop.forceExitDue(13_000));
    }
}
