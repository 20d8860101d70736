/*
 * Client-side cache of the last reported position and dimension of each ally, keyed by player
 * UUID. An entry counts as current for 1.5 seconds after it is stored.
 */
package com.misator.heavybullet.teams;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/**
 * Кеш позиций союзников (клиент).
 */
public class AllyPositionsClient {
    public static class PosEntry {
        public final ResourceLocation dimension;
        public final double x, y, z;
        public final long updatedMs;
        public PosEntry(ResourceLocation dim, double x, double y, double z, long updatedMs) {
            this.dimension = dim;
            this.x = x;
            this.y = y;
            this.z = z;
            this.updatedMs = updatedMs;
        }
    }

    /**
     * A plain HashMap shared by all the static methods; entries are never removed one at a time,
     * only all at once by clear.
     */
    private static final Map<UUID, PosEntry> POS = new HashMap<>();
    private static final long EXPIRY_MS = 1500L; // 1.5 сек

    public static void put(UUID uuid, ResourceLocation dim, double x, double y, double z) {
        POS.put(uuid, new PosEntry(dim, x, y, z, System.currentTimeMillis()));
    }

    /**
     * Each copied entry is restamped with the current time, so its own updatedMs is ignored.
     */
    public static void putAll(Map<UUID, PosEntry> map) {
        long now = System.currentTimeMillis();
        for (Map.Entry<UUID, PosEntry> e : map.entrySet()) {
            PosEntry v = e.getValue();
            POS.put(e.getKey(), new PosEntry(v.dimension, v.x, v.y, v.z, now));
        }
    }

    public static PosEntry get(UUID uuid) {
        return POS.get(uuid);
    }

    /**
     * Inclusive bound: an entry stored at 1000 ms is fresh through 2500 ms and stale from 2501 ms.
     * Null is never fresh.
     */
    public static boolean isFresh(PosEntry entry) {
        if (entry == null) return false;
        return System.currentTimeMillis() - entry.updatedMs <= EXPIRY_MS;
    }

    public static void clear() {
        POS.clear();
    }
}
