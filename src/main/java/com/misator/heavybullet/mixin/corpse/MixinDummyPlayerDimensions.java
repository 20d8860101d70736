/*
 * Overrides the corpse mod's DummyPlayer Pose-to-EntityDimensions method so that every pose yields
 * a fixed 0.6 by 1.8 result, making pose irrelevant to its size. @Pseudo lets the mixin be skipped
 * when the corpse mod is absent.
 */
package com.misator.heavybullet.mixin.corpse;

import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "de.maxhenkel.corpse.entities.DummyPlayer", remap = false)
public abstract class MixinDummyPlayerDimensions {

    @Inject(method = "m_6972_(Lnet/minecraft/world/entity/Pose;)Lnet/minecraft/world/entity/EntityDimensions;", at = @At("HEAD"), cancellable = true)
    private void heavybullet$restoreNormalDimensions(Pose pose, CallbackInfoReturnable<EntityDimensions> cir) {
        try {
            // If building the dimensions throws, no return value is set and the original method
            // runs.
            cir.setReturnValue(EntityDimensions.m_20398_(0.6f, 1.8f));
        } catch (Throwable ignored) {
        }
    }
}
