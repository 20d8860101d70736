/*
 * Exposes Mixin-generated static setters for the storedBlockPos and storedBlockType fields of
 * TabManager. @Pseudo lets the mixin apply by class name without compiling against TabManager, and
 * remap=false keeps the field names exactly as written.
 */
package com.misator.heavybullet.mixin.yukamibackpacktab;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor for Yukami Backpack Tab static fields (storedBlockPos/storedBlockType).
 *
 * Notes:
 * - Provides setters for these static fields.
 */
@Pseudo
@Mixin(targets = "com.yukami.backpacktab.client.gui.TabManager", remap = false)
public interface AccessorYbtTabManagerStored {

	@Accessor("storedBlockPos")
	static void heavybullet$setStoredBlockPos(BlockPos pos) {
		// Mixin replaces this body when the accessor is applied, so this throw is reached only if
		// the accessor was never applied to TabManager.
		throw new AssertionError("Accessor body replaced by Mixin");
	}

	@Accessor("storedBlockType")
	static void heavybullet$setStoredBlockType(Block block) {
		throw new AssertionError("Accessor body replaced by Mixin");
	}
}
