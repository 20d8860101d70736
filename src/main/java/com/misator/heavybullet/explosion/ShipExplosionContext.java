package com.misator.heavybullet.explosion;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/**
 * Simple thread-safe context used to determine whether an explosion occurs on a ship.
 *
 * A ship id and world position are marked just before an explosion; an explosion counts as a
 * ship explosion if it happens shortly afterwards near the marked position.
 */
public final class ShipExplosionContext {
    /**
     * Ids of zero or below mean nothing is marked. clear() resets to -1.
     */
    private static volatile long shipId = -1L;
    private static volatile Vec3 worldPos = null;
    private static volatile long stampNs = 0L;

    private ShipExplosionContext() {}

    /**
     * Call this just before the explosion. It only matches within 100 ms and near pos.
     */
    public static void mark(long id, Vec3 pos) {
        shipId = id;
        worldPos = pos;
        stampNs = System.nanoTime();
    }

    public static boolean isShipExplosion(ServerLevel level, Vec3 explosionPos) {
        if (level == null || explosionPos == null) return false;
        if (shipId <= 0 || worldPos == null) return false;
        // Subtracting nanoTime values stays correct even if the counter wraps.
        long dt = System.nanoTime() - stampNs;
        if (dt > 100_000_000L) return false; // 100 ms
        double d2 = worldPos.m_82557_(explosionPos);
        return d2 < 9.0; // within 3 blocks of marked position
    }

    public static long getShipId() {
        return shipId;
    }

    public static Vec3 getWorldPos() {
        return worldPos;
    }

    /**
     * After clearing, isShipExplosion returns false until the next mark.
     */
    public static void clear() {
        shipId = -1L;
        worldPos = null;
        stampNs = 0L;
    }
}
