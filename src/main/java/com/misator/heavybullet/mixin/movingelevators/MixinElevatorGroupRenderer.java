/*
 * Replaces the moving-elevator renderer's block pass and block-entity pass so that a moving cage
 * whose anchor lies on a Valkyrien Skies ship is drawn at the ship's world position and rotation.
 * Both injected methods share the same flow. The pose is first shifted by minus the camera
 * position, so later translations are world coordinates. Each moving group's cage Y is
 * interpolated and its anchor found, and its render info is loaded into the client cage. The cage
 * is then drawn either through the ship-to-world transform or straight at its anchor. When there
 * is no client level or elevator capability, they return without cancelling, so the original
 * renderer runs.
 */
package com.misator.heavybullet.mixin.movingelevators;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.supermartijn642.movingelevators.elevator.ClientElevatorCage;
import com.supermartijn642.movingelevators.elevator.ElevatorGroup;
import com.supermartijn642.movingelevators.elevator.ElevatorGroupCapability;
import com.supermartijn642.movingelevators.elevator.ElevatorGroupRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.model.data.ModelData;

import org.joml.Matrix4dc;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.valkyrienskies.core.api.ships.Ship;
import org.valkyrienskies.mod.common.VSGameUtilsKt;

@Pseudo
@Mixin(value = ElevatorGroupRenderer.class, remap = false)
public abstract class MixinElevatorGroupRenderer {

    /**
     * Block pass. Once a level and capability exist, it always cancels the original method, so
     * this code alone draws every moving cage for the given render type.
     */
    @Inject(
        method = "renderBlocks(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/RenderType;Lnet/minecraft/client/renderer/MultiBufferSource;)V",
        at = @At("HEAD"), cancellable = true, remap = false
    )
    private static void heavybullet_renderBlocksTop(PoseStack poseStack, RenderType renderType, MultiBufferSource bufferSource, CallbackInfo ci) {
        // Both guards return before any pose change, so nothing has to be undone on this early
        // exit.
        Minecraft mc = Minecraft.m_91087_();
        Level level = mc != null ? mc.f_91073_ : null;
        if (level == null) return;
        ElevatorGroupCapability groupsCap = ElevatorGroupCapability.get(level);
        if (groupsCap == null) return;

        // Outer save that is restored just before the cancel. Subtracting the camera position here
        // means a translation by a world coordinate lands the cage where it should appear relative
        // to the viewer.
        poseStack.m_85836_();
        // With no camera available, the zero vector is used, which leaves coordinates unshifted.
        Vec3 camera = (mc.f_91063_ != null && mc.f_91063_.m_109153_() != null)
                ? mc.f_91063_.m_109153_().m_90583_() : Vec3.f_82478_;
        poseStack.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);

        BlockRenderDispatcher br = mc.m_91289_();

        // Fetched lazily on the first cage that gets past the filters, then shared by every later
        // group in this pass. If nothing is moving, no buffer is ever requested for the render
        // type.
        VertexConsumer buffer = null;

        for (ElevatorGroup group : groupsCap.getGroups()) {
            if (group == null || !group.isMoving()) continue;

            double lastY = group.getLastY();
            double currentY = group.getCurrentY();
            // This hook receives no partial tick, so it reads the client's current one for each
            // group.
            float partialTicks = mc.m_91296_();

            // Linear interpolation between ticks, e.g. lastY 10.0, currentY 11.0, partialTicks
            // 0.25 gives renderY 10.25.
            double renderY = lastY + (currentY - lastY) * partialTicks;

            Vec3 startLocal = group.getCageAnchorPos(renderY);

            // Math.floor rather than a cast, so negative coordinates round down: x = -0.5 becomes
            // block -1, not 0.
            BlockPos anchorLocalBlock = BlockPos.m_274561_(
                Math.floor(startLocal.f_82479_),
                Math.floor(startLocal.f_82480_),
                Math.floor(startLocal.f_82481_)
            );

            // Cages that are not client cages have no block arrays to draw, so they are skipped.
            Object raw = group.getCage();
            if (!(raw instanceof ClientElevatorCage)) continue;
            ClientElevatorCage cage = (ClientElevatorCage) raw;

            // Must run before the cage's blockStates and blockEntities arrays are read by the
            // helpers below.
            cage.loadRenderInfo(anchorLocalBlock, group);

            // The cage's own level is preferred for model data and lighting lookups. The client
            // level is used when it is null.
            Level fakeLevel = ClientElevatorCage.getFakeLevel();
            if (fakeLevel == null) fakeLevel = level;

            if (buffer == null) {
                buffer = bufferSource.m_6299_(renderType);
            }

            // The anchor block is in the coordinates the elevator works in. A non-null result
            // means those coordinates belong to a ship, so they must be mapped to world space
            // before drawing.
            Ship ship = VSGameUtilsKt.getShipManagingPos(level, anchorLocalBlock);
            if (ship != null) {
                Matrix4dc shipToWorld = ship.getTransform().getShipToWorld();
                // The exact fractional anchor, not the floored block, is transformed, so the drawn
                // cage moves smoothly within a block.
                Vector3d worldOrigin = shipToWorld.transformPosition(new Vector3d(startLocal.f_82479_, startLocal.f_82480_, startLocal.f_82481_), new Vector3d());
                Quaternionf shipRot = new Quaternionf(ship.getTransform().getShipToWorldRotation());

                // Translate, then rotate, so the per-block offsets applied in renderCageBlocks are
                // turned with the ship around the cage's world origin. The inner save keeps this
                // rotation from leaking into the next group.
                poseStack.m_85836_();
                poseStack.m_85837_(worldOrigin.x, worldOrigin.y, worldOrigin.z);
                poseStack.m_252781_(shipRot);

                renderCageBlocks(br, poseStack, buffer, renderType, fakeLevel, cage, anchorLocalBlock, group);

                poseStack.m_85849_();
            } else {
                // Off a ship, no rotation is applied and the fractional anchor is added directly
                // to each block offset.
                renderCageBlocksWorldSpace(br, poseStack, buffer, renderType, fakeLevel, cage, startLocal, anchorLocalBlock, group);
            }
        }

        // Restores the save from the top of the method; every inner save inside the loop has
        // already been restored.
        poseStack.m_85849_();
        ci.cancel();
    }

    /**
     * Block-entity pass, with the same structure as the block pass. It uses the partial tick it is
     * handed and passes the whole buffer source through, because block-entity renderers choose
     * their own buffers.
     */
    @Inject(
        method = "renderBlockEntities(Lcom/mojang/blaze3d/vertex/PoseStack;FLnet/minecraft/client/renderer/MultiBufferSource;)V",
        at = @At("HEAD"), cancellable = true, remap = false
    )
    private static void heavybullet_renderBEsTop(PoseStack poseStack, float partialTicks, MultiBufferSource bufferSource, CallbackInfo ci) {
        Minecraft mc = Minecraft.m_91087_();
        Level level = mc != null ? mc.f_91073_ : null;
        if (level == null) return;
        ElevatorGroupCapability groupsCap = ElevatorGroupCapability.get(level);
        if (groupsCap == null) return;

        poseStack.m_85836_();
        Vec3 camera = (mc.f_91063_ != null && mc.f_91063_.m_109153_() != null)
                ? mc.f_91063_.m_109153_().m_90583_() : Vec3.f_82478_;
        poseStack.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);

        BlockEntityRenderDispatcher berd = mc.m_167982_();

        for (ElevatorGroup group : groupsCap.getGroups()) {
            if (group == null || !group.isMoving()) continue;

            double lastY = group.getLastY();
            double currentY = group.getCurrentY();
            // Same interpolation as the block pass, but with the partial tick supplied to this
            // hook.
            double renderY = lastY + (currentY - lastY) * partialTicks;
            Vec3 startLocal = group.getCageAnchorPos(renderY);
            BlockPos anchorLocalBlock = BlockPos.m_274561_(Math.floor(startLocal.f_82479_), Math.floor(startLocal.f_82480_), Math.floor(startLocal.f_82481_));

            Object raw = group.getCage();
            if (!(raw instanceof ClientElevatorCage)) continue;
            ClientElevatorCage cage = (ClientElevatorCage) raw;

            cage.loadRenderInfo(anchorLocalBlock, group);

            Ship ship = VSGameUtilsKt.getShipManagingPos(level, anchorLocalBlock);
            if (ship != null) {
                Matrix4dc shipToWorld = ship.getTransform().getShipToWorld();
                Vector3d worldOrigin = shipToWorld.transformPosition(new Vector3d(startLocal.f_82479_, startLocal.f_82480_, startLocal.f_82481_), new Vector3d());
                Quaternionf shipRot = new Quaternionf(ship.getTransform().getShipToWorldRotation());

                poseStack.m_85836_();
                poseStack.m_85837_(worldOrigin.x, worldOrigin.y, worldOrigin.z);
                poseStack.m_252781_(shipRot);

                // The pose here already holds the ship's rotation at the cage origin, so block
                // entities are turned with the ship.
                renderCageBEs(poseStack, bufferSource, berd, cage, group);

                poseStack.m_85849_();
            } else {
                renderCageBEsWorldSpace(poseStack, bufferSource, berd, cage, group, startLocal);
            }
        }

        poseStack.m_85849_();
        ci.cancel();
    }

    /**
     * Draws every cage block whose model belongs in the current render type, relative to a pose
     * already placed and rotated at the cage origin. It walks the group's cage size but tolerates
     * arrays that are null or shorter than that size by skipping the missing cells. Model data and
     * the render call get pos, the block's position in the elevator's own coordinates, so lookups
     * through fakeLevel use those coordinates.
     */
    private static void renderCageBlocks(BlockRenderDispatcher br, PoseStack poseStack, VertexConsumer buffer, RenderType renderType, Level fakeLevel, ClientElevatorCage cage, BlockPos anchorLocalBlock, ElevatorGroup group) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int sx = group.getCageSizeX(), sy = group.getCageSizeY(), sz = group.getCageSizeZ();

        for (int x = 0; x < sx; x++) {
            if (cage.blockStates == null || x >= cage.blockStates.length || cage.blockStates[x] == null) continue;
            for (int y = 0; y < sy; y++) {
                if (y >= cage.blockStates[x].length || cage.blockStates[x][y] == null) continue;
                for (int z = 0; z < sz; z++) {
                    if (z >= cage.blockStates[x][y].length) continue;
                    BlockState state = cage.blockStates[x][y][z];
                    if (state == null) continue;
                    // Only model-shaped blocks are drawn here; other shapes produce no baked-model
                    // output in this pass.
                    if (state.m_60799_() != RenderShape.MODEL) continue;

                    poseStack.m_85836_();
                    poseStack.m_85837_(x, y, z);

                    // A block entity is looked up only when every array level exists and is long
                    // enough; otherwise the block renders with empty model data.
                    BlockEntity be = (cage.blockEntities != null && x < cage.blockEntities.length && cage.blockEntities[x] != null && y < cage.blockEntities[x].length && cage.blockEntities[x][y] != null && z < cage.blockEntities[x][y].length)
                        ? cage.blockEntities[x][y][z] : null;

                    BakedModel model = br.m_110910_(state);
                    ModelData modelData = be == null ? ModelData.EMPTY : be.getModelData();

                    // Integer offset from the floored anchor, e.g. anchor (3, 64, -7) plus (1, 0,
                    // 2) gives (4, 64, -5).
                    pos.m_122178_(anchorLocalBlock.m_123341_() + x, anchorLocalBlock.m_123342_() + y, anchorLocalBlock.m_123343_() + z);

                    try {
                        // If the model throws, the data from the block entity (or EMPTY) is kept
                        // and rendering continues.
                        modelData = model.getModelData(fakeLevel, pos, state, modelData);
                    } catch (Throwable ignored) {}

                    // A block is drawn only in layers its model reports. Any exception from that
                    // query counts as not in this layer, so the block is skipped rather than
                    // breaking the whole pass.
                    boolean layerOk = false;
                    try {
                        if (model.getRenderTypes(state, fakeLevel.m_213780_(), modelData).contains(renderType)) {
                            layerOk = true;
                        }
                    } catch (Throwable ignored) {
                        layerOk = false;
                    }

                    if (layerOk) {
                        br.renderBatched(state, pos, fakeLevel, poseStack, buffer, true, fakeLevel.m_213780_(), modelData, renderType);
                    }

                    poseStack.m_85849_();
                }
            }
        }
    }

    /**
     * Same as renderCageBlocks except that each block is translated to its world position
     * directly, with no rotation. pos still uses the floored anchor so model lookups match the
     * ship path.
     */
    private static void renderCageBlocksWorldSpace(BlockRenderDispatcher br, PoseStack poseStack, VertexConsumer buffer, RenderType renderType, Level fakeLevel, ClientElevatorCage cage, Vec3 startLocal, BlockPos anchorLocalBlock, ElevatorGroup group) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int sx = group.getCageSizeX(), sy = group.getCageSizeY(), sz = group.getCageSizeZ();

        for (int x = 0; x < sx; x++) {
            if (cage.blockStates == null || x >= cage.blockStates.length || cage.blockStates[x] == null) continue;
            for (int y = 0; y < sy; y++) {
                if (y >= cage.blockStates[x].length || cage.blockStates[x][y] == null) continue;
                for (int z = 0; z < sz; z++) {
                    if (z >= cage.blockStates[x][y].length) continue;
                    BlockState state = cage.blockStates[x][y][z];
                    if (state == null) continue;
                    if (state.m_60799_() != RenderShape.MODEL) continue;

                    poseStack.m_85836_();
                    // The fractional anchor is kept, e.g. startLocal (3.0, 64.25, -7.0) plus
                    // offset (1, 0, 2) draws at (4.0, 64.25, -5.0).
                    poseStack.m_85837_(startLocal.f_82479_ + x, startLocal.f_82480_ + y, startLocal.f_82481_ + z);

                    BlockEntity be = (cage.blockEntities != null && x < cage.blockEntities.length && cage.blockEntities[x] != null && y < cage.blockEntities[x].length && cage.blockEntities[x][y] != null && z < cage.blockEntities[x][y].length) ? cage.blockEntities[x][y][z] : null;
                    BakedModel model = br.m_110910_(state);
                    ModelData modelData = be == null ? ModelData.EMPTY : be.getModelData();

                    pos.m_122178_(anchorLocalBlock.m_123341_() + x, anchorLocalBlock.m_123342_() + y, anchorLocalBlock.m_123343_() + z);

                    try {
                        modelData = model.getModelData(fakeLevel, pos, state, modelData);
                    } catch (Throwable ignored) {}

                    boolean layerOk = false;
                    try {
                        if (model.getRenderTypes(state, fakeLevel.m_213780_(), modelData).contains(renderType)) {
                            layerOk = true;
                        }
                    } catch (Throwable ignored) {
                        layerOk = false;
                    }

                    if (layerOk) {
                        br.renderBatched(state, pos, fakeLevel, poseStack, buffer, true, fakeLevel.m_213780_(), modelData, renderType);
                    }

                    poseStack.m_85849_();
                }
            }
        }
    }

    /**
     * Renders each non-null block entity at its integer offset inside the already rotated cage
     * pose, with the same bounds tolerance as the block helpers.
     */
    private static void renderCageBEs(PoseStack poseStack, MultiBufferSource bufferSource, BlockEntityRenderDispatcher berd, ClientElevatorCage cage, ElevatorGroup group) {
        int sx = group.getCageSizeX(), sy = group.getCageSizeY(), sz = group.getCageSizeZ();
        for (int x = 0; x < sx; x++) {
            if (cage.blockEntities == null || x >= cage.blockEntities.length || cage.blockEntities[x] == null) continue;
            for (int y = 0; y < sy; y++) {
                if (y >= cage.blockEntities[x].length || cage.blockEntities[x][y] == null) continue;
                for (int z = 0; z < sz; z++) {
                    if (z >= cage.blockEntities[x][y].length) continue;
                    BlockEntity be = cage.blockEntities[x][y][z];
                    if (be == null) continue;

                    poseStack.m_85836_();
                    poseStack.m_85837_(x, y, z);
                    // Always passes 0.0 as the partial tick, whatever value the caller received.
                    berd.m_112267_(be, 0.0f, poseStack, bufferSource);
                    poseStack.m_85849_();
                }
            }
        }
    }

    /**
     * World-space variant of renderCageBEs: offsets are added to the fractional anchor and no
     * rotation is applied.
     */
    private static void renderCageBEsWorldSpace(PoseStack poseStack, MultiBufferSource bufferSource, BlockEntityRenderDispatcher berd, ClientElevatorCage cage, ElevatorGroup group, Vec3 startLocal) {
        int sx = group.getCageSizeX(), sy = group.getCageSizeY(), sz = group.getCageSizeZ();
        for (int x = 0; x < sx; x++) {
            if (cage.blockEntities == null || x >= cage.blockEntities.length || cage.blockEntities[x] == null) continue;
            for (int y = 0; y < sy; y++) {
                if (y >= cage.blockEntities[x].length || cage.blockEntities[x][y] == null) continue;
                for (int z = 0; z < sz; z++) {
                    if (z >= cage.blockEntities[x][y].length) continue;
                    BlockEntity be = cage.blockEntities[x][y][z];
                    if (be == null) continue;

                    poseStack.m_85836_();
                    poseStack.m_85837_(startLocal.f_82479_ + x, startLocal.f_82480_ + y, startLocal.f_82481_ + z);
                    berd.m_112267_(be, 0.0f, poseStack, bufferSource);
                    poseStack.m_85849_();
                }
            }
        }
    }
}
