/*
 * Calls Iris's static reload once per client level, after 60 unpaused END-phase ticks in it, while
 * the reloadShadersOnFirstWeaponEquip config flag is on. The constructor subscribes the instance.
 * Each tick compares the current level object by identity, and a change resets the counter, the
 * grace period and the done flag.
 */
package com.misator.heavybullet.client;

import com.misator.heavybullet.config.ModConfigHandler;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

@OnlyIn(Dist.CLIENT)
public class FirstWeaponShaderReloadHandler {

    private static final int RELOAD_AT_TICKS = 20 * 3;
    private static final int UNPAUSE_GRACE_TICKS = 10;

    private boolean reloadedForThisLevel = false;
    private int ticksInWorld = 0;
    private int graceAfterUnpause = 0;
    private Object lastLevelIdentity = null;

    public FirstWeaponShaderReloadHandler() {
        MinecraftForge.EVENT_BUS.register(this);
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!isEnabled()) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91073_ == null) return;

        Object levelId = mc.f_91073_;
        if (lastLevelIdentity != levelId) {
            lastLevelIdentity = levelId;
            ticksInWorld = 0;
            graceAfterUnpause = 0;
            reloadedForThisLevel = false;
        }

        if (reloadedForThisLevel) return;

        // Each paused tick refills the grace to 10 but keeps ticksInWorld. For example, pausing at
        // tick 30 means ten more unpaused ticks pass uncounted before counting resumes from 30.
        if (mc.m_91104_()) {
            graceAfterUnpause = UNPAUSE_GRACE_TICKS;
            return;
        }

        if (graceAfterUnpause > 0) {
            graceAfterUnpause--;
            return;
        }

        ticksInWorld++;
        if (ticksInWorld < RELOAD_AT_TICKS) return;

        forceReloadShaders();
        reloadedForThisLevel = true;
    }

    /**
     * A config read that throws counts as disabled.
     */
    private static boolean isEnabled() {
        try {
            return ModConfigHandler.COMMON.reloadShadersOnFirstWeaponEquip.get();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Any failure, including Iris not being present, is ignored, and the level is still marked as
     * reloaded.
     */
    private void forceReloadShaders() {
        try {
            Class<?> irisClass = Class.forName("net.irisshaders.iris.Iris");
            irisClass.getMethod("reload").invoke(null);
        } catch (Throwable ignored) {}
    }
}
