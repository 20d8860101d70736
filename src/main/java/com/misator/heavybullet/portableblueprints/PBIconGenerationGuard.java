/*
 * Keeps two pieces of shared static state for icon generation: when the last single render
 * happened, and a per-id retry record with a cooldown. One caller stamps the render time, and
 * another asks whether it lies within the last 300 ms. Retries are gated by canRetry, counted by
 * markRetry and cleared by markSuccess. resetAll clears both.
 */
package com.misator.heavybullet.portableblueprints;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PBIconGenerationGuard {

    private PBIconGenerationGuard() {
    }

    /**
     * Volatile, so a stamp written on one thread is seen by readers on another. The initial 0
     * reads as stale against the current clock.
     */
    private static volatile long lastSingleRenderMs = 0L;

    private static final class RetryState {
        int attempts;
        long nextAllowedMs;
    }

    private static final Map<String, RetryState> RETRIES = new ConcurrentHashMap<>();

    private static final long SINGLE_RENDER_FRESH_MS = 300L;

    private static final int MAX_ATTEMPTS = 4;
    private static final long RETRY_COOLDOWN_MS = 250L;

    public static long nowMs() {
        return System.currentTimeMillis();
    }

    /* =========================
       Handoff
       ========================= */

    public static void markSingleRenderNow() {
        lastSingleRenderMs = nowMs();
    }

    public static void markSingleRenderNow(long nowMs) {
        lastSingleRenderMs = nowMs;
    }

    public static boolean wasSingleRenderRecently() {
        long now = nowMs();
        long dt = now - lastSingleRenderMs;
        // dt >= 0 rejects a stamp later than now; a render stamped at 1000 counts as recent up to
        // 1300 inclusive.
        return dt >= 0 && dt <= SINGLE_RENDER_FRESH_MS;
    }

    public static boolean wasSingleRenderRecently(long nowMs) {
        long dt = nowMs - lastSingleRenderMs;
        return dt >= 0 && dt <= SINGLE_RENDER_FRESH_MS;
    }

    /* =========================
       Retry control
       ========================= */

    public static boolean canRetry(String nsId) {
        if (nsId == null) return false;

        RetryState st = RETRIES.get(nsId);
        if (st == null) return true;

        long now = nowMs();
        // After four markRetry calls an id stays refused until markSuccess or resetAll. Before
        // that, each attempt must wait 250 ms after the previous one.
        return st.attempts < MAX_ATTEMPTS && now >= st.nextAllowedMs;
    }

    public static void markRetry(String nsId) {
        if (nsId == null) return;

        // The first failure creates the entry; e.g. at 5000 ms it leaves attempts 1 and the next
        // allowed time at 5250.
        RetryState st = RETRIES.computeIfAbsent(nsId, k -> new RetryState());
        st.attempts++;
        st.nextAllowedMs = nowMs() + RETRY_COOLDOWN_MS;
    }

    public static void markSuccess(String nsId) {
        if (nsId == null) return;
        RETRIES.remove(nsId);
    }

    public static void resetAll() {
        RETRIES.clear();
        lastSingleRenderMs = 0L;
    }
}
