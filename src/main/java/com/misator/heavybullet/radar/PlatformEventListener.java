/*
 * Keeps the client-side radar state for each player UUID and drives two JourneyMap toggle buttons
 * that change it. PASSIVE and OFF are applied at once through applyModeLocalAndSync, which
 * activates or deactivates the radar interface, updates the state maps and any stored buttons, and
 * sends the final mode to the server. ACTIVE is only requested here: the request is recorded in
 * pendingValidatedMode and a validation packet goes to the server. onModeValidationReply applies
 * or rejects ACTIVE when the answer arrives. All state sits in static maps keyed by the current
 * player's UUID, so each entry point resolves that UUID first and falls back to OFF or false, or
 * returns, when there is none.
 */
package com.misator.heavybullet.radar;

import com.misator.heavybullet.network.NetworkHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import journeymap.client.api.display.IThemeButton;
import journeymap.client.api.display.ThemeButtonDisplay;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

/**
 * Handles the creation of custom JourneyMap ThemeButtons.
 * Supports two buttons: ON/OFF and PASSIVE/ACTIVE.
 */
public class PlatformEventListener {

    private static final String ICON_TOGGLE = "radar_button_toggle";
    private static final String ICON_MODE = "radar_button_mode";

    // Map: player UUID -> requested mode (client-side). Default OFF.
    private static final Map<UUID, RadarScanMode> playerRadarModes = new HashMap<>();
    // Map: player UUID -> ON/OFF state
    private static final Map<UUID, Boolean> isOnMap = new HashMap<>();
    // Map: player UUID -> PASSIVE/ACTIVE state (true=ACTIVE)
    private static final Map<UUID, Boolean> isActiveMap = new HashMap<>();

    /**
     * Most recent buttons built by onAddonButtonDisplay for each player, replaced on every call;
     * later state changes and validation replies update only these buttons, and skip the update
     * when none has been built yet.
     */
    private static final Map<UUID, IThemeButton> lastToggleButtonMap = new HashMap<>();
    private static final Map<UUID, IThemeButton> lastModeButtonMap = new HashMap<>();

    // Track pending ACTIVE validations to ignore stale server replies
    private static final Map<UUID, RadarScanMode> pendingValidatedMode = new HashMap<>();

    /**
     * Gets the current global radar mode set by the player.
     *
     * @return The current radar mode.
     */
    public static RadarScanMode getGlobalRadarMode() {
        // Reports the last mode applied through applyModeLocalAndSync, not a pending ACTIVE
        // request, and OFF before any change.
        UUID uuid = getCurrentPlayerUUID();
        if (uuid == null) return RadarScanMode.OFF;
        return playerRadarModes.getOrDefault(uuid, RadarScanMode.OFF);
    }

    static boolean isOn() {
        UUID uuid = getCurrentPlayerUUID();
        return uuid != null && isOnMap.getOrDefault(uuid, false);
    }

    /**
     * Can be true while the radar is off, because the mode button stores the ACTIVE preference
     * without turning the radar on.
     */
    static boolean isActive() {
        UUID uuid = getCurrentPlayerUUID();
        return uuid != null && isActiveMap.getOrDefault(uuid, false);
    }

    /**
     * Overwrites only the two flags and leaves playerRadarModes, the buttons and the server as
     * they are; the next toggle press reads these flags to pick its mode.
     */
    static void restoreOnActive(boolean isOn, boolean isActive) {
        UUID uuid = getCurrentPlayerUUID();
        if (uuid == null) return;
        isOnMap.put(uuid, isOn);
        isActiveMap.put(uuid, isActive);
    }

    // Apply local UI state, activation/deactivation and sync to server
    private static void applyModeLocalAndSync(RadarScanMode mode) {
        // For PASSIVE or ACTIVE, RadarClient must find a radar interface, or the mode drops to OFF
        // before anything is stored. For example, setGlobalRadarMode(PASSIVE) with no interface
        // stores OFF, clears both flags and sends OFF to the server.
        if (mode == null) mode = RadarScanMode.OFF;
        UUID uuid = getCurrentPlayerUUID();
        if (uuid == null) return;

        if (mode == RadarScanMode.PASSIVE || mode == RadarScanMode.ACTIVE) {
            boolean found = RadarClient.tryActivateRadarInterfaceForMode(mode);
            if (!found) mode = RadarScanMode.OFF;
        } else {
            RadarClient.deactivateRadar();
        }

        playerRadarModes.put(uuid, mode);

        // Both flags come from the final mode, so PASSIVE gives on=true and active=false; this
        // also replaces any preference the mode button stored.
        final boolean isOnNow = (mode != RadarScanMode.OFF);
        final boolean isActiveNow = (mode == RadarScanMode.ACTIVE);
        isOnMap.put(uuid, isOnNow);
        isActiveMap.put(uuid, isActiveNow);

        updateToggleButton(uuid, isOnNow);
        IThemeButton modeBtn = lastModeButtonMap.get(uuid);
        if (modeBtn != null) {
            modeBtn.setToggled(isActiveNow);
            modeBtn.setTooltip(new String[]{getModeTooltip(isActiveNow)});
        }
        IThemeButton toggleBtn = lastToggleButtonMap.get(uuid);
        if (toggleBtn != null) {
            toggleBtn.setTooltip(new String[]{getToggleTooltip(isOnNow, isActiveNow)});
        }

        RadarClient.forceRadarUpdate();
        // Always sync final decision to server (keeps server in sync with UI)
        NetworkHandler.CHANNEL.sendToServer(new RadarModePacket(mode));
    }

    public static void setGlobalRadarMode(RadarScanMode mode) {
        UUID uuid = getCurrentPlayerUUID();
        if (uuid == null) return;

        if (mode == null) mode = RadarScanMode.OFF;

        // Marks ACTIVE as pending so that onModeValidationReply accepts the matching reply;
        // nothing local changes until then.
        if (mode == RadarScanMode.ACTIVE) {
            pendingValidatedMode.put(uuid, RadarScanMode.ACTIVE);
            requestServerValidation(RadarScanMode.ACTIVE);
            // UI: wait for reply
            return;
        }

        // PASSIVE/OFF — apply immediately and sync
        applyModeLocalAndSync(mode);
    }

    /**
     * The translated mode name is passed as an argument to the on or off key, so the tooltip names
     * the mode even while the radar is off.
     */
    private static String getToggleTooltip(boolean isOn, boolean isActive) {
        String mode = isActive
                ? I18n.m_118938_("heavybullet.radar.mode.active")
                : I18n.m_118938_("heavybullet.radar.mode.passive");
        return !isOn
                ? I18n.m_118938_("heavybullet.radar.button_toggle.off", mode)
                : I18n.m_118938_("heavybullet.radar.button_toggle.on", mode);
    }

    private static String getModeTooltip(boolean isActive) {
        return isActive
                ? I18n.m_118938_("heavybullet.radar.button_mode.active")
                : I18n.m_118938_("heavybullet.radar.button_mode.passive");
    }

    @SuppressWarnings("deprecation")
    public void onAddonButtonDisplay(ThemeButtonDisplay buttonDisplay) {
        // Initial toggled states and tooltips come from the stored flags. The handlers capture the
        // UUID but re-read the maps on each press, because the state can change after the buttons
        // are built.
        final UUID uuid = getCurrentPlayerUUID();
        if (uuid == null) return;
        boolean isOn = isOnMap.getOrDefault(uuid, false);
        boolean isActive = isActiveMap.getOrDefault(uuid, false);
        IThemeButton toggleButton = buttonDisplay.addThemeToggleButton(
                "ON/OFF",
                getToggleTooltip(isOn, isActive),
                ICON_TOGGLE,
                isOn,
                (button) -> {
                    boolean currentIsOn = isOnMap.getOrDefault(uuid, false);
                    boolean currentIsActive = isActiveMap.getOrDefault(uuid, false);
                    // The mode for turning on comes from the stored ACTIVE preference, so a player
                    // who picked ACTIVE while off starts an ACTIVE validation.
                    final RadarScanMode desiredMode = currentIsActive ? RadarScanMode.ACTIVE : RadarScanMode.PASSIVE;

                    if (!currentIsOn) {
                        boolean found = RadarClient.tryActivateRadarInterfaceForMode(desiredMode);
                        if (!found) {
                            isOnMap.put(uuid, false);
                            applyModeLocalAndSync(RadarScanMode.OFF);
                            button.setToggled(false);
                            return;
                        }

                        // For ACTIVE the button shows as pressed at once, but isOnMap stays false
                        // until the server replies; a rejection then turns the radar off instead
                        // of falling back to PASSIVE.
                        if (desiredMode == RadarScanMode.ACTIVE) {
                            button.setToggled(true);
                            pendingValidatedMode.put(uuid, RadarScanMode.ACTIVE);
                            requestServerValidation(RadarScanMode.ACTIVE);
                        } else {
                            isOnMap.put(uuid, true);
                            applyModeLocalAndSync(RadarScanMode.PASSIVE);
                            button.setToggled(true);
                        }
                    } else {
                        // OFF also clears the ACTIVE flag through applyModeLocalAndSync, so the
                        // next ON press starts in PASSIVE unless the mode button is pressed again.
                        isOnMap.put(uuid, false);
                        applyModeLocalAndSync(RadarScanMode.OFF);
                        button.setToggled(false);
                    }
                }
        );
        lastToggleButtonMap.put(uuid, toggleButton);

        IThemeButton modeButton = buttonDisplay.addThemeToggleButton(
                "PASSIVE/ACTIVE",
                getModeTooltip(isActive),
                ICON_MODE,
                isActive,
                (button) -> {
                    boolean currentIsActive = isActiveMap.getOrDefault(uuid, false);
                    boolean newIsActive = !currentIsActive;
                    isActiveMap.put(uuid, newIsActive);

                    boolean currentIsOn = isOnMap.getOrDefault(uuid, false);

                    if (currentIsOn) {
                        // While on, ACTIVE again waits for validation with the button already
                        // pressed; a rejection releases the button and falls back to PASSIVE.
                        if (newIsActive) {
                            button.setToggled(true);
                            pendingValidatedMode.put(uuid, RadarScanMode.ACTIVE);
                            requestServerValidation(RadarScanMode.ACTIVE);
                        } else {
                            applyModeLocalAndSync(RadarScanMode.PASSIVE);
                            button.setToggled(false);
                        }
                    } else {
                        if (!newIsActive && pendingValidatedMode.get(uuid) == RadarScanMode.ACTIVE) {
                            // The ON press still waits for ACTIVE: its late reply is made stale,
                            // and the radar comes on in the PASSIVE mode now chosen.
                            pendingValidatedMode.put(uuid, RadarScanMode.PASSIVE);
                            applyModeLocalAndSync(RadarScanMode.PASSIVE);
                        }
                        button.setToggled(newIsActive);
                    }
                }
        );
        lastModeButtonMap.put(uuid, modeButton);
    }

    private static void updateToggleButton(UUID uuid, boolean isOn) {
        IThemeButton btn = lastToggleButtonMap.get(uuid);
        if (btn != null) btn.setToggled(isOn);
    }

    /**
     * Returns null when the Minecraft instance or its f_91074_ field is null, or on any exception.
     */
    private static UUID getCurrentPlayerUUID() {
        try {
            Minecraft mc = Minecraft.m_91087_();
            if (mc == null || mc.f_91074_ == null) return null;
            return mc.f_91074_.m_20148_();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Any exception while sending is caught and ignored, and the caller's pending entry is not
     * cleared here.
     */
    private static void requestServerValidation(RadarScanMode desired) {
        try {
            RadarBlock.NETWORK.sendToServer(new RadarBlock.RadarModeValidateC2SPacket(desired));
        } catch (Throwable ignored) {}
    }

    /**
     * The ordinal is clamped to the enum range, so -1 selects values()[0] and anything past the
     * end selects the last constant. A reply is dropped when a different mode is pending, as when
     * the mode button swapped a waiting ACTIVE for PASSIVE. A reply with nothing pending is still
     * processed.
     */
    public static void onModeValidationReply(int desiredOrdinal, boolean allowed, int minActiveMass, double currentMass) {
        RadarScanMode desired = RadarScanMode.values()[Math.max(0, Math.min(RadarScanMode.values().length - 1, desiredOrdinal))];
        UUID uuid = getCurrentPlayerUUID();
        if (uuid == null) return;
        RadarScanMode pending = pendingValidatedMode.get(uuid);
        if (pending != null && pending != desired) return;

        pendingValidatedMode.remove(uuid);
        // A rejected ACTIVE sends the error key to the player with the minimum mass and the
        // current mass rounded to an int (1234.6 becomes 1235). It then clears the ACTIVE flag and
        // releases the mode button.
        if (!allowed && desired == RadarScanMode.ACTIVE) {
            try {
                Minecraft mc = Minecraft.m_91087_();
                if (mc != null && mc.f_91074_ != null) {
                    int cur = (int)Math.round(currentMass);
                    int min = minActiveMass;
                    mc.f_91074_.m_5661_(Component.m_237110_("heavybullet.radar.error.active_min_mass", min, cur), true);
                }
            } catch (Throwable ignored) {}
            boolean wasOn = isOnMap.getOrDefault(uuid, false);
            isActiveMap.put(uuid, false);
            IThemeButton modeBtn = lastModeButtonMap.get(uuid);
            if (modeBtn != null) {
                modeBtn.setToggled(false);
                modeBtn.setTooltip(new String[]{getModeTooltip(false)});
            }
            // A radar that was already on drops back to PASSIVE and syncs that. After an ON press
            // isOn is still false, so the radar is deactivated and the toggle that the handler
            // pressed is released, with no packet sent.
            if (wasOn) {
                applyModeLocalAndSync(RadarScanMode.PASSIVE);
            } else {
                RadarClient.deactivateRadar();
                updateToggleButton(uuid, false);
                IThemeButton toggleBtn = lastToggleButtonMap.get(uuid);
                if (toggleBtn != null) toggleBtn.setTooltip(new String[]{getToggleTooltip(false, false)});
            }
            return;
        }
        // An accepted reply applies the validated mode, but applyModeLocalAndSync still re-checks
        // the radar interface and may store OFF instead.
        if (desired == RadarScanMode.ACTIVE) {
            applyModeLocalAndSync(RadarScanMode.ACTIVE);
        } else if (desired == RadarScanMode.PASSIVE) {
            applyModeLocalAndSync(RadarScanMode.PASSIVE);
        } else {
            applyModeLocalAndSync(RadarScanMode.OFF);
        }
    }
}
