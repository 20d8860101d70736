/*
 * Tracks the position of a single preview render inside renderStructureCustomPosestack by wrapping
 * two pose stack calls there. The translate arguments are recorded in
 * PBPreviewSingleRenderPosScope before the translate runs. The recorded position is cleared just
 * before the pose is popped, so the scope is set while the translated pose is active.
 */
package com.misator.heavybullet.mixin.portableblueprints;

import com.mojang.blaze3d.vertex.PoseStack;
import com.misator.heavybullet.portableblueprints.PBPreviewSingleRenderPosScope;

import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * renderStructureCustomPosestack(...) fa poseStack.translate(x,y,z) ... poseStack.popPose().
 *
 * Il translate viene usato per registrare la posizione del single render in
 * PBPreviewSingleRenderPosScope; al popPose la posizione viene azzerata.
 */
@Pseudo
@Mixin(targets = "nimble.portable_blueprints.client.BlueprintsPreviewMethods$BlueprintPreviewData", remap = false)
public abstract class MixinPBPreviewSingleRenderPosScope {

    @Redirect(
            method = "renderStructureCustomPosestack(Lcom/mojang/blaze3d/vertex/PoseStack;Lorg/joml/Matrix4f;Lnet/minecraftforge/client/event/RenderLevelStageEvent$Stage;Lnet/minecraft/world/phys/Vec3;Z)V",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;m_252880_(FFF)V"),
            remap = true, require = 0
    )
    private void heavybullet_capturePbSingleRenderPos_onTranslate(com.mojang.blaze3d.vertex.PoseStack poseStack, float x, float y, float z) {
        // Casting truncates toward zero, so a translate of (3.9, -0.5, -2.7) is stored as (3, 0,
        // -2).
        PBPreviewSingleRenderPosScope.set(new BlockPos((int) x, (int) y, (int) z));
        poseStack.m_252880_(x, y, z);
    }

    @Redirect(
            method = "renderStructureCustomPosestack(Lcom/mojang/blaze3d/vertex/PoseStack;Lorg/joml/Matrix4f;Lnet/minecraftforge/client/event/RenderLevelStageEvent$Stage;Lnet/minecraft/world/phys/Vec3;Z)V",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;m_85849_()V"),
            remap = true, require = 0
    )
    private void heavybullet_clearPbSingleRenderPos_onPopPose(com.mojang.blaze3d.vertex.PoseStack poseStack) {
        // Every pop in the method clears the scope, whether or not a translate set it.
        PBPreviewSingleRenderPosScope.clear();
        poseStack.m_85849_();
    }
}
