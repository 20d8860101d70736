/*
 * Before the hooked LocalPlayer method body runs, this sets the camera type to first person
 * through the options object, but only while m_20159_() is true. The original method then runs
 * unchanged.
 */
package com.misator.heavybullet.mixin;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(net.minecraft.client.player.LocalPlayer.class)
public abstract class MixinLocalPlayerForceFirstPersonBeforeDismount {

    @Inject(
        method = "m_6038_()V",
        at = @At("HEAD")
    )
    private void heavybullet$forceFirstPersonBeforeDismount(CallbackInfo ci) {
        LocalPlayer self = (LocalPlayer) (Object) this;

        // Only act when the player is actually riding something.
        if (!self.m_20159_()) return;

        Minecraft mc = Minecraft.m_91087_();
        // Returns quietly if the client or its options object is not yet available.
        if (mc == null || mc.f_91066_ == null) return;

        // Switch to first-person camera before leaving the vehicle.
        mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
    }
}
