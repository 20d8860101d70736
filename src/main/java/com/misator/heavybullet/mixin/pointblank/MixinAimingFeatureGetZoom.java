/*
 * Hooks the return of AimingFeature.getZoom so that, while the common config flag
 * pointBlankAimingMixinsEnabled is on, callers get the larger of the aiming zoom and the
 * PipFeature zoom of the same stack.
 */
package com.misator.heavybullet.mixin.pointblank;

import com.vicmatskiv.pointblank.feature.AimingFeature;
import com.vicmatskiv.pointblank.feature.PipFeature;
import com.misator.heavybullet.config.ModConfigHandler;

import java.util.Optional;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Ensure ADS zoom also factors PipFeature zoom (scope ADS).
 */
@Pseudo
@Mixin(value = AimingFeature.class, remap = false)
public abstract class MixinAimingFeatureGetZoom {

    @Inject(method = "getZoom(Lnet/minecraft/world/item/ItemStack;)F", at = @At("RETURN"), cancellable = true)
    private static void heavybullet_useMaxOfAimingAndPip(ItemStack itemStack, CallbackInfoReturnable<Float> cir) {
        // Any exception, including a missing config or pip class, leaves the original return value
        // untouched.
        try {
            if (!ModConfigHandler.COMMON.pointBlankAimingMixinsEnabled.get()) return;

            // A null result counts as 0. With aiming 1.5 and pip 4.0 the result becomes 4.0, while
            // a pip zoom of 1.2 leaves 1.5.
            float aimingZoom = cir.getReturnValue() != null ? cir.getReturnValue() : 0.0f;

            Optional<Float> pipOpt = PipFeature.getZoom(itemStack);
            if (pipOpt.isPresent()) {
                float pipZoom = pipOpt.get();
                if (pipZoom > aimingZoom) {
                    cir.setReturnValue(pipZoom);
                }
            }
        } catch (Throwable ignored) {
        }
    }
}
