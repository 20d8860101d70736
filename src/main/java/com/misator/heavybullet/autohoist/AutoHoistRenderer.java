/*
 * Turns each hoist's extended chain length into a vertical world-space segment each frame and
 * hands it to AutoHoistActiveClient, which the world renderer later reads to draw the chain; this
 * class emits no geometry itself.
 */
package com.misator.heavybullet.autohoist;

import com.mojang.blaze3d.vertex.PoseStack;
import com.misator.heavybullet.util.VS2ClientTransforms;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.phys.Vec3;

public class AutoHoistRenderer implements BlockEntityRenderer<AutoHoistBlockEntity> {

    // Chain thickness reported to the world renderer
    private static final double RADIUS = 0.2;

    public AutoHoistRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void m_6922_(AutoHoistBlockEntity be, float partialTicks, PoseStack pose, MultiBufferSource buffers, int packedLight, int packedOverlay) {
        double len = be.getCurrentExtendedLength();
        // A retracted hoist (length at most 0.001) reports no segment this frame.
        if (len <= 0.001) return;

        // Top anchor is in WORLD coordinates
        Vec3 topWorld = VS2ClientTransforms.shipLocalBlockCenterToWorld(be.m_58899_());
        if (topWorld == null) {
            // With no transformed center, the block's own center (position plus 0.5 per axis)
            // serves as the top.
            topWorld = new Vec3(be.m_58899_().m_123341_() + 0.5, be.m_58899_().m_123342_() + 0.5, be.m_58899_().m_123343_() + 0.5);
        }

        // The bottom hangs straight down in world space, e.g. top y 64.5 with length 3 gives
        // bottom y 61.5.
        Vec3 bottomWorld = new Vec3(topWorld.f_82479_, topWorld.f_82480_ - len, topWorld.f_82481_);
        AutoHoistActiveClient.report(be.m_58899_(), topWorld, bottomWorld, RADIUS);
    }

    @Override
    public boolean m_5932_(AutoHoistBlockEntity be) { return true; }

    @Override
    public int m_142163_() { return 192; }
}
