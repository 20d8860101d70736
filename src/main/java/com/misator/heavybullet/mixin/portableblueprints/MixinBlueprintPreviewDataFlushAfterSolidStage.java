/*
 * Ends the client buffer batch after the target's renderStructureCustomPosestack has drawn certain
 * render stages. After the AFTER_SOLID_BLOCKS stage this always happens. After AFTER_PARTICLES it
 * happens only in icon mode, and only if no flush has happened since the last AFTER_CUTOUT_BLOCKS
 * call reset the per-instance flag. For example, with the calls in the order solid, cutout,
 * particles in icon mode, the cutout call clears the flag set by solid, so particles flushes
 * again.
 */
package com.misator.heavybullet.mixin.portableblueprints;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import nimble.portable_blueprints.client.BlueprintsPreviewMethods;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "nimble.portable_blueprints.client.BlueprintsPreviewMethods$BlueprintPreviewData", remap = false)
public abstract class MixinBlueprintPreviewDataFlushAfterSolidStage {

    /**
     * Per-instance flag, false until the first flush; it only suppresses the icon-mode flush after
     * particles.
     */
    @Unique
    private boolean hb_flushedThisRender = false;

    @Unique
    private static boolean hb_isIconMode() {
        try {
            return BlueprintsPreviewMethods.hideAllHud
                    && BlueprintsPreviewMethods.ConvertStructureToTextureDataInput != null
                    && !BlueprintsPreviewMethods.ConvertStructureToTextureDataInput.isEmpty();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Runs the client call chain m_91269_().m_110104_().m_109911_(); with no client, or on any
     * throwable, it does nothing.
     */
    @Unique
    private static void hb_endBatchSafely() {
        try {
            Minecraft mc = Minecraft.m_91087_();
            if (mc != null) mc.m_91269_().m_110104_().m_109911_();
        } catch (Throwable ignored) {
        }
    }

    @Inject(
            method = "renderStructureCustomPosestack(Lcom/mojang/blaze3d/vertex/PoseStack;Lorg/joml/Matrix4f;Lnet/minecraftforge/client/event/RenderLevelStageEvent$Stage;Lnet/minecraft/world/phys/Vec3;Z)V",
            at = @At("HEAD"),
            remap = false,
            require = 0
    )
    private void heavybullet_resetFlushFlagEachStageCall(
            PoseStack poseStack,
            Matrix4f projection,
            RenderLevelStageEvent.Stage stage,
            Vec3 originPos,
            boolean renderDeep,
            CallbackInfo ci
    ) {
        // Only the cutout stage clears the flag, at the start of its call; other stages leave it
        // as it was.
        if (stage == RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS) {
            hb_flushedThisRender = false;
        }
    }

    @Inject(
            method = "renderStructureCustomPosestack(Lcom/mojang/blaze3d/vertex/PoseStack;Lorg/joml/Matrix4f;Lnet/minecraftforge/client/event/RenderLevelStageEvent$Stage;Lnet/minecraft/world/phys/Vec3;Z)V",
            at = @At("TAIL"),
            remap = false,
            require = 0
    )
    private void heavybullet_flushAfterStages(
            PoseStack poseStack,
            Matrix4f projection,
            RenderLevelStageEvent.Stage stage,
            Vec3 originPos,
            boolean renderDeep,
            CallbackInfo ci
    ) {
        // The solid stage flushes whether or not icon mode is on, then returns, since one stage
        // value cannot also match the particle check.
        if (stage == RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS) {
            hb_endBatchSafely();
            hb_flushedThisRender = true;
            return;
        }

        // Without icon mode the particle stage never flushes; in icon mode it flushes only if the
        // flag is still false.
        if (stage == RenderLevelStageEvent.Stage.AFTER_PARTICLES && hb_isIconMode() && !hb_flushedThisRender) {
            hb_endBatchSafely();
            hb_flushedThisRender = true;
        }
    }
}
