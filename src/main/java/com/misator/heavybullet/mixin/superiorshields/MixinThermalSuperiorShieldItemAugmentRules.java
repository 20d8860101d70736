/*
 * Replaces the thermal shield item's augment rules. The slot count is fixed at four. An augment is
 * accepted only if its type is empty or "Upgrade", and no fitted augment already carries the same
 * HB_SS_ENCH id.
 */
package com.misator.heavybullet.mixin.superiorshields;

import cofh.core.util.helpers.AugmentDataHelper;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "dev.epicsquid.superiorshields.item.ThermalSuperiorShieldItem", remap = false)
public abstract class MixinThermalSuperiorShieldItemAugmentRules {

    @Inject(method = "getAugmentSlots", at = @At("HEAD"), cancellable = true)
    private void heavybullet$getAugmentSlots(ItemStack augmentable, CallbackInfoReturnable<Integer> cir) {
        // The count is the same for every stack, whatever the shield's state.
        cir.setReturnValue(4);
    }

    @Inject(method = "validAugment", at = @At("HEAD"), cancellable = true)
    private void heavybullet$validAugment(ItemStack augmentable, ItemStack augment, List<ItemStack> augments, CallbackInfoReturnable<Boolean> cir) {
        String type = AugmentDataHelper.getAugmentType(augment);
        // An empty type passes, so augments with no type are accepted like "Upgrade".
        if (!type.isEmpty() && !"Upgrade".equals(type)) {
            cir.setReturnValue(false);
            return;
        }

        CompoundTag newData = AugmentDataHelper.getAugmentData(augment);
        if (newData != null) {
            String newEnch = newData.m_128461_("HB_SS_ENCH");
            // An augment without an HB_SS_ENCH id skips the duplicate check, so any number of such
            // augments can be fitted.
            if (newEnch != null && !newEnch.isEmpty() && augments != null && !augments.isEmpty()) {
                for (ItemStack existing : augments) {
                    if (existing == null || existing.m_41619_()) continue;
                    CompoundTag existingData = AugmentDataHelper.getAugmentData(existing);
                    if (existingData == null) continue;
                    String existingEnch = existingData.m_128461_("HB_SS_ENCH");
                    // One matching id is enough to reject, for example two augments that both
                    // carry the same enchantment id.
                    if (newEnch.equals(existingEnch)) {
                        cir.setReturnValue(false);
                        return;
                    }
                }
            }
        }

        cir.setReturnValue(true);
    }
}
