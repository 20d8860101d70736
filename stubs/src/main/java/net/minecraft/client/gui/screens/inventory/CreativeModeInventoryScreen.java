// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * Has no tabs, items or search, and its background draws nothing.
 */
public class CreativeModeInventoryScreen extends EffectRenderingInventoryScreen<CreativeModeInventoryScreen.ItemPickerMenu> {
    private CreativeModeInventoryScreen(ItemPickerMenu menu) {
        super(menu, null, null);
    }

    @Override
    protected void m_7286_(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
    }

    public abstract static class ItemPickerMenu extends AbstractContainerMenu {
        private ItemPickerMenu() {
            super(null, 0);
        }
    }
}
