/*
 * Tracks which axis-aligned boxes currently belong to a ship repairer and where that repairer's
 * block entity sits, in one static thread-safe map shared by all levels. register and unregister
 * add or drop a box for a dimension, and find scans the boxes of the position's dimension to
 * return the owning context. Boxes are compared by value, so unregister needs the same dimension
 * and corners that register got, in either order.
 */
package com.misator.heavybullet.shiprepairer;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class ShipRepairerActiveRegions {

    private static final class Key {
        final String dim;
        final int minX, minY, minZ, maxX, maxY, maxZ;

        /**
         * Normalizes corners, so (5,0,9) and (1,3,2) give the box x 1..5, y 0..3, z 2..9; corner
         * order therefore never affects equality or hashing.
         */
        Key(ResourceKey<Level> dim, BlockPos min, BlockPos max) {
            this.dim = dim.m_135782_().toString();

            int x0 = min.m_123341_();
            int y0 = min.m_123342_();
            int z0 = min.m_123343_();

            int x1 = max.m_123341_();
            int y1 = max.m_123342_();
            int z1 = max.m_123343_();

            this.minX = Math.min(x0, x1);
            this.minY = Math.min(y0, y1);
            this.minZ = Math.min(z0, z1);

            this.maxX = Math.max(x0, x1);
            this.maxY = Math.max(y0, y1);
            this.maxZ = Math.max(z0, z1);
        }

        /**
         * Inclusive on both ends, so blocks on the boundary count as inside.
         */
        boolean contains(BlockPos p) {
            int x = p.m_123341_();
            int y = p.m_123342_();
            int z = p.m_123343_();
            return x >= minX && x <= maxX
                    && y >= minY && y <= maxY
                    && z >= minZ && z <= maxZ;
        }

        @Override
        public int hashCode() {
            return Objects.hash(dim, minX, minY, minZ, maxX, maxY, maxZ);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Key k)) return false;
            return minX == k.minX && minY == k.minY && minZ == k.minZ
                    && maxX == k.maxX && maxY == k.maxY && maxZ == k.maxZ
                    && Objects.equals(dim, k.dim);
        }
    }

    public static final class Ctx {
        public final BlockPos bePos;
        public Ctx(BlockPos bePos) { this.bePos = bePos; }
    }

    private static final Map<Key, Ctx> MAP = new ConcurrentHashMap<>();

    private ShipRepairerActiveRegions() {}

    public static void register(Level level, BlockPos min, BlockPos max, BlockPos bePos) {
        if (level == null || min == null || max == null || bePos == null) return;
        Key k = new Key(level.m_46472_(), min, max);
        // Registering the same box again replaces the stored block entity position.
        MAP.put(k, new Ctx(bePos));
    }

    public static void unregister(Level level, BlockPos min, BlockPos max) {
        if (level == null || min == null || max == null) return;
        Key k = new Key(level.m_46472_(), min, max);
        MAP.remove(k);
    }

    public static Ctx find(Level level, BlockPos pos) {
        if (level == null || pos == null) return null;

        String dim = level.m_46472_().m_135782_().toString();
        // Linear over all boxes; when boxes overlap, whichever the map iterates first wins, and
        // that order is unspecified.
        for (Map.Entry<Key, Ctx> e : MAP.entrySet()) {
            Key k = e.getKey();
            if (!k.dim.equals(dim)) continue;
            if (k.contains(pos)) return e.getValue();
        }
        return null;
    }
}
