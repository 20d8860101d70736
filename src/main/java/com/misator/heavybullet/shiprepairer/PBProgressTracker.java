/*
 * Keeps server-side simulated progress counters for blueprint applications, keyed by owner UUID
 * and anchor. start registers a counter at 0 of max. onPBProgressTick moves each of a player's
 * counters up by one per call. get reads a counter, and finish drops it. A separate per-owner
 * flag, set by start, asks for the HUD to be hidden and stays set until finish removes that
 * owner's last counter. Both maps are static and concurrent, so any thread can call in.
 */
package com.misator.heavybullet.shiprepairer;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

/**
 * Tracks server-side progress of a blueprint application per owner and anchor.
 * Progress is simulated.
 */
public class PBProgressTracker {

    /**
     * Equality uses the owner plus the anchor's long form, so equal positions built separately
     * find the same entry.
     */
    private static final class Key {
        final UUID owner;
        final long anchorLong;
        Key(UUID owner, BlockPos anchor) {
            this.owner = owner;
            this.anchorLong = anchor == null ? 0L : anchor.m_121878_();
        }
        @Override public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Key k)) return false;
            return anchorLong == k.anchorLong && Objects.equals(owner, k.owner);
        }
        @Override public int hashCode() { return Objects.hash(owner, anchorLong); }
    }

    public static final class Progress {
        public volatile int current;
        public volatile int max;
        public Progress(int current, int max) { this.current = current; this.max = max; }
    }

    private static final Map<Key, Progress> PROGRESS = new ConcurrentHashMap<>();
    private static final Set<UUID> SUPPRESS_HUD = ConcurrentHashMap.newKeySet();

    public static void start(UUID owner, BlockPos anchor, int max, boolean suppressHud) {
        // Calls with a missing owner, a missing anchor or a non-positive max are ignored. Starting
        // again for the same owner and anchor replaces the counter with a new one at 0.
        if (owner == null || anchor == null || max <= 0) return;
        PROGRESS.put(new Key(owner, anchor), new Progress(0, max));
        // The flag is per owner, not per anchor; a start without suppressHud does not clear a flag
        // already set.
        if (suppressHud) SUPPRESS_HUD.add(owner);
    }

    public static void finish(UUID owner, BlockPos anchor) {
        if (owner == null || anchor == null) return;
        PROGRESS.remove(new Key(owner, anchor));
        // The flag is kept while the owner still has a counter under some other anchor.
        boolean anyLeft = false;
        for (Key k : PROGRESS.keySet()) {
            if (Objects.equals(owner, k.owner)) { anyLeft = true; break; }
        }
        if (!anyLeft) SUPPRESS_HUD.remove(owner);
    }

    public static boolean shouldSuppressHud(UUID owner) {
        return owner != null && SUPPRESS_HUD.contains(owner);
    }

    /**
     * Simulates slow progress: advances each active tracker of this player by one, capped at max.
     */
    public static void onPBProgressTick(ServerPlayer player) {
        if (player == null || PROGRESS.isEmpty()) return;
        UUID owner = player.m_20148_();
        // Increase each tracker progressively.
        PROGRESS.forEach((k, p) -> {
            if (!Objects.equals(owner, k.owner)) return;
            // Example with max 3: successive ticks give 1, 2, 3, 3.
            p.current = Math.min(p.max, p.current + 1);
        });
    }

    public static Progress get(UUID owner, BlockPos anchor) {
        if (owner == null || anchor == null) return null;
        // Returns null when no counter exists, including after finish.
        return PROGRESS.get(new Key(owner, anchor));
    }
}
