/*
 * Keeps a static map from pseudo ship id to an angle in radians, with put, lookup, remove and
 * clear. Id 0 is never stored, and a lookup for id 0 or for an id with no entry returns NaN, so
 * NaN means no value.
 */
package com.misator.heavybullet.slewingdrive.client;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Client-side cache of angles (radians), keyed by pseudo ship id.
 */
public final class SlewingDriveTorqueAngleClientCache {
    private static final ConcurrentHashMap<Long, Double> ANGLES = new ConcurrentHashMap<>();

    private SlewingDriveTorqueAngleClientCache() {
    }

    public static void put(long pseudoId, double angleRad) {
        if (pseudoId == 0L) return;
        ANGLES.put(pseudoId, angleRad);
    }

    public static double getOrNaN(long pseudoId) {
        if (pseudoId == 0L) return Double.NaN;
        Double v = ANGLES.get(pseudoId);
        return v == null ? Double.NaN : v.doubleValue();
    }

    public static void remove(long pseudoId) {
        ANGLES.remove(pseudoId);
    }

    public static void clear() {
        ANGLES.clear();
    }
}
