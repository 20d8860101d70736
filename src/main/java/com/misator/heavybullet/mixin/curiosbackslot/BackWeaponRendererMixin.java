package com.misator.heavybullet.mixin.curiosbackslot;

import com.kermitemperor.curiosbackslot.render.BackWeaponRenderer;
import com.kermitemperor.curiosbackslot.util.CuriosBackSlotHandler;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.misator.heavybullet.backslot.BackWeaponRenderConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin to override your back weapon rendering position from the default to the custom one.
 * <p>
 * Uses your per-item config (BackWeaponRenderConfig) — so the back slot item will appear
 * exactly where your config says (offset, rot, scale, context).
 */
@Mixin(value = BackWeaponRenderer.class, remap = false)
public class BackWeaponRendererMixin {

	/**
	 * Inject at HEAD and cancel the original render call for configured items.
	 * Then draw the item using ItemRenderer with our computed PoseStack transforms
	 * based on the item's resource location and the loaded BackWeaponRenderConfig.
	 */
	@Inject(method = "render", at = @At("HEAD"), cancellable = true)
	private void heavybullet$renderOverride(
			PoseStack poseStack,
			MultiBufferSource bufferSource,
			int packedLight,
			AbstractClientPlayer player,
			float limbSwing,
			float limbSwingAmount,
			float partialTick,
			float ageInTicks,
			float netHeadYaw,
			float headPitch,
			CallbackInfo ci
	) {
		// Every early return below leaves ci uncancelled, so the original renderer draws the item.
		Minecraft mc = Minecraft.m_91087_();
		if (mc == null || player == null || player.m_20145_()) return;

		// render only if the back slot handler allows it
		if (!CuriosBackSlotHandler.renderItemInSlot(player)) return;

		ItemStack stack = CuriosBackSlotHandler.getStackInSlot(player);
		if (stack == null || stack.m_41619_()) return;

		// compute item resource location
		ResourceLocation itemId = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());

		// grab our config for that item
		BackWeaponRenderConfig.Entry config = BackWeaponRenderConfig.get(itemId);
		if (config == null) return; // no config -> leave default render alone

		// Paired with the pop before cancel. No return lies between them, so the stack stays
		// balanced.
		poseStack.m_85836_();

		// base scale 1:1
		poseStack.m_85841_(1.0F, 1.0F, 1.0F);

		// ----------------------------------------------------------------
		// 1. Anchor at the upper back.
		// This z-offset keeps you from shoving it into the body.
		// Rotation orients the weapon pointing "forward".
		// ----------------------------------------------------------------
		poseStack.m_85837_(0.0D, 0.35D, 0.16D);
		// This rotation comes before the armor push and the config offsets, so those are measured
		// in the rotated frame.
		poseStack.m_252781_(Axis.f_252529_.m_252977_(90.0F));

		ItemRenderer itemRenderer = mc.m_91291_();

		// optional tiny extra push if player has armor on chest
		boolean hasChestArmor = player.m_21033_(EquipmentSlot.CHEST);
		if (hasChestArmor) {
			poseStack.m_252880_(0, 0, 0.03f);
		}

		// -----------------------------
		// 2. Apply per-item transform from config (offset/rotations/scale)
		// -----------------------------
		poseStack.m_85837_(config.offX, config.offY, config.offZ);

		// Rotations apply in the fixed order rotXDeg, rotYDeg, rotZDeg. Reordering them changes
		// the result, and zero angles are skipped.
		if (config.rotXDeg != 0.0F) {
			poseStack.m_252781_(Axis.f_252529_.m_252977_(config.rotXDeg));
		}
		if (config.rotYDeg != 0.0F) {
			poseStack.m_252781_(Axis.f_252436_.m_252977_(config.rotYDeg));
		}
		if (config.rotZDeg != 0.0F) {
			poseStack.m_252781_(Axis.f_252403_.m_252977_(config.rotZDeg));
		}

		// Scaling comes after offset and rotation, so it resizes the model without moving it.
		if (config.scale != 1.0F) {
			poseStack.m_85841_(config.scale, config.scale, config.scale);
		}

		// -----------------------------
		// 3. Choose ItemDisplayContext from config
		// -----------------------------
		ItemDisplayContext ctx = switch (config.context) {
			case HEAD -> ItemDisplayContext.HEAD;
			case FIXED -> ItemDisplayContext.FIXED;
			case THIRD_PERSON_RIGHT_HAND -> ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
		};

		// -----------------------------
		// 4. Draw the actual item model
		// -----------------------------
		itemRenderer.m_269128_(
			stack,
			ctx,
			packedLight,
			OverlayTexture.f_118083_,
			poseStack,
			bufferSource,
			player.m_9236_(),
			player.m_19879_()
		);

		poseStack.m_85849_();

		// cancel the original behavior
		ci.cancel();
	}
}
