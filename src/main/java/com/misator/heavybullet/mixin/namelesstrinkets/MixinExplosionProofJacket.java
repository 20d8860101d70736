/*
 * Blocks the upstream ExplosionProofJacket handler named function, which takes a LivingHurtEvent,
 * so its TNT drop replacement never happens for any hurt event.
 */
package com.misator.heavybullet.mixin.namelesstrinkets;

import net.minecraftforge.event.entity.living.LivingHurtEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.cozary.nameless_trinkets.items.trinkets.ExplosionProofJacket", remap = false)
public abstract class MixinExplosionProofJacket {

    /**
     * Disable TNT drop replacement behaviour.
     */
    @Inject(method = "function(Lnet/minecraftforge/event/entity/living/LivingHurtEvent;)V", at = @At("HEAD"), cancellable = true)
    private static void heavybullet$disableTntDrop(LivingHurtEvent event, CallbackInfo ci) {
        // Only cancelling stops the original body here, because a plain return from a head
        // injector would let it continue.
        ci.cancel();
    }
}
