/*
 * Extends the shield's own behaviour with augments that carry an enchantment id under HB_SS_ENCH
 * and a level under HB_SS_LVL. After applyEnchantmentEffect finishes, each qualifying augment also
 * applies its SuperiorShieldEnchantment's effect. After calculateShieldAttributes returns, the
 * result is rebuilt from the original capacity, rate and delay, adjusted by every augment whose
 * enchantment is an AttributeProvider. Both hooks read augments the same way. They skip empty
 * stacks, missing data, empty or unparseable ids, enchantments of the wrong type and levels of
 * zero or below.
 */
package com.misator.heavybullet.mixin.superiorshields;

import cofh.core.util.helpers.AugmentDataHelper;
import cofh.core.util.helpers.AugmentableHelper;

import dev.epicsquid.superiorshields.effects.EffectTrigger;
import dev.epicsquid.superiorshields.enchantment.AttributeProvider;
import dev.epicsquid.superiorshields.enchantment.ShieldAttributeModifiers;
import dev.epicsquid.superiorshields.enchantment.SuperiorShieldEnchantment;
import dev.epicsquid.superiorshields.shield.SuperiorShieldAttributes;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "dev.epicsquid.superiorshields.shield.AbstractSuperiorShield", remap = false)
public abstract class MixinAbstractSuperiorShieldAugments {

    @Inject(method = "applyEnchantmentEffect", at = @At("TAIL"))
    private void heavybullet$applyAugmentEffects(EffectTrigger effectTrigger, int scale, CallbackInfo ci) {
        // A null trigger is treated as an empty stack, so the hook returns at once.
        ItemStack shieldStack = effectTrigger != null ? effectTrigger.getShieldStack() : ItemStack.f_41583_;
        if (shieldStack.m_41619_()) return;

        List<ItemStack> augments = AugmentableHelper.getAugments(shieldStack);
        if (augments.isEmpty()) return;

        for (ItemStack aug : augments) {
            if (aug == null || aug.m_41619_()) continue;

            CompoundTag data = AugmentDataHelper.getAugmentData(aug);
            if (data == null) continue;

            String enchStr = data.m_128461_("HB_SS_ENCH");
            if (enchStr == null || enchStr.isEmpty()) continue;

            ResourceLocation id = ResourceLocation.m_135820_(enchStr);
            // A null parse result skips this augment only, and the loop continues with the rest.
            if (id == null) continue;

            Enchantment ench = BuiltInRegistries.f_256876_.m_7745_(id);
            if (!(ench instanceof SuperiorShieldEnchantment ssEnch)) continue;

            // The level is stored as a float and rounded, so 2.5 becomes 3 and 0.4 becomes 0,
            // which is skipped.
            int lvl = Math.round(data.m_128457_("HB_SS_LVL"));
            if (lvl <= 0) continue;

            // The trigger's scale is added to the augment level, so level 2 with scale 1 applies
            // as 3.
            ssEnch.applyEffect(effectTrigger, lvl + scale);
        }
    }

    @Inject(method = "calculateShieldAttributes", at = @At("TAIL"), cancellable = true)
    private void heavybullet$applyAugmentAttributes(ItemStack stack, CallbackInfoReturnable<SuperiorShieldAttributes> cir) {
        SuperiorShieldAttributes base = cir.getReturnValue();
        if (base == null) return;

        if (stack == null || stack.m_41619_()) return;

        List<ItemStack> augments = AugmentableHelper.getAugments(stack);
        if (augments.isEmpty()) return;

        // These start from the values the original method computed, so augment changes stack on
        // top of the shield's own enchantments.
        int capacity = base.getCapacity();
        int rate = base.getRate();
        int delay = base.getDelay();

        for (ItemStack aug : augments) {
            if (aug == null || aug.m_41619_()) continue;

            CompoundTag data = AugmentDataHelper.getAugmentData(aug);
            if (data == null) continue;

            String enchStr = data.m_128461_("HB_SS_ENCH");
            if (enchStr == null || enchStr.isEmpty()) continue;

            ResourceLocation id = ResourceLocation.m_135820_(enchStr);
            if (id == null) continue;

            Enchantment ench = BuiltInRegistries.f_256876_.m_7745_(id);
            if (!(ench instanceof AttributeProvider attrProvider)) continue;

            int lvl = Math.round(data.m_128457_("HB_SS_LVL"));
            if (lvl <= 0) continue;

            ShieldAttributeModifiers m = attrProvider.shieldAttributeModifiers(lvl);
            capacity += m.getCapacity();
            // The multiplier applies to the running rate, so several augments compound. Rate 40
            // with 0.25 becomes 40 − 10 = 30, and a second 0.25 gives 30 − round(7.5) = 22.
            rate -= (int) Math.round(m.getRechargeRateMultiplier() * rate);
            delay -= m.getRechargeDelay();
        }

        // A new attributes object replaces the returned one, and the original object is not
        // modified.
        cir.setReturnValue(new SuperiorShieldAttributes(capacity, rate, delay));
    }
}
