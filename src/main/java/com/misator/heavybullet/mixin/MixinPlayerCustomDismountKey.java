package com.misator.heavybullet.mixin;

import com.misator.heavybullet.client.KeybindHandler;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes a press of our custom dismount key count as a request to stop riding.
 */
@Mixin(Player.class)
public abstract class MixinPlayerCustomDismountKey {

    @Inject(
        method = "m_36342_()Z",
        at = @At("HEAD"),
        cancellable = true
    )
    private void heavybullet$customDismountKeyPress(CallbackInfoReturnable<Boolean> cir) {
        // Each consumed press makes one call report true; otherwise the vanilla check decides.
        if (KeybindHandler.consumeDismountPress()) {
            cir.setReturnValue(true);
        }
    }
}
