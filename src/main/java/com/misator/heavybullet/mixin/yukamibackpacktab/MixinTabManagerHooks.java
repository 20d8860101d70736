/*
 * Overrides two static methods of TabManager. isContainerBlock is forced true for ender chests and
 * for blocks or block entities whose class is under the Sophisticated Storage or Thermal/CoFH
 * packages; otherwise the original decides. On allowed screens, getAvailableTabs is rebuilt
 * entirely. It adds PlayerTab first, then an equipped backpack tab, then a ContainerTab when a
 * valid position is known. That position comes from TabManager's stored block or, on Thermal
 * screens, from the menu's baseTile field.
 */
package com.misator.heavybullet.mixin.yukamibackpacktab;

import com.yukami.backpacktab.client.gui.TabManager;
import com.yukami.backpacktab.client.tabs.BackpackTab;
import com.yukami.backpacktab.client.tabs.ContainerTab;
import com.yukami.backpacktab.client.tabs.InventoryTab;
import com.yukami.backpacktab.client.tabs.PlayerTab;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EnderChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.p3pp3rf1y.sophisticatedbackpacks.util.PlayerInventoryProvider;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Yukami: TabManager static hooks.
 */
@Pseudo
@Mixin(value = TabManager.class, remap = false)
public abstract class MixinTabManagerHooks {

	@Inject(method = "isContainerBlock(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;)Z", at = @At("HEAD"), cancellable = true)
	private static void heavybullet$isContainerBlock(Level world, BlockPos pos, CallbackInfoReturnable<Boolean> cir) {
		// A null world or pos sets no value, so the original isContainerBlock runs.
		if (world == null || pos == null) return;
		try {
			BlockState state = world.m_8055_(pos);
			if (state == null) return;

			// Ender Chest
			if (state.m_60734_() instanceof EnderChestBlock) {
				cir.setReturnValue(true);
				return;
			}

			// Sophisticated Storage: detect by block package.
			String bn = state.m_60734_().getClass().getName();
			if (bn != null && bn.startsWith("net.p3pp3rf1y.sophisticatedstorage.block")) {
				cir.setReturnValue(true);
				return;
			}

			// Thermal: detect by block package.
			if (bn != null && (bn.startsWith("cofh.thermal.") || bn.startsWith("cofh.core."))) {
				cir.setReturnValue(true);
				return;
			}

			// Fallback: detect by BlockEntity package.
			try {
				// The block entity is checked only when neither block-class test matched. A
				// missing block entity, or one outside the Thermal/CoFH packages, leaves the
				// original to decide.
				BlockEntity be = world.m_7702_(pos);
				if (be == null) return;
				String ben = be.getClass().getName();
				if (ben != null && (ben.startsWith("cofh.thermal.") || ben.startsWith("cofh.core."))) {
					cir.setReturnValue(true);
				}
			} catch (Throwable ignored) {
			}
		} catch (Throwable ignored) {
		}
	}

	@Inject(method = "getAvailableTabs(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/client/gui/screens/inventory/AbstractContainerScreen;)Ljava/util/List;", at = @At("HEAD"), cancellable = true)
	private static void heavybullet$sortedTabsWithPlayerFirst(Player player, AbstractContainerScreen<?> screen, CallbackInfoReturnable<List<InventoryTab>> cir) {
		// On a disallowed screen nothing is returned here, so the original getAvailableTabs runs;
		// on allowed screens the original never runs.
		List<InventoryTab> tabs = new ArrayList<>();
		if (!isScreenAllowedForTabs(screen)) {
			return;
		}

		// Player tab comes first.
		tabs.add(new PlayerTab());

		BackpackTab backpackTab = findEquippedBackpackTab(player);
		if (backpackTab != null) {
			tabs.add(backpackTab);
		}

		// The stored block counts only when getStoredBlockPos is non-null and isStoredBlockValid
		// is true; a throw from either leaves it invalid.
		BlockPos pos = null;
		boolean valid = false;
		try {
			pos = TabManager.getStoredBlockPos();
			valid = pos != null && TabManager.isStoredBlockValid();
		} catch (Throwable ignored) {
		}

		boolean isThermal = isThermalScreen(screen);

		// ThermalSeries: use the actual menu container position when available.
		if (isThermal && !valid) {
			BlockPos thermalPos = resolveContainerPosFromThermalMenu(screen);
			if (thermalPos != null) {
				pos = thermalPos;
				valid = true;
			}
		}

		// Spawn ContainerTab only when we have a valid position for that container.
		if (valid && pos != null) {
			tabs.add(new ContainerTab(pos));
		}

		// Example: an inventory screen, a backpack outside "main", and a valid stored chest give
		// [PlayerTab, BackpackTab, ContainerTab].
		cir.setReturnValue(tabs);
	}

	/**
	 * Checks run in order: InventoryScreen, the Curios class names, the mod package prefixes, then
	 * a valid stored block. A null screen maps to an empty name, so only the stored-block test can
	 * allow it.
	 */
	private static boolean isScreenAllowedForTabs(AbstractContainerScreen<?> screen) {
		// Allow if currently opened through these screens.
		if (screen instanceof InventoryScreen) return true;

		String cn = screen != null ? screen.getClass().getName() : "";
		if ("top.theillusivec4.curios.client.gui.CuriosScreen".equals(cn)
			|| "top.theillusivec4.curios.client.gui.CuriosScreenV2".equals(cn)) {
			return true;
		}

		// Mod screens: Sophisticated, Thermal/CoFH, Crusty Chunks.
		if (cn.startsWith("net.p3pp3rf1y.sophisticated")) return true;
		if ("cofh.core.client.gui.ContainerScreenCoFH".equals(cn)
			|| cn.startsWith("cofh.core.client.gui.")
			|| (cn.startsWith("cofh.thermal.") && cn.contains(".client.gui."))) {
			return true;
		}
		if (cn.startsWith("net.mcreator.crustychunks.client.gui.")) return true;

		// If stored block tracking is valid, treat it as allowed even when the screen class isn't known.
		try {
			BlockPos stored = TabManager.getStoredBlockPos();
			return stored != null && TabManager.isStoredBlockValid();
		} catch (Throwable ignored) {
			return false;
		}
	}

	private static boolean isSophisticatedStorageScreen(AbstractContainerScreen<?> screen) {
		if (screen == null) return false;
		String name = screen.getClass().getName();
		return name.startsWith("net.p3pp3rf1y.sophisticatedstorage.client.gui");
	}

	private static boolean isChestMenuScreen(AbstractContainerScreen<?> screen) {
		try {
			return screen != null && screen.m_6262_() instanceof ChestMenu;
		} catch (Throwable ignored) {
			return false;
		}
	}

	private static boolean isCrustyChunksScreen(AbstractContainerScreen<?> screen) {
		if (screen == null) return false;
		String name = screen.getClass().getName();
		return name.startsWith("net.mcreator.crustychunks.client.gui.");
	}

	/**
	 * Uses the same Thermal/CoFH name tests as isScreenAllowedForTabs, and decides whether the
	 * baseTile fallback applies.
	 */
	private static boolean isThermalScreen(AbstractContainerScreen<?> screen) {
		if (screen == null) return false;
		String name = screen.getClass().getName();
		return "cofh.core.client.gui.ContainerScreenCoFH".equals(name)
			|| name.startsWith("cofh.core.client.gui.")
			|| (name.startsWith("cofh.thermal.") && name.contains(".client.gui."));
	}

	/**
	 * Reads baseTile reflectively from the menu's runtime class. getDeclaredField does not search
	 * superclasses, so the field must be declared on that exact class. A value that is not a
	 * BlockEntity, or any reflection failure, gives null.
	 */
	private static BlockPos resolveContainerPosFromThermalMenu(AbstractContainerScreen<?> screen) {
		if (screen == null) return null;
		try {
			Object menu = screen.m_6262_();
			if (menu == null) return null;
			// Read the menu's block entity from its declared field baseTile.
			Field f = menu.getClass().getDeclaredField("baseTile");
			f.setAccessible(true);
			Object be = f.get(menu);
			if (be instanceof BlockEntity blockEntity) {
				return blockEntity.m_58899_();
			}
		} catch (Throwable ignored) {
		}
		return null;
	}

	/**
	 * Backpacks reported in the "main" inventory are skipped. found[0] holds the last backpack the
	 * callback accepted, and stays null if none was accepted or the provider throws.
	 */
	private static BackpackTab findEquippedBackpackTab(Player player) {
		try {
			// A one-element array lets the lambda store a result, because captured locals must be
			// effectively final.
			final BackpackTab[] found = {null};
				PlayerInventoryProvider.get().runOnBackpacks(player, (backpack, inventoryName, identifier, slot) -> {
					// Skip backpacks found in the "main" inventory
					if ("main".equals(inventoryName)) return false;
					found[0] = new BackpackTab(backpack);
					return true;
				});
			return found[0];
		} catch (Throwable ignored) {
			return null;
		}
	}
}
