/*
 * Registers one attack-range callback. For items in the marbledsmelees namespace with a configured
 * range, it returns an ADD modifier that turns the library's base range into that configured
 * range. Every other case, including any exception, returns zero(), an ADD of 0.
 */
package com.misator.heavybullet.marbled;

import net.bettercombat.api.AttackHand;
import net.bettercombat.api.EntityPlayer_BetterCombat;
import net.bettercombat.api.client.AttackRangeExtensions;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class BetterCombatAttackRangeHook {

    private BetterCombatAttackRangeHook() {}

    private static AttackRangeExtensions.Modifier zero() {
        // ADD с 0 оставляет range без изменений
        return new AttackRangeExtensions.Modifier(0.0, AttackRangeExtensions.Operation.ADD);
    }

    public static void register() {

        AttackRangeExtensions.register(ctx -> {
            try {
                Player rawPlayer = ctx.player();
                // Only players implementing the library's player interface can report the current
                // attack hand.
                if (!(rawPlayer instanceof EntityPlayer_BetterCombat bcPlayer)) {
                    return zero();
                }

                AttackHand hand = bcPlayer.getCurrentAttack();
                if (hand == null) return zero();

                ItemStack stack = hand.itemStack();
                if (stack == null || stack.m_41619_()) return zero();

                ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
                if (id == null) return zero();

                // Только для предметов marbledsmelees
                if (!"marbledsmelees".equals(id.m_135827_())) {
                    return zero();
                }

                // 0 here means there is no override, the melee feature is off, or the configured
                // value is not positive.
                double configured = MarbledAttributesEventHandler.getConfiguredRange(id);
                if (configured <= 0.0) return zero();

                // базовый range из BetterCombat
                double base = ctx.attackRange();
                if (base <= 0.0) return zero();

                // Base 3.0 with configured 4.5 gives ADD 1.5; configured 2.0 gives ADD -1.0, which
                // shortens reach.
                double delta = configured - base;
                if (delta == 0.0) return zero();

                return new AttackRangeExtensions.Modifier(delta, AttackRangeExtensions.Operation.ADD);
            } catch (Throwable ignored) {
                return zero();
            }
        });
    }
}
