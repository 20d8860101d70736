// Stand-in for Yukami Backpack Tab: only the members this mod calls.
package com.yukami.backpacktab.client.tabs;

import net.minecraft.world.item.ItemStack;

public class BackpackTab extends InventoryTab {
    private final ItemStack backpack;

    public BackpackTab(ItemStack backpack) {
        this.backpack = backpack;
    }
}
