/*
 * Adds an allow case to TabManager.isScreenAllowedForTabs: a screen registered in OverlayRegistry
 * under YBT_TABS is allowed when its menu has at least one slot. It only ever forces true, never
 * false. Every other case, including a failure, falls through to the original check.
 */
package com.misator.heavybullet.mixin.yukamibackpacktab;

import com.misator.heavybullet.client.overlay.OverlayKind;
import com.misator.heavybullet.client.overlay.OverlayRegistry;

import java.util.List;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Yukami: isScreenAllowedForTabs(...) static allowlist.
 */
@Pseudo
@Mixin(targets = "com.yukami.backpacktab.client.gui.TabManager", remap = true)
public abstract class MixinTabManagerAllowedScreens {

	@Inject(method = "isScreenAllowedForTabs(Lnet/minecraft/client/gui/screens/inventory/AbstractContainerScreen;)Z", at = @At("HEAD"), cancellable = true)
	private static void heavybullet$isScreenAllowed(AbstractContainerScreen<?> screen, CallbackInfoReturnable<Boolean> cir) {
		if (screen == null) return;
		if (!OverlayRegistry.has(screen, OverlayKind.YBT_TABS)) return;

		try {
			AbstractContainerMenu menu = screen.m_6262_();
			if (menu == null) return;
			List<Slot> slots = menu.f_38839_;
			// A null or empty slot list sets nothing. For example, a registered screen whose menu
			// has 0 slots is left to the original method.
			if (slots != null && !slots.isEmpty()) {
				cir.setReturnValue(true);
			}
		} catch (Throwable ignored) {
		}
	}
}
