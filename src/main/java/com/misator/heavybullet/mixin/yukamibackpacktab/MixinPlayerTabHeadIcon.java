/*
 * Post-processes PlayerTab.computeIcon. When the returned stack is the Items.f_42680_ item, it
 * substitutes a stack whose SkullOwner tag is built from the local player's GameProfile. The
 * profile comes first from the PlayerInfo found through mc.m_91403_(), and otherwise from
 * lp.m_36316_(). Any missing piece or failure leaves computeIcon's own result unchanged.
 */
package com.misator.heavybullet.mixin.yukamibackpacktab;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Fills SkullOwner of the PlayerTab head icon from the player's GameProfile.
 */
@Pseudo
@Mixin(targets = "com.yukami.backpacktab.client.tabs.PlayerTab", remap = false)
public abstract class MixinPlayerTabHeadIcon {

	@Inject(method = "computeIcon(Lnet/minecraft/client/player/LocalPlayer;)Lnet/minecraft/world/item/ItemStack;", at = @At("RETURN"), cancellable = true)
	private void heavybullet$fixSkullOwner(LocalPlayer ignoredPlayer, CallbackInfoReturnable<ItemStack> cir) {
		// ignoredPlayer is never read; the player is always taken from the Minecraft instance
		// instead.
		ItemStack ret = cir.getReturnValue();
		if (ret == null || ret.m_41619_()) return;
		if (ret.m_41720_() != Items.f_42680_) return;

		Minecraft mc = Minecraft.m_91087_();
		if (mc == null) return;
		LocalPlayer lp = mc.f_91074_;
		if (lp == null) return;

		GameProfile profile = null;
		try {
			if (mc.m_91403_() != null) {
				PlayerInfo info = mc.m_91403_().m_104949_(lp.m_20148_());
				if (info != null) {
					profile = info.m_105312_();
				}
			}
		} catch (Throwable ignored) {
		}
		// This fallback is used when there was no connection, no PlayerInfo entry, or the lookup
		// threw.
		if (profile == null) {
			profile = lp.m_36316_();
		}
		if (profile == null) return;

		try {
			// The edited stack becomes the return value only if every step below completes; any
			// throw keeps the original icon.
			ItemStack head = ret.m_41777_();
			CompoundTag owner = new CompoundTag();
			NbtUtils.m_129230_(owner, profile);
			CompoundTag tag = head.m_41784_();
			tag.m_128365_("SkullOwner", owner);
			head.m_41751_(tag);
			cir.setReturnValue(head);
		} catch (Throwable ignored) {
		}
	}
}
