// Stand-in for Sophisticated Core: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedcore.upgrades;

import net.minecraft.world.item.ItemStack;

public interface IUpgradeWrapper {
    ItemStack getUpgradeStack();

    default boolean canBeDisabled() {
        return true;
    }

    default void onBeforeRemoved() {
    }
}
