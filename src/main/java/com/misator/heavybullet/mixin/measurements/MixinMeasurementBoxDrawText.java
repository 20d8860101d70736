/*
 * Applies only if the target class exists, as @Pseudo allows, and uses remap false because the
 * target's names belong to another mod. A redirect on GETSTATIC swaps each read of the NORMAL
 * constant inside drawText for the value this handler returns.
 */
package com.misator.heavybullet.mixin.measurements;

import net.minecraft.client.gui.Font;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Patch Measurements' MeasurementBox#drawText to use Font.DisplayMode.SEE_THROUGH
 * where it reads Font.DisplayMode.NORMAL.
 */
@Pseudo
@Mixin(targets = "com.mrbysco.measurements.client.MeasurementBox", remap = false)
public abstract class MixinMeasurementBoxDrawText {

    // DisplayMode is a public enum in Font
    @Redirect(
            method = "drawText(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/Camera;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/network/chat/Component;Lnet/minecraft/world/item/DyeColor;Lnet/minecraft/client/renderer/MultiBufferSource$BufferSource;)V",
            at = @At(
                    value = "FIELD",
                    target = "Lnet/minecraft/client/gui/Font$DisplayMode;NORMAL:Lnet/minecraft/client/gui/Font$DisplayMode;",
                    opcode = Opcodes.GETSTATIC,
                    remap = false
            ),
            remap = false
    )
    private Font.DisplayMode heavybullet_useSeeThrough() {
        // A static field read has no receiver, so the handler takes no arguments; its result
        // replaces the value each matched read would push.
        return Font.DisplayMode.SEE_THROUGH;
    }
}
