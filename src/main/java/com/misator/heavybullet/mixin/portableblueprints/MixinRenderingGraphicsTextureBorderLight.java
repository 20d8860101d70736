/*
 * Replaces each read of the static TEXTURE_BORDER field inside renderBorderTexturedFaces with a
 * render type that RenderType.m_110473_ builds from border.png in the portable_blueprints
 * namespace. With require = 0, a target without that field read is left unchanged.
 */
package com.misator.heavybullet.mixin.portableblueprints;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = "nimble.portable_blueprints.robautile.RenderingGraphics", remap = false)
public abstract class MixinRenderingGraphicsTextureBorderLight {

    /**
     * Built once when the class loads and reused on every redirected read.
     */
    @Unique
    private static final ResourceLocation HB_BORDER_TEX =
            new ResourceLocation("portable_blueprints", "textures/others/border.png");

    /**
     * Shadowed so the field read has a matching declaration here. The redirect never reads it.
     */
    @Shadow
    private static RenderType TEXTURE_BORDER;

    /**
     * Подменяем чтение TEXTURE_BORDER (GETSTATIC) в renderBorderTexturedFaces
     * на RenderType с текстурой border.png.
     */
    @Redirect(
            method = "renderBorderTexturedFaces(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;F)V",
            at = @At(
                    value = "FIELD",
                    target = "Lnimble/portable_blueprints/robautile/RenderingGraphics;TEXTURE_BORDER:Lnet/minecraft/client/renderer/RenderType;",
                    opcode = Opcodes.GETSTATIC
            ),
            remap = false,
            require = 0
    )
    private static RenderType heavybullet_useVanillaBorderRenderType() {
        // Called on every redirected field read, so each draw uses whatever the factory returns
        // for the border texture.
        return RenderType.m_110473_(HB_BORDER_TEX);
    }
}
