package com.misator.heavybullet.radar;

import java.util.HashMap;
import java.util.Map;

import journeymap.client.api.IClientAPI;

/**
 * Manages radar overlays and their lifecycle.
 */
public class RadarOverlayManager {
    public static final RadarOverlayManager INSTANCE = new RadarOverlayManager();

    private IClientAPI jmAPI;
    /**
     * One overlay per class and button label: registering an overlay again replaces it, while the
     * mode toggles of one class stay side by side.
     */
    private final Map<String, RadarOverlay> overlays = new HashMap<>();

    /**
     * Re-initialises every registered overlay, including those registered before the API existed.
     */
    public void setJmAPI(IClientAPI api) {
        this.jmAPI = api;
        for (RadarOverlay overlay : overlays.values()) {
            overlay.init(jmAPI);
        }
    }

    public void registerOverlay(RadarOverlay overlay) {
        // Receives the current API, which is null until setJmAPI is called.
        overlay.init(jmAPI);
        overlays.put(overlay.getClass().getName() + "/" + overlay.getButtonLabel(), overlay);
    }

    public Map<String, RadarOverlay> getOverlays() {
        // Returns the live map, not a copy.
        return overlays;
    }
}
