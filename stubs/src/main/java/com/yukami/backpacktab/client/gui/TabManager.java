// Stand-in for Yukami Backpack Tab: only the members this mod calls.
package com.yukami.backpacktab.client.gui;

import com.yukami.backpacktab.client.tabs.InventoryTab;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;

public class TabManager {
    private static final List<InventoryTab> activeTabs = new ArrayList<>();
    private static BlockPos storedBlockPos;

    public static List<InventoryTab> getActiveTabs() {
        return activeTabs;
    }

    public static BlockPos getStoredBlockPos() {
        return storedBlockPos;
    }

    public static boolean isStoredBlockValid() {
        return storedBlockPos != null;
    }
}
