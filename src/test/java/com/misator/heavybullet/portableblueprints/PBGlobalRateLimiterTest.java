/*
 * Checks the global block budget of PBGlobalRateLimiter. At 4 blocks per second it allows a burst
 * of two, then refuses and reports a requeue delay that follows the configured rate. A rate of 0
 * turns limiting off.
 */
package com.misator.heavybullet.portableblueprints;

import com.misator.heavybullet.config.ModConfigHandler;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PBGlobalRateLimiterTest {
    @Test
    void theBudgetAllowsABurstOfTwoThenWaitsAndZeroMeansUnlimited() throws Exception {
        ModConfigHandler.COMMON.pbGlobalBlocksPerSecond.set(4);
        // The result is ignored. This call and the 600 ms sleep let the budget refill to its burst
        // of two before the checked calls.
        PBGlobalRateLimiter.tryConsume();
        Thread.sleep(600);
        assertTrue(PBGlobalRateLimiter.tryConsume());
        assertTrue(PBGlobalRateLimiter.tryConsume());
        assertFalse(PBGlobalRateLimiter.tryConsume());
        // The delay follows the current config at once: 250 ms at 4 per second, then 100 ms at 20.
        assertEquals(250, PBGlobalRateLimiter.getRequeueDelayMillis());
        ModConfigHandler.COMMON.pbGlobalBlocksPerSecond.set(20);
        assertEquals(100, PBGlobalRateLimiter.getRequeueDelayMillis());

        ModConfigHandler.COMMON.pbGlobalBlocksPerSecond.set(0);
        // At 0, every call succeeds and no delay is reported.
        for (int i = 0; i < 5; i++) assertTrue(PBGlobalRateLimiter.tryConsume());
        assertEquals(0, PBGlobalRateLimiter.getRequeueDelayMillis());
    }
}
