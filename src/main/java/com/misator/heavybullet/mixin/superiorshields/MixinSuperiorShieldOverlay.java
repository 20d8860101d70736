/*
 * Skips the whole shield overlay render while the client player reports true from m_21224_. When
 * there is no client or no player, the original rendering proceeds.
 */
package com.misator.heavybullet.mixin.superiorshields;

import dev.epicsquid.superiorshields.gui.SuperiorShieldOverlay;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.gui.overlay.ForgeGui;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SuperiorShieldOverlay.class, remap = false)
public class MixinSuperiorShieldOverlay {

    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void heavybullet$cancelWhenDeadOrDying(ForgeGui gui, GuiGraphics guiGraphics, float partialTick, int screenWidth, int screenHeight, CallbackInfo ci) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null) return;
        Player player = mc.f_91074_;
        if (player == null) return;

        // Cancelling at HEAD means nothing from the overlay is drawn on that frame.
        if (player.m_21224_()) {
            ci.cancel();
        }
    }
}
