/*
 * Pushes a snapshot of the common config values to clients: to one player when they log in, and to
 * every connected player whenever the config is loaded or reloaded. Each send builds its map with
 * S2CConfigSyncPacket.buildSnapshotFromCommon and routes it through RadarBlock.NETWORK in the
 * play-to-client direction. Load and reload events also run the thermal reservoir capacity
 * override. Failures are swallowed, so a bad snapshot or a failed send does not interrupt login or
 * config loading.
 */
package com.misator.heavybullet.config.sync;

import com.misator.heavybullet.radar.RadarBlock;
import com.misator.heavybullet.thermal.ThermalCompatTweaks;

import java.util.LinkedHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.util.thread.EffectiveSide;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber
public class ConfigSyncServer {

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only a ServerPlayer has a connection to send on; any other entity on this event is
        // ignored.
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        sendSnapshotTo(sp);
    }

    // Broadcast also when config is (re)loaded on the server; config events are posted on the mod bus
    @Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class ModBusEvents {
        @SubscribeEvent
        public static void onConfigLoaded(ModConfigEvent.Loading e) {
            broadcastSnapshotToAll();
            tryApplyThermalReservoirOverride();
        }

        @SubscribeEvent
        public static void onConfigReloaded(ModConfigEvent.Reloading e) {
            broadcastSnapshotToAll();
            tryApplyThermalReservoirOverride();
        }
    }

    /**
     * Any failure inside the override is swallowed so the snapshot broadcast that ran before it is
     * unaffected.
     */
    private static void tryApplyThermalReservoirOverride() {
        try {
            ThermalCompatTweaks.applyReservoirCapacityOverride();
        } catch (Throwable ignored) {
        }
    }

    private static void sendSnapshotTo(ServerPlayer sp) {
        try {
            LinkedHashMap<String, Object> snapshot = S2CConfigSyncPacket.buildSnapshotFromCommon();
            RadarBlock.NETWORK.sendTo(
                    new S2CConfigSyncPacket(snapshot),
                    sp.f_8906_.f_9742_, // connection
                    NetworkDirection.PLAY_TO_CLIENT
            );
        } catch (Throwable ignored) {
        }
    }

    private static void broadcastSnapshotToAll() {
        // Config events also fire on a client with no server running, where there is no one to
        // broadcast to.
        if (EffectiveSide.get().isClient() && ServerLifecycleHooks.getCurrentServer() == null) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        try {
            // The snapshot is built once and shared by every packet, so every player receives the
            // same values.
            LinkedHashMap<String, Object> snapshot = S2CConfigSyncPacket.buildSnapshotFromCommon();
            for (ServerPlayer sp : server.m_6846_().m_11314_()) {
                // Per-player try, so a failed send to one player does not stop the loop for the
                // rest.
                try {
                    RadarBlock.NETWORK.sendTo(
                            new S2CConfigSyncPacket(snapshot),
                            sp.f_8906_.f_9742_,
                            NetworkDirection.PLAY_TO_CLIENT
                    );
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
    }
}
