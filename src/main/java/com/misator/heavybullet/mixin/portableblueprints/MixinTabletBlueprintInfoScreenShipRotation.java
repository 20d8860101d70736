package com.misator.heavybullet.mixin.portableblueprints;

import com.mojang.blaze3d.vertex.PoseStack;
import com.misator.heavybullet.portableblueprints.PBPreviewController;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.valkyrienskies.core.api.ships.Ship;
import org.valkyrienskies.mod.common.VSGameUtilsKt;

/**
 * Pseudo mixin that tilts the tablet blueprint preview to match the ship under the forced preview
 * anchor.
 */
@Pseudo
@Mixin(targets = "nimble.portable_blueprints.client.screen.tablet.TabletBlueprintInfoScreen", remap = false)
public abstract class MixinTabletBlueprintInfoScreenShipRotation {

    /**
     * Runs just before renderStructureCustomPosestack in onRenderLevel. It acts only when the
     * preview is forced and the anchor is managed by a ship.
     */
    @Inject(
            method = "onRenderLevel(Lnet/minecraftforge/client/event/RenderLevelStageEvent;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnimble/portable_blueprints/client/BlueprintsPreviewMethods$BlueprintPreviewData;renderStructureCustomPosestack(Lcom/mojang/blaze3d/vertex/PoseStack;Lorg/joml/Matrix4f;Lnet/minecraftforge/client/event/RenderLevelStageEvent$Stage;Lnet/minecraft/world/phys/Vec3;Z)V",
                    remap = false
            ),
            remap = false,
            require = 0
    )
    private static void heavybullet_applyShipRotationBeforeTabletPreview(RenderLevelStageEvent event, CallbackInfo ci) {
        if (event == null) return;
        if (!PBPreviewController.isForcedPreview()) return;

        BlockPos anchor = PBPreviewController.getAnchor();
        if (anchor == null) return;

        try {
            Minecraft mc = Minecraft.m_91087_();
            Level level = mc != null ? mc.f_91073_ : null;
            if (level == null) return;

            Ship ship = VSGameUtilsKt.getShipManagingPos(level, anchor);
            if (ship == null) return;

            // применяем только rotation
            PoseStack poseStack = event.getPoseStack();
            if (poseStack == null) return;

            // Only rotation is applied, about the pose stack's current origin. There is no push or
            // pop here, so the rotation stays on the event's pose stack.
            poseStack.m_252781_(new Quaternionf(ship.getTransform().getShipToWorldRotation()));
        } catch (Throwable ignored) {
            // no-op
        }
    }
}
