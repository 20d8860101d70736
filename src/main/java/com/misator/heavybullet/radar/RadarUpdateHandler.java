/*
 * Drives periodic server work from the tick event: every 10 ticks it updates all radars, and every
 * 20 ticks it has one level's team data send ally positions and revive status to everyone; on
 * logout it drops the player's stored radar mode. The two counters run independently, and an
 * exception from either job is swallowed so the other job and the tick carry on.
 */
package com.misator.heavybullet.radar;

import com.misator.heavybullet.teams.TeamSavedData;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber
public class RadarUpdateHandler {
    private static int tickCounter = 0;
    private static final int UPDATE_INTERVAL = 10; // 10 тиков ≈ 0.5 секунды

    private static int allyPosTickCounter = 0;
    private static final int ALLY_POS_INTERVAL = 20; // 1 секунда

    /**
     * The client starts OFF after a relog, so the server forgets the stored mode.
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        RadarModePacket.removePlayer(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Counts only END-phase ticks and resets at the threshold, so the radar update runs on
        // every tenth tick, about twice a second at 20 ticks per second.
        tickCounter++;
        if (tickCounter >= UPDATE_INTERVAL) {
            tickCounter = 0;
            try {
                RadarBlock.updateAllRadars();
            } catch (Exception ignored) {
            }
        }
        // Синхронизация позиций и статусов союзников
        allyPosTickCounter++;
        if (allyPosTickCounter >= ALLY_POS_INTERVAL) {
            allyPosTickCounter = 0;
            try {
                MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
                if (server != null) {
                    // Достаточно первого уровня
                    for (ServerLevel level : server.m_129785_()) {
                        TeamSavedData data = TeamSavedData.get(level);
                        data.sendAllyPositionsToAll();
                        data.sendAllyReviveMeStatusToAll();
                        break;
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }
}
