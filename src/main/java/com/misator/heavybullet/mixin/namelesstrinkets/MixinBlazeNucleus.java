/*
 * Turns off the upstream BlazeNucleus fire logic: the head injection cancels every call to
 * setFireEntity, so its body never runs for any LivingHurtEvent.
 */
package com.misator.heavybullet.mixin.namelesstrinkets;

import net.minecraftforge.event.entity.living.LivingHurtEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.cozary.nameless_trinkets.items.trinkets.BlazeNucleus", remap = false)
public abstract class MixinBlazeNucleus {

    /**
     * Disable upstream BlazeNucleus fire logic.
     */
    @Inject(method = "setFireEntity(Lnet/minecraftforge/event/entity/living/LivingHurtEvent;)V", at = @At("HEAD"), cancellable = true)
    private static void heavybullet$disableOriginalFire(LivingHurtEvent event, CallbackInfo ci) {
        // cancel original upstream behaviour
        ci.cancel();
    }
}
