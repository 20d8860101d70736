/*
 * Hooks two player events into the category toggle state. On login the toggle manager loads the
 * stored mask and sends it to the client. On a death clone the stored bitmask is copied from the
 * old player's persistent data to the new one and sent again, so disabled categories outlive
 * respawning.
 */
package com.misator.heavybullet.backpack.restrictedslots;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "heavybullet")
public final class RestrictedCategoriesServerEvents {
    private RestrictedCategoriesServerEvents() {}

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;
        // Initial load from persisted storage and push to client.
        RestrictedCategoriesToggleManager.onPlayerLogin(sp);
    }

    // Keep category toggle state across death
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone e) {
        // Clones that are not caused by death leave the new player's persistent data untouched
        // here.
        if (!e.isWasDeath()) return;

        if (!(e.getEntity() instanceof ServerPlayer newPlayer)) return;
        if (e.getOriginal() instanceof ServerPlayer oldPlayer) {
            // Any throwable from copying or syncing is swallowed.
            try {
                // Must equal PERSIST_KEY in RestrictedCategoriesToggleManager, or login would read
                // a different entry than the one copied here.
                String key = "heavybullet_restricted_categories_bitmask";
                // Stays 0, meaning nothing disabled, when the old player's tag is null.
                int mask = 0;
                CompoundTag origTag = oldPlayer.getPersistentData();
                if (origTag != null) {
                    mask = origTag.m_128451_(key);
                }
                newPlayer.getPersistentData().m_128405_(key, mask);
                // Push immediately so UI is correct right after respawn
                RestrictedCategoriesToggleManager.syncTo(newPlayer);
            } catch (Throwable ignored) {}
        }
    }
}
