package com.misator.heavybullet.namelesstrinkets;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;

/**
 * While carrying Blaze Nucleus in a curio slot, the owner's melee attacks
 * set the target on fire for 15 seconds.
 *
 * Implementation notes:
 * - Listens to AttackEntityEvent (fires when a player attempts to attack an entity).
 * - Uses Curios API to find the Blaze Nucleus (registry id cached).
 * - Sets the target on fire for 15 seconds on server side only.
 */
@Mod.EventBusSubscriber(modid = "heavybullet", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BlazeNucleusMeleeIgniteHandler {
    private static final int DEFAULT_FIRE_SECONDS = 15;

    // cache Blaze Nucleus item instance
    private static volatile Item BLAZE_NUCLEUS_ITEM = null;

    private BlazeNucleusMeleeIgniteHandler() {}

    /**
     * Looks the item up in the registry once and reuses it after that. A null result is never
     * cached, so while the item is missing the lookup runs again on every attack. Two threads
     * racing here only repeat the same lookup.
     */
    private static Item resolveBlazeNucleusItem() {
        Item cached = BLAZE_NUCLEUS_ITEM;
        if (cached != null) return cached;
        try {
            ResourceLocation id = new ResourceLocation("nameless_trinkets", "blaze_nucleus");
            cached = ForgeRegistries.ITEMS.containsKey(id) ? ForgeRegistries.ITEMS.getValue(id) : null;
        } catch (Throwable ignored) {
            cached = null;
        }
        BLAZE_NUCLEUS_ITEM = cached;
        return cached;
    }

    @SubscribeEvent
    public static void onMeleeAttack(AttackEntityEvent event) {
        Player attacker = event.getEntity();
        if (attacker == null) return;
        // only server-side processing
        if (attacker.m_9236_().f_46443_) return;

        Entity targetEntity = event.getTarget();
        // Only living entities can be ignited here. Attacks on other entities do nothing.
        if (!(targetEntity instanceof LivingEntity target)) return;

        Item blaze = resolveBlazeNucleusItem();
        if (blaze == null) return;

        // safely check Curios for presence of blaze nucleus
        try {
            // Any Curios failure is treated as not equipped, so the target is never ignited.
            Optional<SlotResult> res = CuriosApi.getCuriosHelper().findFirstCurio(attacker, blaze);
            if (res.isEmpty()) return; // not carrying the nucleus
        } catch (Throwable ignored) {
            return;
        }

        // set the target on fire for the default seconds
        try {
            // A failure here is swallowed so that the attack itself still goes ahead.
            target.m_20254_(DEFAULT_FIRE_SECONDS);
        } catch (Throwable ignored) {
        }
    }
}
