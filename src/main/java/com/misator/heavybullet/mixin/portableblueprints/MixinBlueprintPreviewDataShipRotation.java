/*
 * Turns the structure preview to match a Valkyrien Skies ship when the preview anchor lies on one.
 * The call from renderStructure to renderStructureCustomPosestack is redirected so the ship's
 * rotation is applied to the pose stack first, and then the original call runs with the same
 * arguments. The anchor comes from PBPreviewController while a forced preview is active, and from
 * PBReflectionCache otherwise.
 */
package com.misator.heavybullet.mixin.portableblueprints;

import com.mojang.blaze3d.vertex.PoseStack;
import com.misator.heavybullet.portableblueprints.PBPreviewController;
import com.misator.heavybullet.portableblueprints.PBReflectionCache;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import nimble.portable_blueprints.client.BlueprintsPreviewMethods;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.valkyrienskies.core.api.ships.Ship;
import org.valkyrienskies.mod.common.VSGameUtilsKt;

@Pseudo
@Mixin(targets = "nimble.portable_blueprints.client.BlueprintsPreviewMethods$BlueprintPreviewData", remap = false)
public abstract class MixinBlueprintPreviewDataShipRotation {

    /**
     * Redirect exact: la chiamata dentro renderStructure()
     * - se siamo su uno ship => applica rotazione
     * - poi chiama renderStructureCustomPosestack(...) (stessi argomenti)
     *
     * Nota: target = "...;Lnimble/portable_blueprints/client/BlueprintsPreviewMethods$BlueprintPreviewData;..."
     * perché renderStructureCustomPosestack è un METODO DI ISTANZA (owner = il tipo della classe annidata).
     */
    @Redirect(
            method = "renderStructure(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/world/phys/Vec3;Lorg/joml/Matrix4f;Lnet/minecraftforge/client/event/RenderLevelStageEvent$Stage;Lnet/minecraft/world/phys/Vec3;Z)V",
            at = @At(value = "INVOKE", target = "Lnimble/portable_blueprints/client/BlueprintsPreviewMethods$BlueprintPreviewData;renderStructureCustomPosestack(Lcom/mojang/blaze3d/vertex/PoseStack;Lorg/joml/Matrix4f;Lnet/minecraftforge/client/event/RenderLevelStageEvent$Stage;Lnet/minecraft/world/phys/Vec3;Z)V", remap = false),
            remap = false,
            require = 0
    )
    private void heavybullet_applyShipRotationThenRender(
            BlueprintsPreviewMethods.BlueprintPreviewData self,
            PoseStack poseStack,
            Matrix4f projection,
            RenderLevelStageEvent.Stage stage,
            Vec3 originPos,
            boolean renderDeep
    ) {
        // 1) Applica rotazione della nave (se c'è) PRIMA del render esteso
        try {
            // Any failure in the lookup below is swallowed, so the render in step 2 always runs,
            // unrotated if need be.
            Minecraft mc = Minecraft.m_91087_();
            Level level = (mc != null) ? mc.f_91073_ : null;
            if (level != null) {
                // With no anchor or no managing ship, the pose stack is left as it was.
                BlockPos anchor = hb_getPreviewAnchor();
                if (anchor != null) {
                    Ship ship = VSGameUtilsKt.getShipManagingPos(level, anchor);
                    if (ship != null) {
                        // The ship's ship-to-world rotation is copied into a new Quaternionf and
                        // applied to the pose stack, so everything the render call draws
                        // afterwards is turned by the ship's orientation.
                        poseStack.m_252781_(new Quaternionf(ship.getTransform().getShipToWorldRotation()));
                    }
                }
            }
        } catch (Throwable ignored) {}

        // 2) Esegui il render “extended” con la modifica applicata
        self.renderStructureCustomPosestack(poseStack, projection, stage, originPos, renderDeep);
    }

    @Unique
    private static BlockPos hb_getPreviewAnchor() {
        // A forced preview takes priority, and its anchor is used even when null, with no fallback
        // to the reflected origin.
        if (PBPreviewController.isForcedPreview()) return PBPreviewController.getAnchor();
        // This may be null, in which case no rotation is applied.
        return PBReflectionCache.getVisualizeBlueprintOriginPosOrNull();
    }
}
