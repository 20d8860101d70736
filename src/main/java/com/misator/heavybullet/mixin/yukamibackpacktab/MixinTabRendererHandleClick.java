/*
 * Intercepts TabRenderer.handleTabClick for left clicks and redoes the tab hit-test using
 * TabConfig's position and the screen bounds. When the hit tab is a PlayerTab, it marks only that
 * tab active, arms TabSwitchGuard and opens a new InventoryScreen. It then asks
 * CuriosOpenScheduler to open Curios on the next tick and returns true. Hits on other tabs, misses
 * and failures set no value, so the original handler runs.
 */
package com.misator.heavybullet.mixin.yukamibackpacktab;

import com.yukami.backpacktab.client.config.TabConfig;
import com.yukami.backpacktab.client.gui.TabManager;
import com.yukami.backpacktab.client.gui.TabRenderer;
import com.yukami.backpacktab.client.tabs.InventoryTab;
import com.yukami.backpacktab.client.tabs.PlayerTab;
import com.misator.heavybullet.client.CuriosOpenScheduler;
import com.misator.heavybullet.client.yukamibackpacktab.TabSwitchGuard;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Clicking the PlayerTab opens the vanilla InventoryScreen,
 * and then Curios is requested to open on the next client tick.
 */
@Pseudo
@Mixin(value = TabRenderer.class, remap = false)
public abstract class MixinTabRendererHandleClick {

	private static final Logger logger = LoggerFactory.getLogger("heavybullet/YBT");

	@Inject(method = "handleTabClick(DDILnet/minecraft/client/gui/screens/inventory/AbstractContainerScreen;)Z", at = @At("HEAD"), cancellable = true)
	private static void heavybullet$openInventoryThenCuriosOnPlayerTab(double mouseX, double mouseY, int button, AbstractContainerScreen<?> screen, CallbackInfoReturnable<Boolean> cir) {
		if (button != 0) return; // left click only
		if (screen == null) return;

		List<?> tabs;
		try {
			tabs = TabManager.getActiveTabs();
		} catch (Throwable t) {
			logger.info("[YBT] TabManager.getActiveTabs failed: {}", t.toString());
			return;
		}
		if (tabs == null || tabs.isEmpty()) return;

		TabConfig.TabPosition position = getTabPositionSafe();
		if (position == null) return;

		// find the clicked tab by hit-testing each tab
		try {
			// Each tab is tested as a 26-pixel-wide box. The list index i serves as the tab's slot
			// in the layout, and active state changes y and height.
			for (int i = 0; i < tabs.size(); i++) {
				Object obj = tabs.get(i);
				if (!(obj instanceof InventoryTab tab)) continue;
				boolean active = tab.isActive();
				int x = getTabX(i, position, screen);
				int y = getTabY(position, screen, active);
				int height = getTabHeight(position, active);
				// Right and bottom edges are exclusive. With x=100, mouseX 125.9 hits and 126
				// misses.
				if (mouseX < x || mouseX >= x + 26 || mouseY < y || mouseY >= y + height) {
					continue;
				}

				if (tab instanceof PlayerTab) {
					// Only Player tab active, then open inventory, curios next tick.
					setOnlyPlayerTabActive();
					openInventoryAndScheduleCurios();
					cir.setReturnValue(true);
				}
				// The first hit ends the search; a hit on a tab that is not a PlayerTab returns
				// without a value.
				return;
			}
		} catch (Throwable t) {
			logger.info("[YBT] PlayerTab click intercept failed: {}", t.toString());
		}
	}

	private static void setOnlyPlayerTabActive() {
		try {
			List<?> current = TabManager.getActiveTabs();
			if (current == null) return;
			for (Object o : current) {
				if (o instanceof InventoryTab t) {
					// Every InventoryTab except PlayerTab instances is set inactive.
					t.setActive(o instanceof PlayerTab);
				}
			}
		} catch (Throwable ignored) {
		}
	}

	private static void openInventoryAndScheduleCurios() {
		Minecraft mc = Minecraft.m_91087_();
		if (mc == null || mc.f_91074_ == null) return;
		// The guard is armed before m_91152_ is called, so any screen close during that call
		// already sees it.
		TabSwitchGuard.armOnce();
		try {
			mc.m_91152_(new InventoryScreen(mc.f_91074_));
		} catch (Throwable ignored) {
		}
		// The Curios request is made even if opening the inventory threw.
		CuriosOpenScheduler.requestOpenCuriosNextTick();
	}

	// --- tab layout math ---
	private static TabConfig.TabPosition getTabPositionSafe() {
		try {
			return TabConfig.getTabPosition();
		} catch (Throwable ignored) {
			return null;
		}
	}

	/**
	 * Example: guiLeft 100, xSize 176 and index 2 give x=152 for the left positions, and
	 * 100+176-26-52=198 for the right ones.
	 */
	private static int getTabX(int tabIndex, TabConfig.TabPosition position, AbstractContainerScreen<?> screen) {
		int screenLeft = screen.getGuiLeft();
		int screenWidth = screen.getXSize();
		return switch (position) {
			case TOP_LEFT, BOTTOM_LEFT -> screenLeft + tabIndex * 26;
			case TOP_RIGHT, BOTTOM_RIGHT -> screenLeft + screenWidth - 26 - tabIndex * 26;
		};
	}

	private static int getTabY(TabConfig.TabPosition position, AbstractContainerScreen<?> screen, boolean active) {
		int screenTop = screen.getGuiTop();
		int screenHeight = screen.getYSize();
		return switch (position) {
			// Top tabs start 28 px above guiTop, and inactive ones 1 px lower: guiTop 50 gives
			// y=22 active, 23 inactive. Bottom tabs start 4 px above the bottom edge, and inactive
			// ones 3 px lower.
			case TOP_LEFT, TOP_RIGHT -> screenTop - 32 + 4 + (active ? 0 : 1);
			case BOTTOM_LEFT, BOTTOM_RIGHT -> screenTop + screenHeight - 4 + (active ? 0 : 3);
		};
	}

	private static int getTabHeight(TabConfig.TabPosition position, boolean active) {
		// With getTabY, an inactive top tab spans guiTop-27 up to guiTop, while an active one
		// reaches guiTop+4.
		return active ? 32 : (position.isBottom() ? 30 : 27);
	}
}
