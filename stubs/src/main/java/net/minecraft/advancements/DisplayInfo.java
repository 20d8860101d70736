// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.advancements;

import net.minecraft.world.item.ItemStack;

public class DisplayInfo {
    private final ItemStack icon;

    public DisplayInfo(ItemStack icon) {
        this.icon = icon;
    }

    public ItemStack m_14990_() {
        return icon;
    }
}
