/*
 * Records that a single render happened after a structure preview render finishes while icon
 * generation is active. The mark is taken only for the after-solid-blocks stage and only when
 * PBIconRenderScope allows it. It updates PBIconGenerationGuard's timestamp, which the icon cache
 * gate consults, and sets the inRenderingForIcon flag through the accessor mixin.
 */
package com.misator.heavybullet.mixin.portableblueprints;

import com.mojang.blaze3d.vertex.PoseStack;
import com.misator.heavybullet.portableblueprints.PBIconGenerationGuard;
import com.misator.heavybullet.portableblueprints.PBIconRenderScope;

import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import nimble.portable_blueprints.client.BlueprintsPreviewMethods;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Condizione “c’è stato un single render”.
 */
@Pseudo
@Mixin(targets = "nimble.portable_blueprints.client.BlueprintsPreviewMethods$BlueprintPreviewData", remap = false)
public abstract class MixinBlueprintPreviewDataIconSingleRenderMark {

    /**
     * Icon mode means the HUD is hidden and the conversion input is non-null and non-empty; if
     * reading these fields throws, icon mode is treated as off.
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

    @Inject(
            method = "renderStructureCustomPosestack(Lcom/mojang/blaze3d/vertex/PoseStack;Lorg/joml/Matrix4f;Lnet/minecraftforge/client/event/RenderLevelStageEvent$Stage;Lnet/minecraft/world/phys/Vec3;Z)V",
            at = @At("TAIL"),
            remap = false,
            require = 0
    )
    private void heavybullet_markSingleRenderPresent(
            com.mojang.blaze3d.vertex.PoseStack poseStack,
            org.joml.Matrix4f projection,
            RenderLevelStageEvent.Stage stage,
            Vec3 originPos,
            boolean renderDeep,
            CallbackInfo ci
    ) {
        if (!isIconMode()) return;
        // Calls for any other stage leave the mark untouched.
        if (stage != RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS) return;

        if (!PBIconRenderScope.isBlueprintBeRenderAllowed()) return;

        // This timestamp is what wasSingleRenderRecently checks when the icon is later put into
        // the cache.
        PBIconGenerationGuard.markSingleRenderNow();
        // Il campo statico di BlueprintsPreviewMethods si imposta tramite l'Accessor
        MixinBlueprintsPreviewMethodsAccessor.heavybullet$setInRenderingForIcon(true);
    }
}
