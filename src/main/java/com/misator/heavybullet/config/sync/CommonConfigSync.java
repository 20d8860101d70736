package com.misator.heavybullet.config.sync;

import com.misator.heavybullet.config.ModConfigHandler;

/**
 * Small client-side cache to store selected common config values that need to be
 * reflected on the client (server-authoritative). These values override the local
 * config when on a client connected to a server.
 * <p>
 * Currently used to mirror:
 *  - SBP battery max energy
 *  - SBP upgrade slots bonus
 */
public final class CommonConfigSync {

    private CommonConfigSync() {}

    /**
     * Stays false until the first server snapshot arrives; once true, the getters below never read
     * the local config again.
     */
    private static volatile boolean hasServerValues = false;

    // Fallbacks used until the server sends values or when the local config cannot be read
    private static volatile int maxEnergy = 200000;
    private static volatile int sbpUpgradeSlotsBonus = 0;

    /** Apply snapshot from server. */
    public static void applyServerValues(int maxEnergyCfg, int sbpSlotsBonusCfg) {
        // Negative values are clamped, so -5 is stored as 0.
        maxEnergy = Math.max(0, maxEnergyCfg);
        sbpUpgradeSlotsBonus = Math.max(0, sbpSlotsBonusCfg);
        // The flag is written last, so a reader that sees it true also sees both clamped values.
        hasServerValues = true;
    }

    /** Max energy to use on client/GUI/tooltip. Returns server values when synced, otherwise local config. */
    public static int getMaxEnergyClient() {
        if (hasServerValues) return maxEnergy;
        // If the local config cannot be read, the fallback field is returned instead, which is
        // 200000 before any sync.
        try {
            return ModConfigHandler.COMMON.maxEnergy.get();
        } catch (Throwable ignored) {
            return maxEnergy;
        }
    }

    /** SBP upgrade slots bonus to use on client. Returns server values when synced, otherwise local config. */
    public static int getSbpUpgradeSlotsBonusClient() {
        if (hasServerValues) return sbpUpgradeSlotsBonus;
        try {
            return ModConfigHandler.COMMON.sbpUpgradeSlotsBonus.get();
        } catch (Throwable ignored) {
            return sbpUpgradeSlotsBonus;
        }
    }
}
