/*
 * Keeps a process-wide table of boxes, keyed by dimension, in which placement reports as blocked
 * until a game-time deadline. block records a box's deadline or replaces it. isBlocked removes
 * expired entries while it scans, then reports whether any live box in the level's dimension
 * contains the position. The concurrent map lets this iteration with removal run without a
 * ConcurrentModificationException when calls overlap.
 */
package com.misator.heavybullet.shiprepairer;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class ShipRepairerPlacementBlocker {

    /**
     * A box's identity is its dimension plus its normalized corners, so the same region given with
     * swapped corners maps to one key.
     */
    private static final class Key {
        final String dim;
        final int minX, minY, minZ, maxX, maxY, maxZ;

        Key(ResourceKey<Level> dimension, BlockPos min, BlockPos max) {
            this.dim = dimension.m_135782_().toString();
            // Corners are sorted per axis; for example, (5,70,0) and (2,60,3) give min (2,60,0)
            // and max (5,70,3).
            this.minX = Math.min(min.m_123341_(), max.m_123341_());
            this.minY = Math.min(min.m_123342_(), max.m_123342_());
            this.minZ = Math.min(min.m_123343_(), max.m_123343_());
            this.maxX = Math.max(min.m_123341_(), max.m_123341_());
            this.maxY = Math.max(min.m_123342_(), max.m_123342_());
            this.maxZ = Math.max(min.m_123343_(), max.m_123343_());
        }

        /**
         * Both bounds are inclusive on every axis.
         */
        boolean contains(BlockPos p) {
            int x = p.m_123341_(), y = p.m_123342_(), z = p.m_123343_();
            return x >= minX && x <= maxX &&
                   y >= minY && y <= maxY &&
                   z >= minZ && z <= maxZ;
        }

        @Override
        public int hashCode() {
            int h = dim.hashCode();
            h = 31 * h + minX;
            h = 31 * h + minY;
            h = 31 * h + minZ;
            h = 31 * h + maxX;
            h = 31 * h + maxY;
            h = 31 * h + maxZ;
            return h;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Key k)) return false;
            return minX == k.minX && minY == k.minY && minZ == k.minZ &&
                   maxX == k.maxX && maxY == k.maxY && maxZ == k.maxZ &&
                   dim.equals(k.dim);
        }
    }

    private static final Map<Key, Long> UNTIL = new ConcurrentHashMap<>();

    private ShipRepairerPlacementBlocker() {}

    public static void block(Level level, BlockPos min, BlockPos max, long ttlTicks) {
        if (level == null || min == null || max == null || ttlTicks <= 0) return;
        Key key = new Key(level.m_46472_(), min, max);
        long until = getGameTime(level) + ttlTicks;
        // Blocking an identical box again overwrites its deadline, even when the new deadline is
        // earlier.
        UNTIL.put(key, until);
    }

    public static boolean isBlocked(Level level, BlockPos pos) {
        if (level == null || pos == null) return false;
        long now = getGameTime(level);
        String dim = level.m_46472_().m_135782_().toString();

        // Clean up and check
        Iterator<Map.Entry<Key, Long>> it = UNTIL.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Key, Long> e = it.next();
            // An entry whose deadline equals now counts as expired. A match returns early, so
            // expired entries further along stay until a later call.
            if (e.getValue() <= now) {
                it.remove();
                continue;
            }
            Key k = e.getKey();
            if (!k.dim.equals(dim)) continue;
            if (k.contains(pos)) return true;
        }
        return false;
    }

    private static long getGameTime(Level level) {
        try {
            return level.m_46467_();
        } catch (Throwable ignored) {
            // Dividing milliseconds by 50 gives one unit per 50 ms, the length of one tick at 20
            // ticks per second.
            return System.currentTimeMillis() / 50L;
        }
    }
}
