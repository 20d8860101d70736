package com.misator.heavybullet.radar;

import net.minecraft.world.entity.player.Player;

/**
 * Controls minimap/minimap overlay logic.
 * Manages when minimap should be shown and updated.
 */
public class RadarMinimapController {

    private RadarMinimapController() {
        // Utility class
    }

    /**
     * Check if minimap should be displayed for the given player.
     * Conditions:
     * - Player has radar interface installed
     * - Radar is active (PASSIVE or ACTIVE mode)
     * - Radar interface has energy
     */
    public static boolean shouldShowMinimap(Player player) {
        if (player == null) return false;

        try {
            // Creative/Spectator always see minimap
            if (player.m_7500_() || player.m_5833_()) {
                // Creative and spectator players skip both the mode check and the energy check.
                return true;
            }

            // Check radar mode
            RadarScanMode mode = PlatformEventListener.getGlobalRadarMode();
            // Any other value, null included, hides the minimap.
            if (mode != RadarScanMode.PASSIVE && mode != RadarScanMode.ACTIVE) {
                return false; // Radar off
            }

            // Check radar interface and energy
            return RadarInterfaceClient.hasRadarInterfaceWithEnergy(player);
        } catch (Throwable ignored) {
            // Any failure while checking hides the minimap instead of propagating.
            return false;
        }
    }

    /**
     * Update minimap visibility based on player state.
     */
    public static void updateMinimapState(Player player) {
        if (player == null) return;

        boolean shouldEnable = shouldShowMinimap(player);

        // Switch JourneyMap minimap enable/disable
        setJourneyMapMinimapEnabled(shouldEnable);

        // Enable/disable radar drawing in RadarInterfaceClient
        RadarInterfaceClient.setIsDrawingMap(shouldEnable);
    }

    /**
     * Enable/disable JourneyMap minimap
     */
    private static void setJourneyMapMinimapEnabled(boolean enable) {
        try {
            // Looked up by name because UIManager is outside the journeymap.client.api package. If
            // it is absent, the call silently does nothing.
            Class<?> uiManagerClass = Class.forName("journeymap.client.ui.UIManager");
            Object uiManager = uiManagerClass.getField("INSTANCE").get(null);
            uiManagerClass.getMethod("setMiniMapEnabled", boolean.class).invoke(uiManager, enable);
        } catch (Throwable ignored) {}
    }

    /**
     * Display minimap if the player's state allows it.
     */
    public static void displayMinimap(Player player) {
        if (player == null) return;
        // The null guard is repeated, so this behaves the same as updateMinimapState.
        updateMinimapState(player);
    }

    /**
     * Remove minimap overlay from display.
     */
    public static void removeMinimap(Player player) {
        if (player == null) return;
        // Hides both parts regardless of the player's mode or energy.
        setJourneyMapMinimapEnabled(false);
        RadarInterfaceClient.setIsDrawingMap(false);
    }
}
