package com.misator.heavybullet.namelesstrinkets;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;

/**
 * Blindfold: while Blindfold is equipped in a curio slot the owner
 * receives a Blindness effect and is made invisible.
 *
 * Implementation notes:
 * - Refreshes a short-lived potion effect every tick to keep it active while equipped.
 * - Uses a short effect duration (120 ticks, 6 seconds) refreshed each tick so it doesn't linger long.
 * - Caches the item instance to avoid repeated registry lookups.
 * - Server-side only processing.
 */
@Mod.EventBusSubscriber(modid = "heavybullet", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BlindfoldBlindnessHandler {
    private BlindfoldBlindnessHandler() {}

    // cached item instance to avoid doing registry lookup each tick
    private static volatile Item BLINDFOLD_ITEM = null;

    /**
     * A null result is not cached, so while the item is missing the registry lookup repeats on
     * every player tick.
     */
    private static Item resolveBlindfold() {
        Item cached = BLINDFOLD_ITEM;
        if (cached != null) return cached;
        try {
            ResourceLocation id = new ResourceLocation("nameless_trinkets", "blindfold");
            cached = ForgeRegistries.ITEMS.containsKey(id) ? ForgeRegistries.ITEMS.getValue(id) : null;
        } catch (Throwable ignored) {
            cached = null;
        }
        BLINDFOLD_ITEM = cached;
        return cached;
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event == null || event.player == null) return;
        // Runs once per tick, in the END phase only. Handling both phases would apply the effect
        // twice per tick.
        if (event.phase != TickEvent.Phase.END) return;
        Player player = event.player;
        // server-side only
        if (player.m_9236_().f_46443_) return;

        Item blindfold = resolveBlindfold();
        if (blindfold == null) return;

        boolean has = false;
        try {
            // If Curios throws, this returns before either the effect or the invisibility is
            // applied.
            Optional<SlotResult> res = CuriosApi.getCuriosHelper().findFirstCurio(player, blindfold);
            has = res.isPresent();
        } catch (Throwable ignored) {
            // If Curios not available or some error - be conservative (no effect)
            return;
        }

        if (!has) return;

        // refresh short blindness effect so it remains for a few seconds
        // duration 120 ticks = 6 seconds, amplifier 1
        try {
            // The effect is re-applied every tick, so its remaining time stays near 120 ticks. It
            // ends at most 6 seconds after the item is taken off. An amplifier of 1 is the second
            // level of the effect.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 120, 1));
        } catch (Throwable ignored) {
        }

        // make the wearer invisible every tick while equipped
        try {
            // This runs after the effect is applied and is wrapped separately, so a failure in one
            // never skips the other.
            player.m_6842_(true);
        } catch (Throwable ignored) {
        }
    }
}
