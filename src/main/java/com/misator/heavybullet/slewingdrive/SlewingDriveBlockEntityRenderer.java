/*
 * Draws the spinning rotor for an active slewing drive on the client. The render method reads
 * ACTIVE and FACING from the block state and looks up the spin angle in the client cache by the
 * entity's remembered pseudo id. If that fails, it reuses the last angle drawn at the same
 * position, and it records whichever angle it settles on, even while inactive. The rotor model is
 * then turned about the block centre along the facing axis by applyFacingAxisRotation and drawn
 * into three render types. Failed lookups fall back to defaults or skip the frame, and drawing
 * errors are swallowed.
 */
package com.misator.heavybullet.slewingdrive;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.misator.heavybullet.ModBlocks;
import com.misator.heavybullet.slewingdrive.client.SlewingDriveTorqueAngleClientCache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

/**
 * BlockEntity renderer for {@link SlewingDriveBlockEntity}.
 *
 * <p>While the drive is active, renders the rotor model
 * ({@code heavybullet:slewing_drive_rotor}) and spins it around the
 * facing axis.
 *
 * <p>The angle comes from {@link SlewingDriveTorqueAngleClientCache}.
 */
public class SlewingDriveBlockEntityRenderer implements BlockEntityRenderer<SlewingDriveBlockEntity> {

    /**
     * Looked up fresh from the model manager on every render call rather than held as a baked
     * model.
     */
    private static final ModelResourceLocation ROTOR_MODEL = new ModelResourceLocation(
            new ResourceLocation("heavybullet", "slewing_drive_rotor"),
            ""
    );

    /**
     * Static, so all renderer instances share it; keyed by block position, it lets a drive whose
     * cached angle is missing keep its last pose instead of snapping to zero.
     */
    private static final Map<BlockPos, Double> lastTwistRadByBePos = new ConcurrentHashMap<>();

    public SlewingDriveBlockEntityRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void m_6922_(
            SlewingDriveBlockEntity be,
            float partialTicks,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int light,
            int overlay
    ) {
        if (be == null) return;

        BlockState state = be.m_58900_();
        if (state == null) return;

        BlockPos pos = be.m_58899_();

        // A state without the ACTIVE property counts as inactive instead of throwing.
        boolean active = state.m_61138_(SlewingDriveBlock.ACTIVE) && Boolean.TRUE.equals(state.m_61143_(SlewingDriveBlock.ACTIVE));
        Direction face;
        try {
            face = state.m_61143_(SlewingDriveBlock.FACING);
        } catch (Throwable ignored) {
            face = Direction.UP;
        }

        long pseudoId;
        try {
            // A value of 0 means no pseudo id, which skips the cache lookup below and goes
            // straight to the fallback.
            pseudoId = be.getRememberedPseudoIdForClient();
        } catch (Throwable ignored) {
            pseudoId = 0L;
        }

        Minecraft mc = Minecraft.m_91087_();
        if (mc == null) return;

        BakedModel baked;
        boolean bakedMissing;
        try {
            baked = mc.m_91304_().m_119422_(ROTOR_MODEL);
            // The model counts as missing when the lookup is null or returns the very same object
            // as m_119409_.
            bakedMissing = (baked == null || mc.m_91304_().m_119409_() == baked);
        } catch (Throwable ignored) {
            return;
        }

        final BlockState rotorState;
        try {
            // The rotor block's default state is passed with the baked model to the block
            // renderer.
            rotorState = ModBlocks.SLEWING_DRIVE_ROTOR.get().m_49966_();
            if (rotorState == null) return;
        } catch (Throwable ignored) {
            return;
        }

        // Spin angle: cache first, fallback to last rendered (anti-blink), else zero.
        double twistRad = Double.NaN;
        if (pseudoId != 0L) {
            double cacheRad = SlewingDriveTorqueAngleClientCache.getOrNaN(pseudoId);
            if (Double.isFinite(cacheRad)) {
                twistRad = cacheRad;
            }
        }
        // For example, if the cache has no finite angle yet, a position that last drew at 1.2 rad
        // reuses 1.2; a position never drawn uses 0.0.
        if (!Double.isFinite(twistRad)) {
            Double last = pos == null ? null : lastTwistRadByBePos.get(pos);
            twistRad = (last != null && Double.isFinite(last)) ? last : 0.0;
        }
        // Recorded even while the drive is inactive, so the latest angle is ready when it becomes
        // active again.
        if (pos != null && Double.isFinite(twistRad)) {
            lastTwistRadByBePos.put(pos, twistRad);
        }

        // The rotor is only rendered while the drive is active.
        if (!active) {
            return;
        }

        // If model is truly missing, do not render anything.
        if (bakedMissing) {
            return;
        }

        // The push and the pop in finally bracket the transform, keeping the stack balanced even
        // if drawing throws.
        poseStack.m_85836_();
        try {
            // Translating to the centre, rotating, then translating back makes the rotor turn
            // about the block centre rather than its corner.
            poseStack.m_85837_(0.5, 0.5, 0.5);
            applyFacingAxisRotation(poseStack, face, (float) twistRad);
            poseStack.m_85837_(-0.5, -0.5, -0.5);

            // The same model is drawn into three render-type buffers, each with a white tint and
            // the block's light and overlay.
            mc.m_91289_().m_110937_().m_111067_(
                    poseStack.m_85850_(),
                    buffer.m_6299_(RenderType.m_110451_()),
                    rotorState,
                    baked,
                    1.0f, 1.0f, 1.0f,
                    light,
                    overlay
            );

            mc.m_91289_().m_110937_().m_111067_(
                    poseStack.m_85850_(),
                    buffer.m_6299_(RenderType.m_110463_()),
                    rotorState,
                    baked,
                    1.0f, 1.0f, 1.0f,
                    light,
                    overlay
            );

            mc.m_91289_().m_110937_().m_111067_(
                    poseStack.m_85850_(),
                    buffer.m_6299_(RenderType.m_110457_()),
                    rotorState,
                    baked,
                    1.0f, 1.0f, 1.0f,
                    light,
                    overlay
            );

        } catch (Throwable ignored) {
            // do not crash renderer
        } finally {
            poseStack.m_85849_();
        }
    }

    private static void applyFacingAxisRotation(PoseStack poseStack, Direction face, float radians) {
        // A null face leaves the pose unrotated.
        if (poseStack == null || face == null) return;

        // Negative-facing drives spin the opposite way around the axis.
        float signed = (face.m_122421_() == Direction.AxisDirection.POSITIVE) ? radians : -radians;

        // For example, face WEST with 1.0 rad rotates by -1.0 about the X axis, while face EAST
        // rotates by +1.0 about the same axis.
        switch (face.m_122434_()) {
            case X -> poseStack.m_252781_(Axis.f_252529_.m_252961_(signed));
            case Y -> poseStack.m_252781_(Axis.f_252436_.m_252961_(signed));
            case Z -> poseStack.m_252781_(Axis.f_252403_.m_252961_(signed));
            default -> {}
        }
    }
}
