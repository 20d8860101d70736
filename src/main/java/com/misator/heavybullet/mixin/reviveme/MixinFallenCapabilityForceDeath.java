/*
 * Flags the server player for final death whenever the capability's forceDeath runs. It shadows
 * the capability's player field and sets the flag before the original method body executes.
 */
package com.misator.heavybullet.mixin.reviveme;

import com.misator.heavybullet.backpack.protectedslots.ReviveMeFinalDeathFlag;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * При вызове FallenCapability#forceDeath() метим серверного игрока флагом окончательной смерти.
 */
@Mixin(targets = "invoker54.reviveme.common.capability.FallenCapability", remap = false)
public abstract class MixinFallenCapabilityForceDeath {

    @Shadow
    protected Player player;

    @Inject(method = "forceDeath", at = @At("HEAD"))
    private void heavybullet$markFinalDeath(CallbackInfo ci) {
        // Client-side players are skipped, and so is a null field, because instanceof is false for
        // null.
        if (this.player instanceof ServerPlayer sp) {
            ReviveMeFinalDeathFlag.mark(sp);
        }
    }
}
