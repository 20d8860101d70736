/*
 * Cancels a server player's item pickup when none of the 36 main slots could take even one of the
 * items. A slot qualifies if it holds a matching stack below its max or is empty; a slot still
 * active as special for this player also needs the item to pass its patterns. On cancel, the item
 * entity gets m_32010_(20) and the player gets a fixed chat message.
 */
package com.misator.heavybullet.backpack.restrictedslots;

import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Zapreschaet podbor predmetov, dlya kotorykh net mesta ni v obychnykh slotakh,
 * ni v aktivnykh spetsialnykh slotakh, dopuskayuschikh etot item.
 */
@Mod.EventBusSubscriber(modid = "heavybullet", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class RestrictedSlotsPickupGuard {

    @SubscribeEvent
    public static void onPickup(EntityItemPickupEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        if (!(sp.m_9236_() instanceof ServerLevel level)) return;

        ItemStack incoming = event.getItem().m_32055_();
        if (incoming == null || incoming.m_41619_()) return;

        if (wouldPickupViolateRestrictions(sp, level, incoming)) {
            event.setCanceled(true);
            try {
                event.getItem().m_32010_(20); // ~1 sek
            } catch (Throwable ignored) {}
            sp.m_5661_(Component.m_237113_("\u041f\u043e\u0434\u0431\u043e\u0440 \u043e\u0442\u043c\u0435\u043d\u0451\u043d: \u043f\u0440\u0435\u0434\u043c\u0435\u0442 \u043d\u0435 \u043f\u043e\u0434\u0445\u043e\u0434\u0438\u0442 \u0434\u043b\u044f \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u044b\u0445 \u0441\u043f\u0435\u0446\u0438\u0430\u043b\u044c\u043d\u044b\u0445 \u0441\u043b\u043e\u0442\u043e\u0432."), true);
        }
    }

    /**
     * Returns false at the first qualifying slot, so it checks for room for at least one item, not
     * for the whole incoming stack.
     */
    private static boolean wouldPickupViolateRestrictions(ServerPlayer sp, ServerLevel level, ItemStack incoming) {
        Inventory inv = sp.m_150109_();
        // Initsializatsiya merged map
        RestrictedSlotsManager.getMappings(level);

        // Aktivnye indeksy special slots (bez otklyuchennykh kategoriy)
        Set<Integer> activeSpecial = RestrictedSlotsManager.getActiveSpecialMainIndices(level, sp);

        // 1) Est li mesto v sovpadayuschikh stackakh?
        for (int i = 0; i < 36; i++) {
            // Special slots of disabled categories are missing from activeSpecial and are treated
            // like ordinary ones. Example: 10 arrows arriving while an ordinary slot holds 63 of
            // 64 are allowed.
            ItemStack dst = inv.m_8020_(i);
            if (!dst.m_41619_() && ItemStack.m_150942_(dst, incoming)) {
                int max = Math.max(1, dst.m_41741_());
                if (dst.m_41613_() < max) {
                    // Merge v obychnoye mesto — razresheno
                    // Esli eto aktivnyy spetsialnyy slot, sovpadenie deystvitelno tolko esli item proshel restriktsiyu
                    if (!activeSpecial.contains(i)) {
                        return false;
                    } else {
                        String sel = "main:" + i;
                        if (RestrictedSlotsManager.isAllowedForSelector(level, sel, incoming)) {
                            return false;
                        }
                    }
                }
            }
        }

        // 2) Est li svobodnoye mesto?
        for (int i = 0; i < 36; i++) {
            // Reached only when no matching stack had room: an empty ordinary slot, or an empty
            // active special slot whose patterns accept the item, still allows the pickup.
            ItemStack dst = inv.m_8020_(i);
            if (dst.m_41619_()) {
                if (!activeSpecial.contains(i)) {
                    return false;
                } else {
                    String sel = "main:" + i;
                    if (RestrictedSlotsManager.isAllowedForSelector(level, sel, incoming)) {
                        return false;
                    }
                }
            }
        }

        // 3) Podkhodyaschego mesta net — otmenyaem podbor
        return true;
    }
}
