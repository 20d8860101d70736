package com.misator.heavybullet.mixin.jm;

import com.mojang.blaze3d.vertex.PoseStack;

import journeymap.client.api.display.Context;
import journeymap.client.render.draw.DrawPolygonStep;
import journeymap.client.render.map.GridRenderer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = DrawPolygonStep.class, remap = false)
public abstract class DrawPolygonStepMinimapRenderGateMixin {

    /**
     * Redirects the BlockPos.m_123314_(Vec3i,double) range check inside
     * DrawPolygonStep.updatePositions().
     *
     * Forces this check to return true ONLY when we're rendering the Minimap (Context.UI.Minimap).
     * The enclosing GridRenderer is taken from the target method's arguments.
     */
    @Redirect(
        method = "updatePositions(Lcom/mojang/blaze3d/vertex/PoseStack;Ljourneymap/client/render/map/GridRenderer;D)V",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/core/BlockPos;m_123314_(Lnet/minecraft/core/Vec3i;D)Z"
        )
    )
    private boolean heavybullet_jm_minimapPolygonGateOverride(
            BlockPos instance,
            Vec3i node,
            double viewDistSq,
            PoseStack poseStack,
            GridRenderer gridDefault,
            double rotation
    ) {
        // Force "true" (in-range) ONLY for minimap grid renderer.
        try {
            // A null renderer or UI state, or any exception, falls through to the real range
            // check.
            if (gridDefault != null && gridDefault.getUIState() != null) {
                if (gridDefault.getUIState().ui == Context.UI.Minimap) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }

        // Every non-minimap context keeps the original distance test with the same arguments.
        return instance.m_123314_(node, viewDistSq);
    }
}
