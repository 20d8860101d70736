/*
 * Decides which players appear on JourneyMap's entity radar by cancelling update events. Each
 * player event passes through ordered checks: an unresolved entity or no local player hides it,
 * the local player is always shown, and a disabled minimap hides it. A team ally is shown,
 * inactive radar detection hides the rest, and a player missing from RadarClient's visible UUID
 * set is hidden. Whatever remains is shown. The constructor registers the instance on the Forge
 * bus.
 */
package com.misator.heavybullet.radar;

import com.misator.heavybullet.teams.TeamModel;
import com.misator.heavybullet.teams.TeamsMenuScreen;

import java.lang.ref.WeakReference;
import java.util.UUID;

import journeymap.client.api.event.forge.EntityRadarUpdateEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.SubscribeEvent;

@OnlyIn(Dist.CLIENT)
public class RadarJMEntityHideHandler {
    public RadarJMEntityHideHandler() {
        MinecraftForge.EVENT_BUS.register(this);
    }

    /**
     * Applies the same mode and charged-radar test as RadarInterfaceClient.cachePlayerState, but
     * reads it live for each event; any exception counts as disabled.
     */
    private static boolean isMinimapEnabled() {
        try {
            Minecraft mc = Minecraft.m_91087_();
            if (mc == null || mc.f_91074_ == null) return false;
            RadarScanMode mode = PlatformEventListener.getGlobalRadarMode();
            boolean correctMode = (mode == RadarScanMode.PASSIVE || mode == RadarScanMode.ACTIVE);
            return correctMode && RadarInterfaceClient.hasRadarInterfaceWithEnergy(mc.f_91074_);
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * All four RadarClient checks must pass, evaluated left to right with short-circuiting; a
     * throw counts as inactive.
     */
    private static boolean isRadarDetectionActive() {
        try {
            return RadarClient.hasRadarInterfaceWithEnergy() &&
                    RadarClient.playerHasBoundRadarInterface() &&
                    RadarClient.isRadarBlockAvailable() &&
                    RadarClient.isRadarBlockPowered();
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * An ally is a member of the synced team; with no synced state or team, nobody is an ally.
     */
    private static boolean isAlly(UUID uuid) {
        if (uuid == null) return false;
        try {
            if (TeamsMenuScreen.syncedState == null || TeamsMenuScreen.syncedState.team == null) return false;
            TeamModel.Team team = TeamsMenuScreen.syncedState.team;
            return team.memberUUIDs().contains(uuid);
        } catch (Throwable e) {
            return false;
        }
    }

    @SubscribeEvent
    public void onEntityRadarUpdateEvent(EntityRadarUpdateEvent event) {
        // Entries that are not players are never cancelled here.
        if (event.getType() != EntityRadarUpdateEvent.EntityType.PLAYER) return;

        LivingEntity target = null;
        // The weak reference may already be cleared; an entity that cannot be resolved is hidden.
        try {
            WeakReference<LivingEntity> ref = event.getWrappedEntity().getEntityLivingRef();
            target = (ref != null) ? ref.get() : null;
        } catch (Throwable ignored) {}

        if (target == null) {
            event.setCanceled(true);
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null) {
            event.setCanceled(true);
            return;
        }

        UUID targetUUID = target.m_20148_();
        // The local player's own entry stays visible even without a radar.
        if (targetUUID != null && targetUUID.equals(mc.f_91074_.m_20148_())) {
            return;
        }

        boolean minimap = isMinimapEnabled();
        if (!minimap) {
            event.setCanceled(true);
            return;
        }

        // Allies bypass the radar detection checks, but only once the minimap test has passed.
        boolean ally = isAlly(targetUUID);
        if (ally) {
            return;
        }

        boolean detectionActive = isRadarDetectionActive();
        if (!detectionActive) {
            event.setCanceled(true);
            return;
        }

        if (!RadarClient.getVisibleRadarPlayerUUIDs().contains(targetUUID)) {
            event.setCanceled(true);
            return;
        }
    }
}
