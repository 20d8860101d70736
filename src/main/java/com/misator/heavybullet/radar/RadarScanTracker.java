package com.misator.heavybullet.radar;

import java.util.HashMap;
import java.util.Map;

/**
 * Отслеживает нахождение кораблей в радаре и статус обнаружения (скан).
 *
 * Промежуточные состояния обнаружения (накопление) отдельные для каждого корабля.
 * Поддерживается параметр Noticeability (замедление/ускорение скорости обнаружения)
 * и события (event), которые временно меняют Noticeability корабля.
 */
public class RadarScanTracker {

    /**
     * Mutable per-ship state; callers write the fields directly.
     */
    public static class ScanRecord {
        // Промежуточный скан для данного корабля (0..1)
        public double accumulator = 0.0;
        public boolean isDetected = false;
        public long lastDetectedTimeMs = 0L;

        // Параметр Noticeability: 1.0 — нормальная скорость, меньше — дольше, больше — быстрее
        public double noticeability = 1.0;
        // Время последнего активного события, которое изменяет noticeability (в мс).
        public long lastEventTimeMs = 0L;
        // Был ли активирован эффект события
        public boolean eventActive = false;
    }

    // Хранит состояния для каждого корабля отдельно (shipId -> ScanRecord)
    private final Map<Long, ScanRecord> scanState = new HashMap<>();

    /**
     * Creates a default record with noticeability 1.0, so setNoticeability and activateEvent also
     * create records for unknown ships.
     */
    public ScanRecord getOrCreate(long shipId) {
        return scanState.computeIfAbsent(shipId, id -> new ScanRecord());
    }

    public ScanRecord get(long shipId) {
        return scanState.get(shipId);
    }

    public void remove(long shipId) {
        scanState.remove(shipId);
    }

    public void clear() {
        scanState.clear();
    }

    /**
     * Устанавливает значение Noticeability для корабля.
     */
    public void setNoticeability(long shipId, double value) {
        ScanRecord rec = getOrCreate(shipId);
        rec.noticeability = value;
    }

    /**
     * Активировать событие, которое изменяет noticeability.
     * @param shipId ID корабля
     * @param eventNoticeability новое значение noticeability при событии
     * @param durationTicks длительность события (в тиках, 20 = 1 сек)
     */
    public void activateEvent(long shipId, double eventNoticeability, int durationTicks) {
        // lastEventTimeMs takes the wall-clock start; in this class only deactivateEvent clears
        // eventActive.
        ScanRecord rec = getOrCreate(shipId);
        rec.noticeability = eventNoticeability;
        rec.eventActive = true;
        rec.lastEventTimeMs = System.currentTimeMillis();
    }

    /**
     * Снять событие, вернуть noticeability в базовое значение (например, 1.0)
     */
    public void deactivateEvent(long shipId, double baseNoticeability) {
        // Unknown ship ids are ignored and no record is created.
        ScanRecord rec = get(shipId);
        if (rec != null) {
            rec.noticeability = baseNoticeability;
            rec.eventActive = false;
        }
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<Long, ScanRecord> getAll() {
        return scanState;
    }
}
