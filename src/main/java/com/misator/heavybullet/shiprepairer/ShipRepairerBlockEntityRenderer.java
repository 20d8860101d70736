/*
 * Draws a ship repairer's rotor model turned by an angle that changes from frame to frame. Nothing
 * is drawn unless the block state defines REPAIRING, that property is true and the block entity's
 * angle is non-zero. m_6922_ reads the angle from the block entity and rotates the pose about a
 * pivot set off the block centre. renderRotorBlockModel then hands the default state of the rotor
 * block to the client's m_91289_ for drawing.
 */
package com.misator.heavybullet.shiprepairer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.misator.heavybullet.ModBlocks;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.level.block.state.BlockState;

public class ShipRepairerBlockEntityRenderer implements BlockEntityRenderer<ShipRepairerBlockEntity> {

    public ShipRepairerBlockEntityRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    @Override
    public void m_6922_(ShipRepairerBlockEntity tile, float partialTicks, PoseStack poseStack,
                        MultiBufferSource buffer, int light, int overlay) {
        if (tile == null) return;

        BlockState state = tile.m_58900_();

        // Checking that the state defines REPAIRING first means the value lookup on the next line
        // only runs on states that have the property.
        if (!state.m_61138_(ShipRepairerBlock.REPAIRING)) return;
        boolean repairing = state.m_61143_(ShipRepairerBlock.REPAIRING);
        if (!repairing) return;

        float angle = tile.getRotationAngle(partialTicks);
        // A zero angle skips drawing entirely, so the rotor is not shown at all rather than shown
        // unturned.
        if (angle == 0.0f) return;

        poseStack.m_85836_();

        // rotor pivot, offset from the block centre
        double dx = -0.125;
        double dy =  0.125;
        // Worked pivot: px = 0.5 - 0.125 = 0.375 and py = 0.5 + 0.125 = 0.625, so the rotor turns
        // about (0.375, 0.625, 0.5) rather than the block centre.
        double px = 0.5 + dx;
        double py = 0.5 + dy;
        double pz = 0.5;

        poseStack.m_85837_(px, py, pz);
        poseStack.m_252781_(Axis.f_252529_.m_252977_(angle));
        poseStack.m_85837_(-px, -py, -pz);

        renderRotorBlockModel(poseStack, buffer, light, overlay);

        // Paired with m_85836_ above; every early return comes before that call, so any path that
        // opens the pair also closes it.
        poseStack.m_85849_();
    }

    private static void renderRotorBlockModel(PoseStack poseStack, MultiBufferSource buffer, int light, int overlay) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null) return;
        mc.m_91289_().m_110912_(
                ModBlocks.SHIP_REPAIRER_ROTOR.get().m_49966_(),
                poseStack,
                buffer,
                light,
                overlay
        );
    }
}
