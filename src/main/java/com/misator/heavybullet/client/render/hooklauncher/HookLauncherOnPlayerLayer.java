/*
 * Adds a player render layer that draws the stack from HookLauncherCuriosAccess fixed to the
 * torso. It skips spectators, invisible players and empty stacks. Offset, rotation and scale come
 * from the common config, with built-in defaults. They are applied after the body part's
 * transform, so the item moves with the torso.
 */
package com.misator.heavybullet.client.render.hooklauncher;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.misator.heavybullet.client.curios.HookLauncherCuriosAccess;
import com.misator.heavybullet.config.ModConfigHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class HookLauncherOnPlayerLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    public HookLauncherOnPlayerLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight, AbstractClientPlayer player, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        if (player == null || player.m_5833_() || player.m_20145_()) {
            return;
        }

        ItemStack stack = HookLauncherCuriosAccess.getRenderedStack(player);
        if (stack.m_41619_()) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        if (mc == null) {
            return;
        }

        ItemRenderer itemRenderer = mc.m_91291_();
        if (itemRenderer == null) {
            return;
        }

        // These defaults are used when the config is absent or a read throws. A failure partway
        // keeps the values already read before it.
        double offX = 0.0D;
        double offY = 0.35D;
        double offZ = 0.18D;

        double rotX = 90.0D;
        double rotY = 0.0D;
        double rotZ = 180.0D;

        double scale = 0.55D;

        try {
            if (ModConfigHandler.COMMON != null) {
                offX = ModConfigHandler.COMMON.hookLauncherBackSlotOffsetX.get();
                offY = ModConfigHandler.COMMON.hookLauncherBackSlotOffsetY.get();
                offZ = ModConfigHandler.COMMON.hookLauncherBackSlotOffsetZ.get();

                rotX = ModConfigHandler.COMMON.hookLauncherBackSlotRotXDeg.get();
                rotY = ModConfigHandler.COMMON.hookLauncherBackSlotRotYDeg.get();
                rotZ = ModConfigHandler.COMMON.hookLauncherBackSlotRotZDeg.get();

                scale = ModConfigHandler.COMMON.hookLauncherBackSlotScale.get();
            }
        } catch (Throwable ignored) {
        }

        poseStack.m_85836_();

        // Applies the body part's translation and rotation, so the values below are measured in
        // torso space.
        this.m_117386_().f_102810_.m_104299_(poseStack);

        // The offset is applied before the rotations, so it runs along the torso axes, not the
        // item's rotated ones.
        poseStack.m_85837_(offX, offY, offZ);

        // Rotations go X, then Y, then Z, each about the axes left by the previous one. Skipping a
        // zero angle gives the same result.
        if (rotX != 0.0D) {
            poseStack.m_252781_(Axis.f_252529_.m_252977_((float) rotX));
        }
        if (rotY != 0.0D) {
            poseStack.m_252781_(Axis.f_252436_.m_252977_((float) rotY));
        }
        if (rotZ != 0.0D) {
            poseStack.m_252781_(Axis.f_252403_.m_252977_((float) rotZ));
        }

        // Uniform scaling after the translation shrinks the item about its own origin without
        // changing its offset.
        float s = (float) scale;
        poseStack.m_85841_(s, s, s);

        // FIXED uses the item model's fixed-display transform. The false flag means the item is
        // not rendered as held in the left hand, and the player id seeds the render.
        itemRenderer.m_269491_(player,
                stack,
                ItemDisplayContext.FIXED,
                false,
                poseStack,
                buffer,
                player.m_9236_(),
                packedLight,
                OverlayTexture.f_118083_,
                player.m_19879_());

        // Pops the pose pushed above, so the body transform, offset and scale don't leak into
        // later layers.
        poseStack.m_85849_();
    }
}
