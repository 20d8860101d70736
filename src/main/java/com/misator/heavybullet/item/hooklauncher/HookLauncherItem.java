/*
 * Represents a hook launcher that keeps its energy as an int in the stack's tag under ENERGY_KEY,
 * offers that energy through a Forge energy capability, and computes its working stats from config
 * values changed by installed augments. Each config getter catches any Throwable and falls back to
 * a fixed default. The effective-stat methods multiply a base value by a BaseMod factor and by
 * upgrade levels. BaseMod comes from the "Properties" tag that updateAugmentState rebuilds, or
 * else from a scan of the augment data. Upgrade levels come from findUpgradeLevel. The energy bar,
 * tooltip and capability all measure stored energy against the effective capacity, so changing
 * augments changes the capacity, and updateAugmentState then cuts stored energy down to fit.
 */
package com.misator.heavybullet.item.hooklauncher;

import cofh.core.common.item.IAugmentableItem;
import cofh.core.util.helpers.AugmentDataHelper;
import cofh.core.util.helpers.AugmentableHelper;

import com.misator.heavybullet.config.ModConfigHandler;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

import top.theillusivec4.curios.api.type.capability.ICurioItem;

public class HookLauncherItem extends Item implements ICurioItem, IAugmentableItem {

    /**
     * Tag key for the current energy; getEnergyStored reads it, while setEnergy and
     * updateAugmentState write it.
     */
    private static final String ENERGY_KEY = "Energy";

    public HookLauncherItem(Properties props) {
        super(props.m_41487_(1));
    }

    // -------- Config reads (safe) --------

    public static int cfgMaxEnergy() {
        // Negative config values are raised to 0, and any Throwable from the read gives 0; the
        // other int getters follow the same pattern.
        try {
            return Math.max(0, ModConfigHandler.COMMON.hookLauncherMaxEnergy.get());
        } catch (Throwable ignored) {
            return 0;
        }
    }

    public static int cfgEnergyOnLaunch() {
        try {
            return Math.max(0, ModConfigHandler.COMMON.hookLauncherEnergyOnLaunch.get());
        } catch (Throwable ignored) {
            return 0;
        }
    }

    public static int cfgEnergyPerTickUse() {
        try {
            return Math.max(0, ModConfigHandler.COMMON.hookLauncherEnergyPerTickUse.get());
        } catch (Throwable ignored) {
            return 0;
        }
    }

    public static int cfgStaminaPullPerTickUse() {
        try {
            return Math.max(0, ModConfigHandler.COMMON.hookLauncherStaminaPullPerTickUse.get());
        } catch (Throwable ignored) {
            return 0;
        }
    }

    public static int cfgStaminaHoldPerTickUse() {
        try {
            return Math.max(0, ModConfigHandler.COMMON.hookLauncherStaminaHoldPerTickUse.get());
        } catch (Throwable ignored) {
            return 0;
        }
    }

    public static double cfgMaxRange() {
        try {
            // Unlike the int getters this value is not floored here; the effective-stat methods
            // clamp negative results to 0 later, and 48.0 is used only when the read throws.
            return ModConfigHandler.COMMON.hookLauncherMaxRange.get();
        } catch (Throwable ignored) {
            return 48.0;
        }
    }

    public static double cfgForwardSpeed() {
        try {
            return ModConfigHandler.COMMON.hookLauncherForwardSpeed.get();
        } catch (Throwable ignored) {
            return 2.0;
        }
    }

    public static double cfgRetractSpeed() {
        try {
            return ModConfigHandler.COMMON.hookLauncherRetractSpeed.get();
        } catch (Throwable ignored) {
            return 1.2;
        }
    }

    public static double cfgPullSpeed() {
        try {
            return ModConfigHandler.COMMON.hookLauncherPullSpeed.get();
        } catch (Throwable ignored) {
            return 1.111111111;
        }
    }

    public static double cfgHoldDistance() {
        try {
            return ModConfigHandler.COMMON.hookLauncherHoldDistance.get();
        } catch (Throwable ignored) {
            return 1.75;
        }
    }

    public static double cfgCooldownSeconds() {
        try {
            return ModConfigHandler.COMMON.hookLauncherCooldownSeconds.get();
        } catch (Throwable ignored) {
            // A fallback of 0 seconds gives 0 cooldown ticks whatever the augments are.
            return 0.0;
        }
    }

    // Multipliers (defaults 0)
    public static double cfgAugmentPullSpeedMultiplierPerLevel() {
        // A per-level multiplier of 0 makes augmentMultiplier return 1.0 at any BaseMod, so this
        // fallback turns the scaling off.
        try {
            return ModConfigHandler.COMMON.hookLauncherAugmentPullSpeedMultiplierPerLevel.get();
        } catch (Throwable ignored) {
            return 0.0;
        }
    }

    public static double cfgAugmentMaxRangeMultiplierPerLevel() {
        try {
            return ModConfigHandler.COMMON.hookLauncherAugmentMaxRangeMultiplierPerLevel.get();
        } catch (Throwable ignored) {
            return 0.0;
        }
    }

    // Extra ones (scaled by BaseMod level>1 as “+/−” multiplier per level)
    public static double cfgAugmentForwardSpeedMultiplierPerLevel() {
        try {
            return ModConfigHandler.COMMON.hookLauncherAugmentForwardSpeedMultiplierPerLevel.get();
        } catch (Throwable ignored) {
            return 0.0;
        }
    }

    public static double cfgAugmentRetractSpeedMultiplierPerLevel() {
        try {
            return ModConfigHandler.COMMON.hookLauncherAugmentRetractSpeedMultiplierPerLevel.get();
        } catch (Throwable ignored) {
            return 0.0;
        }
    }

    public static double cfgAugmentMaxEnergyMultiplierPerLevel() {
        try {
            return ModConfigHandler.COMMON.hookLauncherAugmentMaxEnergyMultiplierPerLevel.get();
        } catch (Throwable ignored) {
            return 0.0;
        }
    }

    public static double cfgAugmentCooldownMultiplierPerLevel() {
        try {
            return ModConfigHandler.COMMON.hookLauncherAugmentCooldownMultiplierPerLevel.get();
        } catch (Throwable ignored) {
            return 0.0;
        }
    }

    // MaxLength upgrade applies two stat multipliers per level
    public static double cfgMaxLengthUpgradeMaxRangeMultiplierPerLevel() {
        try {
            return ModConfigHandler.COMMON.hookLauncherMaxLengthUpgradeMaxRangeMultiplierPerLevel.get();
        } catch (Throwable ignored) {
            return 0.0;
        }
    }

    public static double cfgMaxLengthUpgradeForwardSpeedMultiplierPerLevel() {
        try {
            return ModConfigHandler.COMMON.hookLauncherMaxLengthUpgradeForwardSpeedMultiplierPerLevel.get();
        } catch (Throwable ignored) {
            return 0.0;
        }
    }

    // HandlesErgonomics upgrade reduces stamina/energy costs
    // Values are subtracted from the base per-tick costs when the upgrade is present (capped so costs never go below 0).
    // Scaled by upgrade level.
    public static int cfgHandlesErgonomicsEnergyPerTickUseReductionPerLevel() {
        // Reductions are floored at 0, so a negative config value can never raise a per-tick cost.
        try {
            return Math.max(0, ModConfigHandler.COMMON.hookLauncherHandlesErgonomicsEnergyPerTickUseReductionPerLevel.get());
        } catch (Throwable ignored) {
            return 0;
        }
    }

    public static int cfgHandlesErgonomicsStaminaPullPerTickUseReductionPerLevel() {
        try {
            return Math.max(0, ModConfigHandler.COMMON.hookLauncherHandlesErgonomicsStaminaPullPerTickUseReductionPerLevel.get());
        } catch (Throwable ignored) {
            return 0;
        }
    }

    public static int cfgHandlesErgonomicsStaminaHoldPerTickUseReductionPerLevel() {
        try {
            return Math.max(0, ModConfigHandler.COMMON.hookLauncherHandlesErgonomicsStaminaHoldPerTickUseReductionPerLevel.get());
        } catch (Throwable ignored) {
            return 0;
        }
    }

    // -------- Upgrades --------

    public static boolean hasEnderUpgrade(ItemStack stack) {
        // True as soon as any installed augment carries the ENDER id, because findUpgradeLevel
        // returns 1 for that id.
        return findUpgradeLevel(stack, HookLauncherUpgradeAugmentItem.UpgradeId.ENDER) > 0;
    }

    public static int getMaxLengthUpgradeLevel(ItemStack stack) {
        return Mth.m_14045_(findUpgradeLevel(stack, HookLauncherUpgradeAugmentItem.UpgradeId.MAX_LENGTH), 0, 3);
    }

    public static int getHandlesErgonomicsUpgradeLevel(ItemStack stack) {
        return Mth.m_14045_(findUpgradeLevel(stack, HookLauncherUpgradeAugmentItem.UpgradeId.HANDLES_ERGONOMICS), 0, 3);
    }

    /**
     * Scans all installed augment instances and returns the highest level for the requested upgrade id.
     * The Ender upgrade has no levels and reports 1 as soon as it is found.
     */
    private static int findUpgradeLevel(ItemStack stack, HookLauncherUpgradeAugmentItem.UpgradeId id) {
        // A null or empty stack counts as having no upgrades.
        if (stack == null || stack.m_41619_()) return 0;

        List<?> augments;
        try {
            // Any exception from the augment helper is treated the same as having no augments.
            augments = AugmentableHelper.getAugments(stack);
        } catch (Throwable ignored) {
            return 0;
        }
        if (augments == null || augments.isEmpty()) return 0;

        int best = 0;

        for (Object o : augments) {
            // The list is untyped, so entries that are not ItemStacks are skipped.
            if (!(o instanceof ItemStack aug)) continue;
            if (aug.m_41619_()) continue;

            CompoundTag data = AugmentDataHelper.getAugmentData(aug);
            if (data == null) continue;

            // Only augments whose data carries an HB_HL_UPG string equal to the enum constant's
            // name count, so BaseMod-only augments without that key are passed over.
            String upg = data.m_128461_(HookLauncherUpgradeAugmentItem.HB_HL_UPG);
            if (upg == null || upg.isEmpty()) continue;

            if (!id.name().equals(upg)) continue;

            // The level is read from the HB_HL_LVL entry, which getAugmentData writes as a float,
            // and rounded; for example 2.0f gives 2.
            int lvl = Math.round(data.m_128457_(HookLauncherUpgradeAugmentItem.HB_HL_LVL));
            // ENDER returns 1 on its first match, even if the stored level is 0.
            if (id == HookLauncherUpgradeAugmentItem.UpgradeId.ENDER) return 1;

            // Levels of matching augments do not add up; the highest wins, so augments at levels 1
            // and 2 give 2.
            if (lvl > best) best = lvl;
        }

        return best;
    }

    // -------- Effective stats (apply augment levels) --------

    public static double getEffectiveMaxRange(ItemStack stack) {
        // Example: a base of 48 with BaseMod 1.5 and 0.2 per level gives a factor of 1.1, which
        // makes 52.8; MaxLength level 2 at 0.25 per level then multiplies by 1.5, giving 79.2.
        double v = cfgMaxRange();

        // BaseMod scaling
        double mul = augmentMultiplier(effectiveBaseModLevel(stack), cfgAugmentMaxRangeMultiplierPerLevel());
        v *= mul;

        // MaxLength upgrade scaling
        int maxLen = getMaxLengthUpgradeLevel(stack);
        v *= upgradeMultiplierFromLevel(maxLen, cfgMaxLengthUpgradeMaxRangeMultiplierPerLevel());

        return clampNonNegative(v);
    }

    public static double getEffectiveForwardSpeed(ItemStack stack) {
        double v = cfgForwardSpeed();

        // BaseMod scaling
        double mul = augmentMultiplier(effectiveBaseModLevel(stack), cfgAugmentForwardSpeedMultiplierPerLevel());
        v *= mul;

        // MaxLength upgrade scaling
        int maxLen = getMaxLengthUpgradeLevel(stack);
        // This uses the same MaxLength level as the range calculation but has its own per-level
        // multiplier, so one upgrade can change range and forward speed together.
        v *= upgradeMultiplierFromLevel(maxLen, cfgMaxLengthUpgradeForwardSpeedMultiplierPerLevel());

        return clampNonNegative(v);
    }

    public static double getEffectiveRetractSpeed(ItemStack stack) {
        double v = cfgRetractSpeed();
        // Retract speed and pull speed scale with BaseMod only; upgrades do not affect them.
        v *= augmentMultiplier(effectiveBaseModLevel(stack), cfgAugmentRetractSpeedMultiplierPerLevel());
        return clampNonNegative(v);
    }

    public static double getEffectivePullSpeed(ItemStack stack) {
        double v = cfgPullSpeed();
        v *= augmentMultiplier(effectiveBaseModLevel(stack), cfgAugmentPullSpeedMultiplierPerLevel());
        return clampNonNegative(v);
    }

    public static double getEffectiveHoldDistance(ItemStack stack) {
        // Not modified by augments right now, but keep it safe.
        return clampNonNegative(cfgHoldDistance());
    }

    public static int getEffectiveMaxEnergyStored(ItemStack stack) {
        double mul = augmentMultiplier(effectiveBaseModLevel(stack), cfgAugmentMaxEnergyMultiplierPerLevel());
        // The value is computed in double and rounded to long, then limited to the int range so a
        // large multiplier cannot overflow. Example: 100000 with BaseMod 2.0 at 0.5 per level
        // gives 150000.
        long v = Math.round((double) cfgMaxEnergy() * mul);
        if (v < 0) v = 0;
        if (v > Integer.MAX_VALUE) v = Integer.MAX_VALUE;
        return (int) v;
    }

    public static int getEffectiveCooldownTicks(ItemStack stack) {
        double seconds = clampNonNegative(cfgCooldownSeconds());
        // Seconds are divided by the BaseMod factor and converted at 20 ticks per second. Example:
        // 2.0 s with BaseMod 2 at 1.0 per level gives a divisor of 2, so 1.0 s, which is 20 ticks.
        seconds *= cooldownReductionMultiplier(effectiveBaseModLevel(stack), cfgAugmentCooldownMultiplierPerLevel());
        int ticks = (int) Math.round(seconds * 20.0);
        return Math.max(0, ticks);
    }

    public static int getEffectiveEnergyPerTickUse(ItemStack stack) {
        int base = cfgEnergyPerTickUse();
        int lvl = getHandlesErgonomicsUpgradeLevel(stack);
        // Example: a base of 10 with level 2 at 3 per level gives 10 - 6 = 4; a reduction larger
        // than the base gives 0.
        int red = lvl * cfgHandlesErgonomicsEnergyPerTickUseReductionPerLevel();
        // This reduction applies only to per-tick costs; hasEnoughEnergyToLaunch uses the raw
        // launch cost.
        return Math.max(0, base - red);
    }

    public static int getEffectiveStaminaPullPerTickUse(ItemStack stack) {
        int base = cfgStaminaPullPerTickUse();
        int lvl = getHandlesErgonomicsUpgradeLevel(stack);
        int red = lvl * cfgHandlesErgonomicsStaminaPullPerTickUseReductionPerLevel();
        return Math.max(0, base - red);
    }

    public static int getEffectiveStaminaHoldPerTickUse(ItemStack stack) {
        int base = cfgStaminaHoldPerTickUse();
        int lvl = getHandlesErgonomicsUpgradeLevel(stack);
        int red = lvl * cfgHandlesErgonomicsStaminaHoldPerTickUseReductionPerLevel();
        return Math.max(0, base - red);
    }

    private static double augmentMultiplier(float baseModLevel, double perLevelMultiplier) {
        // A BaseMod of 1.0 is neutral, and only the part above 1 is scaled; effectiveBaseModLevel
        // never returns less than 1, so aboveBase is never negative here.
        double aboveBase = baseModLevel - 1.0;
        double mul = 1.0 + aboveBase * perLevelMultiplier;
        // A negative per-level value can push the factor to 0 but not below it; for example
        // BaseMod 3 at -0.5 per level gives 1 + 2 * (-0.5) = 0.
        if (mul < 0.0) mul = 0.0;
        return mul;
    }

    /**
     * Generic multiplier: base mult = 1.0, each level adds/subtracts perLevelMultiplier.
     * Example with 0.25 per level:
     * lvl 0 => 1.0
     * lvl 1 => 1.25
     * lvl 2 => 1.50
     */
    private static double upgradeMultiplierFromLevel(int level, double perLevelMultiplier) {
        // Level 0 or below is neutral whatever the per-level value; a negative per-level value
        // bottoms out at 0, for example level 3 at -0.4 gives -0.2, which becomes 0.
        if (level <= 0) return 1.0;
        double mul = 1.0 + level * perLevelMultiplier;
        if (mul < 0.0) mul = 0.0;
        return mul;
    }

    private static double cooldownReductionMultiplier(float baseModLevel, double perLevelMultiplier) {
        double aboveBase = baseModLevel - 1.0;
        // The reciprocal makes a positive per-level value shorten the cooldown rather than
        // lengthen it.
        double denom = 1.0 + aboveBase * perLevelMultiplier;
        // A divisor at or below zero is raised to 1e-9 so the division stays finite, which gives a
        // multiplier of 1e9.
        if (denom <= 1e-9) denom = 1e-9;
        double mul = 1.0 / denom;
        if (mul < 0.0) mul = 0.0;
        return mul;
    }

    private static double clampNonNegative(double v) {
        return (v < 0.0) ? 0.0 : v;
    }

    // -------- Energy capability --------

    @Override
    public ICapabilityProvider initCapabilities(ItemStack stack, @Nullable CompoundTag nbt) {
        // Each stack gets its own provider; energy lives in the stack's tag rather than in the
        // provider, and the nbt argument is not used.
        return new EnergyCapProvider(stack);
    }

    public static int getEnergyStored(ItemStack stack) {
        // A null or empty stack, a missing tag or any exception gives 0, and a negative stored
        // value also reads as 0.
        if (stack == null || stack.m_41619_()) return 0;
        try {
            CompoundTag t = stack.m_41783_();
            if (t == null) return 0;
            return Math.max(0, t.m_128451_(ENERGY_KEY));
        } catch (Throwable ignored) {
            return 0;
        }
    }

    public static int getMaxEnergyStored(ItemStack stack) {
        // An empty stack has no augments to read, so it reports the unscaled config capacity.
        if (stack == null || stack.m_41619_()) return cfgMaxEnergy();
        return getEffectiveMaxEnergyStored(stack);
    }

    public static boolean hasEnoughEnergyToLaunch(ItemStack stack) {
        int stored = getEnergyStored(stack);
        int cost = cfgEnergyOnLaunch();
        // With a launch cost of 0 this is always true.
        return stored >= cost;
    }

    // -------- IAugmentableItem --------

    @Override
    public int getAugmentSlots(ItemStack augmentable) {
        return 2;
    }

    @Override
    public boolean validAugment(ItemStack augmentable, ItemStack augment, List<ItemStack> augments) {
        String type = AugmentDataHelper.getAugmentType(augment);
        // An augment whose type is empty is accepted, as is the "Upgrade" type that
        // HookLauncherUpgradeAugmentItem.getAugmentData writes; every other type is refused.
        if (type.isEmpty()) return true;
        return "Upgrade".equals(type);
    }

    @Override
    public void updateAugmentState(ItemStack augmentable, List<ItemStack> augments) {
        // Properties is reset first so that removed augments stop contributing; each remaining
        // augment's BaseMod is then merged in through the helper.
        augmentable.m_41784_().m_128365_("Properties", new CompoundTag());

        if (augments == null || augments.isEmpty()) return;

        for (Object o : augments) {
            if (!(o instanceof ItemStack aug)) continue;
            if (aug.m_41619_()) continue;

            CompoundTag data = AugmentDataHelper.getAugmentData(aug);
            if (data == null) continue;

            // Properties is read back from the stack on each pass, so each merge writes into the
            // tag stored on the stack.
            CompoundTag props = augmentable.m_41737_("Properties");
            if (props == null) continue;

            AugmentableHelper.setAttributeFromAugmentMax(props, data, "BaseMod");
        }

        // Capacity can shrink once augments change; for example removing a BaseMod augment can
        // drop it from 150000 to 100000, so stored energy above the new maximum is cut down to it.
        int max = getMaxEnergyStored(augmentable);
        int cur = getEnergyStored(augmentable);
        if (cur > max) {
            CompoundTag t = augmentable.m_41784_();
            t.m_128405_(ENERGY_KEY, max);
            augmentable.m_41751_(t);
        }
    }

    /**
     * Uses the cached BaseMod property; if it is not above 1, falls back to scanning the augment NBT directly.
     */
    public static float effectiveBaseModLevel(ItemStack stack) {
        // The result is never below 1.0, because a cached or scanned value must exceed 1.000001 to
        // count; anything else falls through to the neutral 1.0.
        if (stack == null || stack.m_41619_()) return 1.0f;

        float cached = 1.0f;
        try {
            cached = AugmentableHelper.getPropertyWithDefault(stack, "BaseMod", 1.0f);
        } catch (Throwable ignored) {}

        if (cached > 1.000001f) return cached;

        float computed = computeBaseModFromAugmentsNBT(stack);
        if (computed > 1.000001f) return computed;

        return 1.0f;
    }

    private static float computeBaseModFromAugmentsNBT(ItemStack stack) {
        // Starting from 1.0 means a mod at or below 1 never wins, and across several augments the
        // highest BaseMod is kept.
        float best = 1.0f;

        try {
            List<ItemStack> augments = AugmentableHelper.readAugmentsFromItem(stack);
            if (augments == null || augments.isEmpty()) return 1.0f;

            for (Object o : augments) {
                if (!(o instanceof ItemStack aug)) continue;
                if (aug.m_41619_()) continue;

                CompoundTag data = AugmentDataHelper.getAugmentData(aug);
                if (data == null) continue;

                float mod = AugmentableHelper.getAttributeMod(data, "BaseMod");
                if (mod > best) best = mod;
            }
            return best;
        } catch (Throwable ignored) {
            return 1.0f;
        }
    }

    /** Alias for effectiveBaseModLevel. */
    public static float baseModLevel(ItemStack stack) {
        return effectiveBaseModLevel(stack);
    }

    // -------- Durability bar (Energy) --------

    @Override
    public boolean m_142522_(ItemStack stack) {
        // Always true, whatever energy is stored.
        return true;
    }

    @Override
    public int m_142158_(ItemStack stack) {
        int stored = getEnergyStored(stack);
        // The capacity is floored at 1 to avoid dividing by zero; stored/max is scaled to 0..13,
        // so 75000 of 150000 gives 6.5, which rounds to 7.
        int max = Math.max(1, getMaxEnergyStored(stack));
        return Math.round(13.0f * ((float) stored / (float) max));
    }

    @Override
    public int m_142159_(ItemStack stack) {
        float frac = (float) getEnergyStored(stack) / (float) Math.max(1, getMaxEnergyStored(stack));
        frac = Mth.m_14036_(frac, 0.0f, 1.0f);
        // The clamped fraction becomes a hue running from 0 when empty to 1/3 when full, with
        // saturation and brightness fixed at 1.
        float hue = frac / 3.0f;
        return Mth.m_14169_(hue, 1.0f, 1.0f);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level world, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, world, tooltip, flag);

        int stored = getEnergyStored(stack);
        int max = getMaxEnergyStored(stack);

        tooltip.add(Component.m_237110_("item.heavybullet.hook_launcher.energy", stored, max)
                .m_130940_(ChatFormatting.GRAY));

        tooltip.add(Component.m_237110_("item.heavybullet.hook_launcher.hint_launch",
                        Component.m_237117_("key.heavybullet.use_hook_launcher"))
                .m_130940_(ChatFormatting.GRAY));

        float baseMod = baseModLevel(stack);
        // BaseMod is shown with two decimals, such as 1.50, only when an augment moves it away
        // from the neutral 1.0.
        if (baseMod != 1.0f) {
            tooltip.add(Component.m_237110_("item.heavybullet.hook_launcher.base_mod", String.format("%.2f", baseMod))
                    .m_130940_(ChatFormatting.DARK_GRAY));
        }

        boolean ender = hasEnderUpgrade(stack);
        int maxLen = getMaxLengthUpgradeLevel(stack);
        int ergo = getHandlesErgonomicsUpgradeLevel(stack);

        // The Upgrades heading is added only when at least one upgrade is present.
        if (ender || maxLen > 0 || ergo > 0) {
            tooltip.add(Component.m_237119_());
            tooltip.add(Component.m_237113_("Upgrades:").m_130940_(ChatFormatting.AQUA));

            if (ender) {
                tooltip.add(Component.m_237113_("- Ender").m_130940_(ChatFormatting.DARK_AQUA));
            }
            if (maxLen > 0) {
                tooltip.add(Component.m_237113_("- Max Length " + maxLen).m_130940_(ChatFormatting.DARK_AQUA));
            }
            if (ergo > 0) {
                tooltip.add(Component.m_237113_("- Handles Ergonomics " + ergo).m_130940_(ChatFormatting.DARK_AQUA));
            }
        }
    }

    /**
     * Acts as both the capability provider and the energy storage, and routes every read and write
     * through the static tag helpers. This keeps the stack's tag the only place energy is stored
     * and ties capacity to the current augments.
     */
    private static final class EnergyCapProvider implements ICapabilityProvider, IEnergyStorage {
        private final ItemStack stack;
        /**
         * Created once per provider and handed out for every energy capability query.
         */
        private final LazyOptional<IEnergyStorage> cap = LazyOptional.of(() -> this);

        private EnergyCapProvider(ItemStack stack) {
            this.stack = stack;
        }

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> capability, @Nullable Direction side) {
            if (capability == ForgeCapabilities.ENERGY) return cap.cast();
            return LazyOptional.empty();
        }

        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            int max = HookLauncherItem.getMaxEnergyStored(stack);
            int cur = HookLauncherItem.getEnergyStored(stack);

            // A request is floored at 0 and capped by the free room; for example max 1000, current
            // 900 and a request of 250 accept 100. Simulating returns that amount without writing
            // it.
            int toReceive = Math.min(Math.max(0, maxReceive), Math.max(0, max - cur));
            if (simulate || toReceive <= 0) return toReceive;

            setEnergy(cur + toReceive);
            return toReceive;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            int cur = HookLauncherItem.getEnergyStored(stack);
            // Example: with 40 stored, a request of 100 returns 40; simulating writes nothing.
            int toExtract = Math.min(Math.max(0, maxExtract), Math.max(0, cur));
            if (simulate || toExtract <= 0) return toExtract;

            setEnergy(cur - toExtract);
            return toExtract;
        }

        @Override
        public int getEnergyStored() {
            return HookLauncherItem.getEnergyStored(stack);
        }

        @Override
        public int getMaxEnergyStored() {
            return HookLauncherItem.getMaxEnergyStored(stack);
        }

        @Override
        public boolean canExtract() {
            return true;
        }

        @Override
        public boolean canReceive() {
            return true;
        }

        private void setEnergy(int v) {
            // Does nothing on an empty stack; otherwise it writes the floored value and puts the
            // tag back on the stack.
            if (stack == null || stack.m_41619_()) return;
            CompoundTag t = stack.m_41784_();
            t.m_128405_(ENERGY_KEY, Math.max(0, v));
            stack.m_41751_(t);
        }
    }
}
