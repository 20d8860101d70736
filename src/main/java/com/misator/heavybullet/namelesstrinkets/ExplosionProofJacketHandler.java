/*
 * Scales down explosion damage taken by players who wear the jacket in a Curios slot. The
 * LivingHurtEvent handler lets through only players whose level does not have its f_46443_ flag
 * set. It then gets the jacket item through a cached registry lookup and checks Curios for it.
 * Only then does it multiply the event amount, and only for sources carrying the explosion damage
 * type tag.
 */
package com.misator.heavybullet.namelesstrinkets;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;

/**
 * Explosion Proof Jacket: while equipped via Curios reduces explosion damage to players.
 * Uses the explosion damage type tag and multiplies the incoming damage by about 0.4.
 */
@Mod.EventBusSubscriber(modid = "heavybullet", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ExplosionProofJacketHandler {
    private ExplosionProofJacketHandler() {}

    /**
     * Holds the looked-up jacket item and is volatile so every thread sees the stored value; null
     * means not yet found.
     */
    private static volatile Item JACKET = null;

    /**
     * Only a non-null result ends later lookups, so if the item is not registered the registry is
     * queried again on every call.
     */
    private static Item resolveJacket() {
        Item i = JACKET;
        if (i != null) return i;
        try {
            ResourceLocation id = new ResourceLocation("nameless_trinkets", "explosion_proof_jacket");
            i = ForgeRegistries.ITEMS.containsKey(id) ? ForgeRegistries.ITEMS.getValue(id) : null;
        } catch (Throwable ignored) { i = null; }
        JACKET = i;
        return i;
    }

    @SubscribeEvent
    public static void onExplosionDamage(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof Player)) return;
        Player player = (Player) event.getEntity();
        if (player.m_9236_().f_46443_) return;
        Item jacket = resolveJacket();
        if (jacket == null) return;

        // If Curios throws, the handler treats the jacket as absent and the damage is left as it
        // was.
        try {
            Optional<SlotResult> res = CuriosApi.getCuriosHelper().findFirstCurio(player, jacket);
            if (res.isEmpty()) return; // not equipped
        } catch (Throwable ignored) { return; }

        // only explosion damage is reduced
        if (!event.getSource().m_269533_(DamageTypeTags.f_268415_)) return;

        float original = event.getAmount();
        // Example: an explosion dealing 10.0 damage is set to about 4.0 here.
        float target = original * 0.39999998F; // about 40% of the incoming damage
        event.setAmount(target);
    }
}
