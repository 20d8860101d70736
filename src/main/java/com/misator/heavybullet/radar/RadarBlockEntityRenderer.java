/*
 * Draws the rotor of a radar block whose POWERED property is present and true, and turns it only
 * when the scan mode from RadarJourneyMapPlugin is PASSIVE or ACTIVE.
 */
package com.misator.heavybullet.radar;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.misator.heavybullet.ModBlocks;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.level.block.state.BlockState;

public class RadarBlockEntityRenderer implements BlockEntityRenderer<RadarBlockEntity> {

    public RadarBlockEntityRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void m_6922_(RadarBlockEntity tile, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int light, int overlay) {
        BlockState state = tile.m_58900_();
        boolean powered = false;
        if (state.m_61138_(RadarBlock.POWERED)) {
            powered = state.m_61143_(RadarBlock.POWERED);
        }
        RadarScanMode mode = RadarJourneyMapPlugin.getCurrentScanMode();
        // An unpowered radar draws no rotor at all, not a still one.
        if (!powered) {
            return;
        }
        poseStack.m_85836_();
        // The 0.5 offsets on both sides of the rotation put the pivot at the block's centre, so
        // the rotor turns in place; an angle of 0 skips the rotation.
        poseStack.m_85837_(0.5, 0.5, 0.5);
        if (mode == RadarScanMode.PASSIVE || mode == RadarScanMode.ACTIVE) {
            float angle = tile.getRotationAngle(partialTicks);
            if (angle != 0) {
                poseStack.m_252781_(Axis.f_252436_.m_252977_(angle));
            }
        }
        poseStack.m_85837_(-0.5, -0.5, -0.5);

        // Render the radar rotor block model
        renderRotorBlockModel(tile, poseStack, buffer, light, overlay);

        poseStack.m_85849_();
    }

    /**
     * Renders the radar rotor block model using the registered RADARBLOCK_ROTOR block.
     */
    private void renderRotorBlockModel(RadarBlockEntity tile, PoseStack poseStack, MultiBufferSource buffer, int light, int overlay) {
        // Always draws the default state of the rotor block, so the rotor's look does not depend
        // on the radar block's own state.
        Minecraft mc = Minecraft.m_91087_();
        // Получаем дефолтный стейт вашего ротора
        BlockState rotorState = ModBlocks.RADARBLOCK_ROTOR.get().m_49966_();
        mc.m_91289_().m_110912_(rotorState, poseStack, buffer, light, overlay);
    }

}
