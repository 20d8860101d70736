package com.misator.heavybullet.radar;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Отслеживает нахождение игроков в радаре и статус обнаружения (скан).
 *
 * Промежуточные состояния обнаружения (накопление) отдельные для каждого игрока.
 */
public class RadarPlayerScanTracker {

    /**
     * Mutable per-player state; callers write the fields directly.
     */
    public static class PlayerScanRecord {
        public double accumulator = 0.0;
        public boolean isDetected = false;
        public long lastDetectedTimeMs = 0L;
    }

    // Хранит состояния для каждого игрока отдельно (UUID)
    private final Map<UUID, PlayerScanRecord> scanState = new HashMap<>();

    /**
     * The first access creates a zeroed record.
     */
    public PlayerScanRecord getOrCreate(UUID playerId) {
        return scanState.computeIfAbsent(playerId, id -> new PlayerScanRecord());
    }

    public PlayerScanRecord get(UUID playerId) {
        return scanState.get(playerId);
    }

    public void remove(UUID playerId) {
        scanState.remove(playerId);
    }

    public void clear() {
        scanState.clear();
    }

    /**
     * Returns the live map, so changes made through it change this tracker.
     */
    public Map<UUID, PlayerScanRecord> getAll() {
        return scanState;
    }
}
