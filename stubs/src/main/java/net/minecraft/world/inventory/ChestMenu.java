// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ChestMenu extends AbstractContainerMenu {
    public ChestMenu(MenuType<?> type, int containerId, Inventory playerInventory, Container container, int rows) {
        super(type, containerId);
        for (int i = 0; i < rows * 9; i++) m_38897_(new Slot(container, i, 8 + i % 9 * 18, 18 + i / 9 * 18));
        for (int i = 0; i < 36; i++) m_38897_(new Slot(playerInventory, i, 8 + i % 9 * 18, 32 + rows * 18 + (i + 27) % 36 / 9 * 18));
    }

    @Override
    public boolean m_6875_(Player player) {
        return true;
    }

    /**
     * Moves nothing, unlike Minecraft's shift-click, which moves the stack between chest rows and
     * player rows.
     */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        return ItemStack.f_41583_;
    }
}
