/*
 * Exposes a Mixin-generated static setter for TabManager's isTabSwitching flag; the throwing body
 * runs only if Mixin never replaced it.
 */
package com.misator.heavybullet.mixin.yukamibackpacktab;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor for TabManager.isTabSwitching static field.
 */
@Pseudo
@Mixin(targets = "com.yukami.backpacktab.client.gui.TabManager", remap = false)
public interface AccessorYbtTabManagerSwitching {
	@Accessor("isTabSwitching")
	static void heavybullet$setIsTabSwitching(boolean v) {
		throw new AssertionError("Accessor body replaced by Mixin");
	}
}
