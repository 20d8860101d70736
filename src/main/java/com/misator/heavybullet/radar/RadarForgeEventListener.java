/*
 * Connects the Forge event bus to a PlatformEventListener: the constructor registers the new
 * instance on MinecraftForge.EVENT_BUS, so constructing one is enough to start receiving
 * JourneyMap fullscreen addon-button events. Each event's ThemeButtonDisplay is passed on to the
 * listener.
 */
package com.misator.heavybullet.radar;

import journeymap.client.api.display.ThemeButtonDisplay;
import journeymap.client.api.event.forge.FullscreenDisplayEvent;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class RadarForgeEventListener {

    private final PlatformEventListener platformEventListener;

    public RadarForgeEventListener(PlatformEventListener platformEventListener) {
        this.platformEventListener = platformEventListener;
        MinecraftForge.EVENT_BUS.register(this);
    }

    @SubscribeEvent
    public void onAddonButtonDisplay(FullscreenDisplayEvent.AddonButtonDisplayEvent event) {
        ThemeButtonDisplay buttonDisplay = event.getThemeButtonDisplay();
        // Events without a display are dropped, so the listener is never handed null.
        if (buttonDisplay != null) {
            platformEventListener.onAddonButtonDisplay(buttonDisplay);
        }
    }
}
