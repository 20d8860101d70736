/*
 * Overrides the camera frustum visibility test inside the target's renderStructureCustomPosestack.
 * While icon mode is active or the tablet blueprint info screen is open, every box counts as
 * visible, so nothing in the preview is culled. Otherwise the original frustum test decides.
 */
package com.misator.heavybullet.mixin.portableblueprints;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.AABB;

import nimble.portable_blueprints.client.BlueprintsPreviewMethods;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = "nimble.portable_blueprints.client.BlueprintsPreviewMethods$BlueprintPreviewData", remap = false)
public abstract class MixinBlueprintPreviewDataDisableFrustumForPreviews {

    /**
     * Same icon-mode condition as in the other preview mixins; any throwable while reading the
     * fields gives false.
     */
    private static boolean isIconMode() {
        try {
            return BlueprintsPreviewMethods.hideAllHud
                    && BlueprintsPreviewMethods.ConvertStructureToTextureDataInput != null
                    && !BlueprintsPreviewMethods.ConvertStructureToTextureDataInput.isEmpty();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * The screen is matched by its fully qualified class name as a string, so the check needs no
     * compile-time reference to that screen class; no client or no open screen gives false.
     */
    private static boolean isTabletInfoScreenOpen() {
        try {
            Minecraft mc = Minecraft.m_91087_();
            if (mc == null) return false;
            Object s = mc.f_91080_;
            if (s == null) return false;
            return s.getClass().getName().equals("nimble.portable_blueprints.client.screen.tablet.TabletBlueprintInfoScreen");
        } catch (Throwable ignored) {
            return false;
        }
    }

    @Redirect(
            method = "renderStructureCustomPosestack(Lcom/mojang/blaze3d/vertex/PoseStack;Lorg/joml/Matrix4f;Lnet/minecraftforge/client/event/RenderLevelStageEvent$Stage;Lnet/minecraft/world/phys/Vec3;Z)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/culling/Frustum;m_113029_(Lnet/minecraft/world/phys/AABB;)Z"
            ),
            remap = true,
            require = 0
    )
    private boolean heavybullet_disableFrustumInPreviewModes(Frustum frustum, AABB box) {
        // Returning true for every box keeps all preview blocks, even those outside the current
        // camera frustum.
        if (isIconMode() || isTabletInfoScreenOpen()) return true;
        return frustum.m_113029_(box);
    }
}
