/*
 * Client-side cache of each teammate's ReviveMe fallen state, keyed by UUID and stamped with the
 * time it was stored. ReviveMeRenderSupport reads it only when the teammate is not found in the
 * client world. It then ignores entries that are stale, not fallen, or being revived.
 */
package com.misator.heavybullet.teams;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Клиентный буфер статуса ReviveMe для тиммейтов.
 */
public class ReviveMeTeamStatusClient {
    public static class Entry {
        public final boolean fallen;
        public final boolean beingRevived;
        // 0..1, доля оставшегося времени (1.0 = полная шкала)
        public final float timeLeftFraction;
        // фактические секунды
        public final float timeLeftSeconds;
        public final double overhealPercentage;
        public final long updatedMs;

        public Entry(boolean fallen, boolean beingRevived, float timeLeftFraction, float timeLeftSeconds, double overhealPercentage, long updatedMs) {
            this.fallen = fallen;
            this.beingRevived = beingRevived;
            this.timeLeftFraction = timeLeftFraction;
            this.timeLeftSeconds = timeLeftSeconds;
            this.overhealPercentage = overhealPercentage;
            this.updatedMs = updatedMs;
        }
    }

    /**
     * Stale entries stay until they are overwritten or clear is called. get returns them
     * regardless, so callers check isFresh.
     */
    private static final Map<UUID, Entry> MAP = new HashMap<>();
    private static final long EXPIRY_MS = 1500L; // 1.5s

    public static void put(UUID uuid, boolean fallen, boolean beingRevived, float timeLeftFraction, float timeLeftSeconds, double overhealPercentage) {
        // A null UUID is ignored rather than stored as a key.
        if (uuid == null) return;
        MAP.put(uuid, new Entry(fallen, beingRevived, timeLeftFraction, timeLeftSeconds, overhealPercentage, System.currentTimeMillis()));
    }

    public static Entry get(UUID uuid) {
        return MAP.get(uuid);
    }

    /**
     * Same 1500 ms inclusive window as AllyPositionsClient; an older entry is treated like a
     * missing one.
     */
    public static boolean isFresh(Entry entry) {
        if (entry == null) return false;
        return System.currentTimeMillis() - entry.updatedMs <= EXPIRY_MS;
    }

    public static void clear() {
        MAP.clear();
    }
}
