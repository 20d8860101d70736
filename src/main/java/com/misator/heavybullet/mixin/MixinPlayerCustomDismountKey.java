package com.misator.heavybullet.mixin;

import com.misator.heavybullet.client.KeybindHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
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
        // Only the server side acts on this check; there only the host's own player takes the
        // host's press, so a LAN guest riding on the integrated server never consumes it. Each
        // consumed press makes one call report true; otherwise the vanilla check decides.
        Player self = (Player) (Object) this;
        if (self.m_9236_().f_46443_) return;
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        if (local != null && self.m_20148_().equals(local.m_20148_()) && KeybindHandler.consumeDismountPress()) {
            cir.setReturnValue(true);
        }
    }
}
