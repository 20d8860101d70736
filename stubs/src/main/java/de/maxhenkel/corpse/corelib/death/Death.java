// Stand-in for Corpse: only the members this mod calls.
package de.maxhenkel.corpse.corelib.death;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public class Death {
    private final NonNullList<ItemStack> additionalItems = NonNullList.m_122779_();

    public NonNullList<ItemStack> getAdditionalItems() {
        return additionalItems;
    }
}
