package com.misator.heavybullet.radar;

import journeymap.client.api.IClientAPI;
import journeymap.client.api.display.IThemeButton;
import journeymap.client.api.event.ClientEvent;

/**
 * This overlay implements the special peculiarity of the mode toggle buttons:
 * When clicked, the active option is set, and the previous mode toggles off automatically
 */
public class RadarModeToggleOverlay implements RadarOverlay {
    private final RadarScanMode mode;
    private IClientAPI jmAPI;

    public RadarModeToggleOverlay(RadarScanMode mode) {
        this.mode = mode;
    }

    public RadarScanMode getMode() {
        return mode;
    }

    @Override
    public void init(IClientAPI jmAPI) {
        this.jmAPI = jmAPI;
    }

    /**
     * The button is forced on, so clicking the active mode never turns it off; leaving a mode
     * means picking another.
     */
    @Override
    public void onToggle(IThemeButton button) {
        // Set global radar scan mode
        RadarJourneyMapPlugin.setCurrentScanMode(mode);
        // Only this one is toggled, all others will "isActivated()" with false
        button.setToggled(true);
    }

    @Override
    public void onJMEvent(ClientEvent jmClientEvent) {
        // No-op
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public String getButtonLabel() {
        // These switches cover every constant without a default, so adding a RadarScanMode
        // constant fails compilation until each one handles it.
        return switch (mode) {
            case OFF -> "OFF";
            case PASSIVE -> "PASSIVE";
            case ACTIVE -> "ACTIVE";
        };
    }

    @Override
    public String getButtonIconName() {
        return switch (mode) {
            case OFF -> "cross";
            case PASSIVE -> "eye";
            case ACTIVE -> "grid";
        };
    }

    @Override
    public int getOrder() {
        // Orders the buttons OFF, PASSIVE, ACTIVE.
        return switch (mode) {
            case OFF -> 1;
            case PASSIVE -> 2;
            case ACTIVE -> 3;
        };
    }

    /**
     * State comes from the shared scan mode, not from the button, so exactly one mode button reads
     * as active.
     */
    @Override
    public boolean isActivated() {
        // The unique activated is the current scan mode
        return RadarJourneyMapPlugin.getCurrentScanMode() == mode;
    }
}
