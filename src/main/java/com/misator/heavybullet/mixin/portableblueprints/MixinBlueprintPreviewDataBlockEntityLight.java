/*
 * Intercepts each single-block render inside the target's renderStructureCustomPosestack. In icon
 * mode each such call first marks PBIconGenerationGuard. Full-bright light is replaced by a fixed
 * preview light when PBLightScope asks for it. Blocks whose render shape is ENTITYBLOCK_ANIMATED
 * are drawn through a newly created block entity at the position from
 * PBPreviewSingleRenderPosScope. All other blocks go to the dispatcher's renderSingleBlock, which
 * gets a default RenderType when none was passed.
 */
package com.misator.heavybullet.mixin.portableblueprints;

import com.mojang.blaze3d.vertex.PoseStack;
import com.misator.heavybullet.portableblueprints.PBIconGenerationGuard;
import com.misator.heavybullet.portableblueprints.PBIconRenderScope;
import com.misator.heavybullet.portableblueprints.PBLightScope;
import com.misator.heavybullet.portableblueprints.PBPreviewSingleRenderPosScope;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

import nimble.portable_blueprints.client.BlueprintsPreviewMethods;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = "nimble.portable_blueprints.client.BlueprintsPreviewMethods$BlueprintPreviewData", remap = false)
public abstract class MixinBlueprintPreviewDataBlockEntityLight {

    /**
     * Packed light from LightTexture.m_109885_(0, 15), computed once and used in place of
     * full-bright light while the preview light scope is active.
     */
    @Unique
    private static final int HB_PREVIEW_PACKED_LIGHT = LightTexture.m_109885_(0, 15);

    /**
     * True only when hideAllHud is set and ConvertStructureToTextureDataInput is non-null and
     * non-empty; any throwable while reading them gives false.
     */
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
     * Returns true only after the block entity renderer was actually called; false tells the
     * caller to fall through to the normal single-block path.
     */
    @Unique
    private static boolean hb_tryRenderAnimatedAsBlockEntity(
            BlockState state,
            PoseStack poseStack,
            MultiBufferSource buffers,
            int packedLight,
            int packedOverlay
    ) {
        if (state == null || poseStack == null || buffers == null) return false;

        RenderShape shape;
        try {
            shape = state.m_60799_();
        } catch (Throwable ignored) {
            return false;
        }

        // Only animated entity blocks take this path; models for every other shape stay with the
        // dispatcher.
        if (shape != RenderShape.ENTITYBLOCK_ANIMATED) return false;

        if (!(state.m_60734_() instanceof EntityBlock eb)) return false;

        // The position comes from a scope set by other code; without it no block entity can be
        // created, so this falls back.
        BlockPos pos = PBPreviewSingleRenderPosScope.get();
        if (pos == null) return false;

        Minecraft mc;
        try {
            mc = Minecraft.m_91087_();
        } catch (Throwable ignored) {
            mc = null;
        }
        if (mc == null) return false;

        BlockEntity be;
        try {
            // A new block entity is created from the block for this position and state on each
            // call; a throwable or a null result means a fallback to the model path.
            be = eb.m_142194_(pos, state);
        } catch (Throwable ignored) {
            be = null;
        }

        if (be == null) return false;

        try {
            // The begin call is matched by the end call in finally, so the scope is closed even
            // when rendering throws.
            PBIconRenderScope.beginBlueprintBeRender();
            // The renderer obtained from the client through m_167982_ gets the block entity with
            // the caller's pose stack, buffers, adjusted light and overlay.
            mc.m_167982_().m_112272_(be, poseStack, buffers, packedLight, packedOverlay);
            return true;
        } catch (Throwable ignored) {
            return false;
        } finally {
            PBIconRenderScope.endBlueprintBeRender();
        }
    }

    /**
     * remap = true because the redirected call is a game method, not a method of the target mod;
     * require = 0 keeps loading going if no call matches.
     */
    @Redirect(
            method = "renderStructureCustomPosestack(Lcom/mojang/blaze3d/vertex/PoseStack;Lorg/joml/Matrix4f;Lnet/minecraftforge/client/event/RenderLevelStageEvent$Stage;Lnet/minecraft/world/phys/Vec3;Z)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/block/BlockRenderDispatcher;renderSingleBlock(Lnet/minecraft/world/level/block/state/BlockState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;IILnet/minecraftforge/client/model/data/ModelData;Lnet/minecraft/client/renderer/RenderType;)V"
            ),
            remap = true,
            require = 0
    )
    private void heavybullet_fixSingleRenderLightAndRenderType(
            BlockRenderDispatcher dispatcher,
            BlockState state,
            PoseStack poseStack,
            MultiBufferSource buffers,
            int packedLight,
            int packedOverlay,
            ModelData modelData,
            RenderType renderType
    ) {
        // The marker is set for every single-block render in icon mode, including those later
        // drawn as block entities.
        if (hb_isIconMode()) {
            PBIconGenerationGuard.markSingleRenderNow();
        }

        // Only the exact full-bright value is swapped: for example, 0x00F000F0 with the scope
        // active becomes HB_PREVIEW_PACKED_LIGHT, while any other packed light passes unchanged.
        int light = packedLight;

        // 0x00F000F0 is full-bright packed light
        if (PBLightScope.shouldApplyPreviewLight() && packedLight == 0x00F000F0) {
            light = HB_PREVIEW_PACKED_LIGHT;
        }

        // Returning here skips the dispatcher, so an animated block drawn as a block entity is not
        // also drawn as a model.
        if (hb_tryRenderAnimatedAsBlockEntity(state, poseStack, buffers, light, packedOverlay)) {
            return;
        }

        // A null render type would be passed on to the dispatcher, so RenderType.m_110451_() is
        // used in its place.
        RenderType rt = renderType != null ? renderType : RenderType.m_110451_();

        dispatcher.renderSingleBlock(state, poseStack, buffers, light, packedOverlay, modelData, rt);
    }
}
