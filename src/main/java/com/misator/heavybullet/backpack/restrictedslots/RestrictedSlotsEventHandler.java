/*
 * Applies the restricted-slot rules to each server player at the END phase of every player tick.
 * Each mapped selector whose categories the player has not disabled first has its disallowed item
 * evicted. Only after all evictions does a second pass top those slots up from ordinary slots.
 */
package com.misator.heavybullet.backpack.restrictedslots;

import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "heavybullet", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class RestrictedSlotsEventHandler {
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent e) {
        if (!(e.player instanceof ServerPlayer sp)) return;
        if (e.phase != TickEvent.Phase.END) return;
        if (!(sp.m_9236_() instanceof ServerLevel level)) return;

        Map<String, Set<String>> mappings = RestrictedSlotsManager.getMappings(level);
        if (mappings.isEmpty()) return;

        // 1) Evict non-allowed items, skipping slots with a disabled category
        for (String selector : mappings.keySet()) {
            if (RestrictedCategoriesToggleManager.slotHasDisabledCategory(sp, level, selector)) continue;
            RestrictedSlotsManager.enforceForSelector(sp, selector);
        }

        // 2) Then top-up stacks from other non-special slots
        for (String selector : mappings.keySet()) {
            if (RestrictedCategoriesToggleManager.slotHasDisabledCategory(sp, level, selector)) continue;
            RestrictedSlotsManager.topUpForSelector(sp, selector);
        }
    }
}
