/*
 * Draws the rotor block model of a powered gyro stabilizer, spinning about the block center by the
 * angle from getRotationAngleFast. Unpowered blocks return early and draw nothing here.
 */
package com.misator.heavybullet.gyrostabilizer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.level.block.state.BlockState;

public class GyroStabilizerBlockEntityRenderer implements BlockEntityRenderer<GyroStabilizerBlockEntity> {
    public GyroStabilizerBlockEntityRenderer(BlockEntityRendererProvider.Context ctx) { }

    @Override
    public void m_6922_(GyroStabilizerBlockEntity tile, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int light, int overlay) {
        BlockState state = tile.m_58900_();

        boolean powered = false;
        if (state.m_61138_(GyroStabilizerBlock.POWERED)) {
            powered = state.m_61143_(GyroStabilizerBlock.POWERED);
        }
        if (!powered) return;

        // The push here and the pop at the end keep the rotation from leaking into later
        // rendering.
        poseStack.m_85836_();
        // Moving to the center, rotating, then moving back makes the model, laid out in block
        // space from 0 to 1, spin in place rather than about a corner.
        poseStack.m_85837_(0.5, 0.5, 0.5);

        // Используем БЫСТРЫЙ метод рендеринга
        float angle = tile.getRotationAngleFast(partialTicks);
        // A zero angle skips the rotation.
        if (angle != 0) {
            poseStack.m_252781_(Axis.f_252436_.m_252977_(angle));
        }

        poseStack.m_85837_(-0.5, -0.5, -0.5);
        renderRotorBlockModel(tile, poseStack, buffer, light, overlay);
        poseStack.m_85849_();
    }

    private void renderRotorBlockModel(GyroStabilizerBlockEntity tile, PoseStack poseStack, MultiBufferSource buffer, int light, int overlay) {
        Minecraft mc = Minecraft.m_91087_();
        // Use the block model for the rotor
        BlockState rotorState =
                com.misator.heavybullet.ModBlocks.GYROSTABILIZER_ROTOR.get().m_49966_();
        // Renders the rotor block's default state, not this block's own state, with the incoming
        // light and overlay.
        mc.m_91289_().m_110912_(
                rotorState,
                poseStack,
                buffer,
                light,
                overlay
        );
    }
}
