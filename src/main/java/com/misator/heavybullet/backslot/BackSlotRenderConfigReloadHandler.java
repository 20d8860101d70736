/*
 * Drops the cached back-slot render entries on the client whenever any mod config is loaded or
 * reloaded, so the next lookup rebuilds them from the current mapping lines. Neither handler
 * checks which config fired the event.
 */
package com.misator.heavybullet.backslot;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.config.ModConfigEvent;

/**
 * Clears cached back-slot render configuration when a mod config is loaded/reloaded.
 */
@Mod.EventBusSubscriber(value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class BackSlotRenderConfigReloadHandler {

    private BackSlotRenderConfigReloadHandler() {
    }

    @SubscribeEvent
    public static void onConfigLoaded(final ModConfigEvent.Loading e) {
        // Any error from clearing is swallowed, so it never escapes the config event.
        try {
            BackWeaponRenderConfig.clearCache();
        } catch (Throwable ignored) {
        }
    }

    @SubscribeEvent
    public static void onConfigReloaded(final ModConfigEvent.Reloading e) {
        try {
            BackWeaponRenderConfig.clearCache();
        } catch (Throwable ignored) {
        }
    }
}
