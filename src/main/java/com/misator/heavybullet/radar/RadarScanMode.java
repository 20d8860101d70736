package com.misator.heavybullet.radar;

/**
 * Режим работы радара.
 */
public enum RadarScanMode {
    /**
     * Same constants in the same order as RadarScanModeManager.RadarMode.
     */
    OFF,
    PASSIVE,
    ACTIVE
}
