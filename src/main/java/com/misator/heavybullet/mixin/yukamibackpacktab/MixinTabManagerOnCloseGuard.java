package com.misator.heavybullet.mixin.yukamibackpacktab;

import com.misator.heavybullet.client.yukamibackpacktab.TabSwitchGuard;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraftforge.client.event.ScreenEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Yukami close guard.
 *
 * The PlayerTab click opens the InventoryScreen and then the CuriosScreen on the next tick.
 * The click arms a guard (TabSwitchGuard); when an inventory or Curios screen closes while
 * the guard is armed, TabManager.isTabSwitching is set to true.
 */
@Pseudo
@Mixin(targets = "com.yukami.backpacktab.client.gui.TabManager", remap = false)
public abstract class MixinTabManagerOnCloseGuard {

	/**
	 * Shadowed so the handler writes TabManager's own static flag directly.
	 */
	@Shadow
	private static boolean isTabSwitching;

	private static final String CURIOS_SCREEN_1 = "top.theillusivec4.curios.client.gui.CuriosScreen";
	private static final String CURIOS_SCREEN_2 = "top.theillusivec4.curios.client.gui.CuriosScreenV2";

	/**
	 * Runs at HEAD so the flag is already set when the rest of onScreenClose executes.
	 */
	@Inject(method = "onScreenClose(Lnet/minecraftforge/client/event/ScreenEvent$Closing;)V", at = @At("HEAD"))
	private static void heavybullet$keepStoredOnTabChain(ScreenEvent.Closing event, CallbackInfo ci) {
		Screen closing = event.getScreen();
		if (closing == null) return;

		// Only inventory or Curios closes may consume the guard, so closing an unrelated screen
		// leaves it armed.
		if (!(closing instanceof InventoryScreen) && !isCuriosScreen(closing)) {
			return;
		}

		// The guard is used up by the first matching close; later closes are not treated as tab
		// switches unless it is re-armed.
		if (TabSwitchGuard.consume()) {
			isTabSwitching = true;
		}
	}

	private static boolean isCuriosScreen(Screen s) {
		try {
			String cn = s.getClass().getName();
			return CURIOS_SCREEN_1.equals(cn) || CURIOS_SCREEN_2.equals(cn);
		} catch (Throwable ignored) {
			return false;
		}
	}
}
