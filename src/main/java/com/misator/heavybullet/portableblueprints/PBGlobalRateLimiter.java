package com.misator.heavybullet.portableblueprints;

import com.misator.heavybullet.config.ModConfigHandler;

/**
 * Global (server-wide) rate limiter for PortableBlueprints placer jobs.
 *
 * <p>This limits the total number of blocks that can be placed per second across all Block Placers.</p>
 */
public final class PBGlobalRateLimiter {

    private PBGlobalRateLimiter() {
    }

    /**
     * State is static and shared by all callers, with no locking.
     */
    private static double tokens = 0.0;
    /**
     * Measured from class load, so the first refill can be large, but the burst cap limits it to
     * 2.
     */
    private static long lastRefillNanos = System.nanoTime();

    /**
     * Attempts to consume one permit of the global rate budget.
     *
     * @return true if a block may be placed now; false if the caller should re-queue and try later.
     */
    public static boolean tryConsume() {
        int perSecond = getRate();
        // A config value of 0, a negative value, or a failed config read all mean unlimited.
        if (perSecond <= 0) return true; // disabled => unlimited

        long now = System.nanoTime();
        long dtNanos = now - lastRefillNanos;
        // Guards against a negative elapsed time so that tokens never decrease on refill.
        if (dtNanos < 0L) dtNanos = 0L;
        lastRefillNanos = now;

        // Refill tokens based on elapsed time, capped to keep bursts small.
        double perSec = perSecond;
        // At 10 per second, 150 ms elapsed adds 1.5 tokens.
        tokens += (dtNanos / 1_000_000_000.0) * perSec;

        // Keep a tiny burst (at most 2 operations worth).
        double maxBurst = 2.0;
        if (tokens > maxBurst) tokens = maxBurst;

        if (tokens >= 1.0) {
            tokens -= 1.0;
            return true;
        }
        return false;
    }

    /**
     * Suggest a re-queue delay (in milliseconds) based on the configured rate, at least 100 ms.
     */
    public static long getRequeueDelayMillis() {
        int perSecond = getRate();
        if (perSecond <= 0) return 0L;
        // For example, 4 per second gives 250 ms, while 20 per second gives 50 ms, which is raised
        // to the 100 ms floor.
        long ms = Math.max(1L, Math.round(1000.0 / Math.max(1, perSecond)));
        return Math.max(100L, ms);
    }

    private static int getRate() {
        try {
            return Math.max(0, ModConfigHandler.COMMON.pbGlobalBlocksPerSecond.get());
        } catch (Throwable ignored) {
            return 0;
        }
    }
}
