/*
 * Turns off the upstream CreeperSense trinket by cancelling its per-player tick handler
 * CreeperSenseTime at the head, so its body never runs in any tick phase or for any player.
 */
package com.misator.heavybullet.mixin.namelesstrinkets;

import net.minecraftforge.event.TickEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.cozary.nameless_trinkets.items.trinkets.CreeperSense", remap = false)
public abstract class MixinCreeperSense {

    /**
     * Disable upstream CreeperSense.
     */
    @Inject(method = "CreeperSenseTime(Lnet/minecraftforge/event/TickEvent$PlayerTickEvent;)V", at = @At("HEAD"), cancellable = true)
    private static void heavybullet$disableOriginalCreeperSense(TickEvent.PlayerTickEvent event, CallbackInfo ci) {
        // Cancel original behaviour
        ci.cancel();
    }
}
