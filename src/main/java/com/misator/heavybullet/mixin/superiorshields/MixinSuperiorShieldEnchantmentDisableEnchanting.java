/*
 * Makes canApplyAtEnchantingTable return false for every SuperiorShieldEnchantment and every
 * stack.
 */
package com.misator.heavybullet.mixin.superiorshields;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "dev.epicsquid.superiorshields.enchantment.SuperiorShieldEnchantment", remap = false)
public abstract class MixinSuperiorShieldEnchantmentDisableEnchanting {

    @Inject(method = "canApplyAtEnchantingTable", at = @At("HEAD"), cancellable = true)
    private void heavybullet$disableEnchantingTable(ItemStack stack, CallbackInfoReturnable<Boolean> cir) {
        // Setting the value at HEAD cancels the original body, so it never runs.
        cir.setReturnValue(false);
    }
}
