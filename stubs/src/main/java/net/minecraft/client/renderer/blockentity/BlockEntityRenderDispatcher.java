// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;

public class BlockEntityRenderDispatcher {
    /**
     * Always false; Minecraft draws and returns true when a renderer exists.
     */
    public <E extends BlockEntity> boolean m_112272_(E blockEntity, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        return false;
    }

    public <E extends BlockEntity> void m_112267_(
E blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource) {
    }
}
