/*
 * Wraps the tablet screen's call to renderStructureCustomPosestack. Just before the call, if a
 * forced preview has an anchor on a ship, it pushes the event's pose stack and rotates it by the
 * ship's rotation about the anchor's world position relative to the camera. Just after the call,
 * it pops that entry. A static flag connects the two injections and records whether a push
 * actually happened.
 */
package com.misator.heavybullet.mixin.portableblueprints;

import com.mojang.blaze3d.vertex.PoseStack;
import com.misator.heavybullet.portableblueprints.PBPreviewController;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.valkyrienskies.core.api.ships.Ship;
import org.valkyrienskies.mod.common.VSGameUtilsKt;

@Pseudo
@Mixin(targets = "nimble.portable_blueprints.client.screen.tablet.TabletBlueprintInfoScreen", remap = false)
public abstract class MixinTabletBlueprintInfoScreenShipRotation {

    /**
     * This flag is true only between a push in the first handler and the pop in the second.
     * Without it, the second handler would pop entries it never pushed.
     */
    @Unique
    private static boolean heavybullet_pushedShipRotation;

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
        // The flag is reset first, so any early return below leaves the after-call pop as a no-op.
        heavybullet_pushedShipRotation = false;
        if (event == null) return;
        if (!PBPreviewController.isForcedPreview()) return;

        BlockPos anchor = PBPreviewController.getAnchor();
        if (anchor == null) return;

        try {
            Minecraft mc = Minecraft.m_91087_();
            Level level = mc != null ? mc.f_91073_ : null;
            if (level == null) return;

            // The ship that manages the anchor block. If there is none, no transform is pushed.
            Ship ship = VSGameUtilsKt.getShipManagingPos(level, anchor);
            if (ship == null) return;

            // применяем только rotation
            PoseStack poseStack = event.getPoseStack();
            if (poseStack == null) return;

            // Only rotation is applied, about the anchor's place in the world. It is pushed here and
            // popped after the preview render, so it does not stay on the event's pose stack.
            Vec3 cam = event.getCamera().m_90583_();
            // The anchor's block coordinates are treated as ship-space and carried to world space
            // as the rotation pivot.
            Vector3d w = ship.getTransform().getShipToWorld()
                    .transformPosition(new Vector3d(anchor.m_123341_(), anchor.m_123342_(), anchor.m_123343_()), new Vector3d());
            // Pivot relative to the camera, used for the translations that surround the rotation.
            double px = w.x - cam.f_82479_;
            double py = w.y - cam.f_82480_;
            double pz = w.z - cam.f_82481_;
            poseStack.m_85836_();
            // The flag is set right after the push and before the transform calls, so a throw in
            // those calls still leaves the pop matched.
            heavybullet_pushedShipRotation = true;
            // Translate to the pivot, rotate, then translate back: this rotates the preview about
            // the pivot without moving the pivot itself.
            poseStack.m_85837_(px, py, pz);
            poseStack.m_252781_(new Quaternionf(ship.getTransform().getShipToWorldRotation()));
            poseStack.m_85837_(-px, -py, -pz);
        } catch (Throwable ignored) {
            // no-op
        }
    }

    @Inject(
            method = "onRenderLevel(Lnet/minecraftforge/client/event/RenderLevelStageEvent;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnimble/portable_blueprints/client/BlueprintsPreviewMethods$BlueprintPreviewData;renderStructureCustomPosestack(Lcom/mojang/blaze3d/vertex/PoseStack;Lorg/joml/Matrix4f;Lnet/minecraftforge/client/event/RenderLevelStageEvent$Stage;Lnet/minecraft/world/phys/Vec3;Z)V",
                    shift = At.Shift.AFTER,
                    remap = false
            ),
            remap = false,
            require = 0
    )
    private static void heavybullet_popShipRotationAfterTabletPreview(RenderLevelStageEvent event, CallbackInfo ci) {
        // No pop unless this render's first handler pushed. The flag is cleared before popping, so
        // the pop happens at most once per push.
        if (!heavybullet_pushedShipRotation) return;
        heavybullet_pushedShipRotation = false;
        if (event != null && event.getPoseStack() != null) event.getPoseStack().m_85849_();
    }
}
