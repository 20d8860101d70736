/*
 * Forces PlayerTab.matchesCurrentScreen to return true on Curios screens while the
 * ybtPlayerTabActiveOnCurios config option is on. A screen counts as Curios if its class name is
 * one of the two known screen classes or it implements ICuriosScreen. In every other case no value
 * is set, so the original method decides.
 */
package com.misator.heavybullet.mixin.yukamibackpacktab;

import com.misator.heavybullet.config.ModConfigHandler;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * If config enables it, allow PlayerTab to be active on the Curios screen.
 */
@Pseudo
@Mixin(targets = "com.yukami.backpacktab.client.tabs.PlayerTab", remap = false)
public abstract class MixinPlayerTabCuriosActive {

	@Inject(method = "matchesCurrentScreen(Lnet/minecraft/client/gui/screens/inventory/AbstractContainerScreen;)Z", at = @At("HEAD"), cancellable = true)
	private void heavybullet$playerTabActiveOnCurios(AbstractContainerScreen<?> screen, CallbackInfoReturnable<Boolean> cir) {
		boolean enabled;
		try {
			// If reading the option throws, the original result is left alone.
			enabled = ModConfigHandler.COMMON.ybtPlayerTabActiveOnCurios.get();
		} catch (Throwable ignored) {
			return;
		}
		if (!enabled) return;
		if (screen == null) return;

		// Fast-path: avoid loading Curios classes at runtime.
		String cn = screen.getClass().getName();
		// Compares exact class names first, so the usual Curios screens match without loading any
		// Curios class.
		if (!"top.theillusivec4.curios.client.gui.CuriosScreen".equals(cn)
				&& !"top.theillusivec4.curios.client.gui.CuriosScreenV2".equals(cn)) {
			// Still return true if it implements ICuriosScreen
			try {
				ClassLoader cl = screen.getClass().getClassLoader();
				// Passing false skips the interface's static initializer, and the screen's own
				// loader is used to find it. If Curios is absent, the lookup throws and the throw
				// is ignored.
				Class<?> curiosIface = Class.forName("top.theillusivec4.curios.api.client.ICuriosScreen", false, cl);
				if (curiosIface.isInstance(screen)) {
					cir.setReturnValue(true);
				}
			} catch (Throwable ignored) {
			}
			// A screen that is neither named nor an ICuriosScreen instance returns with no value
			// set.
			return;
		}

		cir.setReturnValue(true);
	}
}
