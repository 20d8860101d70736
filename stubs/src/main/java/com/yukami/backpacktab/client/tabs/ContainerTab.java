// Stand-in for Yukami Backpack Tab: only the members this mod calls.
package com.yukami.backpacktab.client.tabs;

import net.minecraft.core.BlockPos;

public class ContainerTab extends InventoryTab {
    private final BlockPos pos;

    public ContainerTab(BlockPos pos) {
        this.pos = pos;
    }
}
