package com.misator.heavybullet.namelesstrinkets;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;

/**
 * Server-side handler for Ethereal Wings.
 *
 * When a player has the Ethereal Wings equipped in a curio slot and is flying,
 * they take generic damage once per second.
 * Damage equals a percent of player's max health (PERCENT_OF_MAX).
 */
@Mod.EventBusSubscriber(modid = "heavybullet", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EtherealWingsFlightPenaltyHandler {
    private EtherealWingsFlightPenaltyHandler() {}

    // cache the item reference to avoid repeated registry lookups
    private static volatile Item ETHEREAL_WINGS_ITEM = null;

    // track ticks per player to emit damage once per second
    private static final Map<UUID, Integer> TICK_COUNTERS = new ConcurrentHashMap<>();

    // percent of max health to apply as damage per second (5% of max health)
    private static final float PERCENT_OF_MAX = 0.05F;

    /**
     * A null result is not cached, so while the item is missing the lookup repeats on every player
     * tick.
     */
    private static Item resolveEtherealWings() {
        Item cached = ETHEREAL_WINGS_ITEM;
        if (cached != null) return cached;
        try {
            ResourceLocation id = new ResourceLocation("nameless_trinkets", "ethereal_wings");
            cached = ForgeRegistries.ITEMS.containsKey(id) ? ForgeRegistries.ITEMS.getValue(id) : null;
        } catch (Throwable ignored) {
            cached = null;
        }
        ETHEREAL_WINGS_ITEM = cached;
        return cached;
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event == null || event.player == null) return;
        // Counts only the START phase, so each server tick adds exactly one to the counter.
        if (event.phase != TickEvent.Phase.START) return;

        Player player = event.player;
        // only server-side logic
        if (player.m_9236_().f_46443_) return;

        Item ethereal = resolveEtherealWings();
        if (ethereal == null) return;

        boolean has = false;
        try {
            Optional<SlotResult> res = CuriosApi.getCuriosHelper().findFirstCurio(player, ethereal);
            has = res.isPresent();
        } catch (Throwable ignored) {
            return;
        }

        UUID uuid = player.m_20148_();
        // The counter is cleared only when the item is absent. Landing keeps the count, so flying
        // resumes from where it stopped.
        if (!has) {
            // reset counter if item not present
            if (uuid != null) TICK_COUNTERS.remove(uuid);
            return;
        }

        // check if player is currently flying
        boolean isFlying;
        try {
            isFlying = player.m_150110_().f_35935_;
        } catch (Throwable ignored) {
            return;
        }

        if (!isFlying) return;

        if (uuid == null) return;

        // Damage lands on every 20th tick spent flying, and the counter then goes back to 0. At 20
        // ticks per second this is once per second of flight.
        int ticks = TICK_COUNTERS.getOrDefault(uuid, 0) + 1;
        if (ticks < 20) {
            TICK_COUNTERS.put(uuid, ticks);
            return;
        } else {
            // reset counter and apply damage (once per second)
            TICK_COUNTERS.put(uuid, 0);
        }

        // apply generic damage
        try {
            float max = player.m_21233_();
            // Guards against a zero or negative max health, so the damage amount is never zero or
            // negative.
            if (max <= 0.0F) return;

            // Example: a max health of 20 gives 20 * 0.05 = 1.0 damage per second of flight.
            float damage = max * PERCENT_OF_MAX;
            if (damage <= 0.0F) return;

            player.m_6469_(player.m_269291_().m_269264_(), damage);
        } catch (Throwable ignored) {
            // Be defensive - if anything goes wrong, we do not crash server
        }
    }
}
