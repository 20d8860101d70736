package com.misator.heavybullet.radar;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Drives the client radar each tick: interface validation, minimap gating and the periodic
 * JourneyMap markers.
 */
public class RadarMinimapTickHandler {
    /**
     * cachePlayerState writes the client radar file on every call, so the gating runs every 10
     * ticks rather than every tick.
     */
    private static final int MINIMAP_STATE_INTERVAL_TICKS = 10;

    private int ticksUntilMinimapState = 0;

    public RadarMinimapTickHandler() {
        MinecraftForge.EVENT_BUS.register(this);
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91073_ == null) return;
        LocalPlayer player = mc.f_91074_;
        if (player == null) return;

        // Validation first: it may switch the mode to OFF, which the gating and markers then see.
        RadarClient.clientRadarTick();

        if (--ticksUntilMinimapState <= 0) {
            ticksUntilMinimapState = MINIMAP_STATE_INTERVAL_TICKS;
            RadarInterfaceClient.cachePlayerState(player);
        }

        // Both throttle themselves (500 ms and 100 ms).
        RadarClient.updateRegisteredShipMarkersPeriodic();
        RadarJourneyMapPlugin.updateAllyPlayerMarkersPeriodic();
    }
}
