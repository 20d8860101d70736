/*
 * Keeps a concurrent map of hoist rope segments keyed by block entity position, each with its top
 * and bottom world points, radius and last report time. report overwrites the entry for a position
 * and raises the top by one block; snapshot prunes entries that have not been refreshed within 300
 * ms and returns an unmodifiable copy, so a segment stays visible only while reports keep
 * arriving.
 */
package com.misator.heavybullet.autohoist;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public final class AutoHoistActiveClient {
    private AutoHoistActiveClient() {}

    public static final class Seg {
        public final BlockPos bePos;
        public final Vec3 topWorld;
        public final Vec3 bottomWorld;
        public final double radius;
        public final long updatedAtMs;

        public Seg(BlockPos bePos, Vec3 topWorld, Vec3 bottomWorld, double radius, long updatedAtMs) {
            this.bePos = bePos;
            this.topWorld = topWorld;
            this.bottomWorld = bottomWorld;
            this.radius = radius;
            this.updatedAtMs = updatedAtMs;
        }
    }

    // Key by BE pos
    private static final Map<BlockPos, Seg> ACTIVE = new ConcurrentHashMap<>();

    // Consider segment inactive if not refreshed for this long (ms)
    private static final long TTL_MS = 300L;

    public static void report(BlockPos bePos, Vec3 topWorld, Vec3 bottomWorld, double radius) {
        if (bePos == null || topWorld == null || bottomWorld == null) return;
        // Lift the hook top by +1.0
        final BlockPos p = bePos.m_7949_();
        final Vec3 topUpper = topWorld.m_82520_(0.0, 1.0, 0.0);
        ACTIVE.put(p, new Seg(p, topUpper, bottomWorld, radius, System.currentTimeMillis()));
    }

    public static Map<BlockPos, Seg> snapshot() {
        long now = System.currentTimeMillis();
        // prune stale
        ACTIVE.entrySet().removeIf(e -> (now - e.getValue().updatedAtMs) > TTL_MS);
        return Map.copyOf(ACTIVE);
    }
}
