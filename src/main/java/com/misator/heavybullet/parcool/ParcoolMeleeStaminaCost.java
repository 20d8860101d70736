package com.misator.heavybullet.parcool;

import com.google.common.collect.Multimap;
import com.misator.heavybullet.config.ModConfigHandler;

import java.util.Collection;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;

/**
 * Computes a stamina cost for a melee weapon attack based on the weapon's base attack damage and
 * the estimated attack cooldown (derived from generic.attack_speed). All values are configurable.
 *
 * cost = base + damageMultiplier * damage + cooldownTicksMultiplier * estimatedCooldownTicks
 */
public final class ParcoolMeleeStaminaCost {
  /**
   * Static helper only; not instantiable.
   */
  private ParcoolMeleeStaminaCost() {}

  /**
   * Returns the stamina cost for the given weapon stack.
   * Returns 0 for a missing or empty stack; never negative.
   */
  public static int computeForWeapon(ItemStack stack) {
    if (stack == null || stack.m_41619_()) return 0;

    // Read config safely
    int base = 10;
    // Multipliers default to 0, so if reading config throws, every weapon costs the flat base of
    // 10. Values read before the throw are kept.
    double mulDamage = 0.0;
    double mulCooldown = 0.0;
    try {
      base = ModConfigHandler.COMMON.parcoolMeleeStaminaBaseCost.get();
      mulDamage = ModConfigHandler.COMMON.parcoolMeleeStaminaDamageMultiplier.get();
      mulCooldown = ModConfigHandler.COMMON.parcoolMeleeStaminaCooldownTicksMultiplier.get();
    } catch (Throwable ignored) {
      // If config not yet loaded (e.g., early), fall back to current defaults
    }

    // Vanilla generic defaults: player base attack speed is 4.0 attacks/sec
    final double PLAYER_BASE_ATTACK_SPEED = 4.0;

    // Only ADDITION modifiers in the main-hand slot are summed. Example: a -2.4 speed modifier
    // gives speed 4.0 - 2.4 = 1.6.
    double damage = getAttributeAddition(stack, EquipmentSlot.MAINHAND, Attributes.f_22281_);
    double itemAttackSpeedMod = getAttributeAddition(stack, EquipmentSlot.MAINHAND, Attributes.f_22283_);

    // Estimated attack speed with the item's modifier applied
    double speed = PLAYER_BASE_ATTACK_SPEED + itemAttackSpeedMod;
    double cooldownTicks = estimateCooldownTicks(speed);

    // Example: base 10, mulDamage 0.5, damage 7, mulCooldown 0.2, 8.33 ticks gives 10 + 3.5 + 1.67
    // = 15.17.
    double cost = base + (mulDamage * damage) + (mulCooldown * cooldownTicks);
    // Rounded up, so 15.17 becomes 16. The result is then clamped so it is never below 0.
    int out = (int) Math.ceil(cost);
    return Math.max(out, 0);
  }

  /**
   * ticks = 20 / attackSpeed. Example: speed 1.6 gives 20 / 1.6 = 12.5 ticks. A speed within
   * 1e-4 of 0, or below 0, returns 20.
   */
  private static double estimateCooldownTicks(double attackSpeed) {
    // Avoid division by zero
    // Prevent negative/NaN
    double denom = attackSpeed;
    if (Math.abs(denom) < 1e-4) {
      // Near-zero denominator: use a fixed 20 ticks
      return 20.0;
    }
    double ticks = (1.0 / denom) * 20.0;
    if (!Double.isFinite(ticks) || ticks <= 0.0) return 20.0;
    return ticks;
  }

  private static double getAttributeAddition(ItemStack stack, EquipmentSlot slot, net.minecraft.world.entity.ai.attributes.Attribute attribute) {
    Multimap<Attribute, AttributeModifier> mods = stack.m_41638_(slot);
    Collection<AttributeModifier> col = mods.get(attribute);
    // No modifiers for this attribute counts as 0.
    if (col == null || col.isEmpty()) return 0.0;
    double sum = 0.0;
    for (AttributeModifier m : col) {
      // Null entries are skipped. Non-ADDITION operations are ignored.
      if (m == null) continue;
      if (m.m_22217_() == AttributeModifier.Operation.ADDITION) {
        sum += m.m_22218_();
      }
    }
    return sum;
  }
}
