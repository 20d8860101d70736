// Stand-in for Sophisticated Core: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedcore.upgrades.battery;

import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraft.world.item.ItemStack;
import net.p3pp3rf1y.sophisticatedcore.upgrades.IUpgradeWrapper;

public class BatteryUpgradeWrapper implements IUpgradeWrapper {
    private final ItemStack upgrade;
    /**
     * These two slots are never saved to the upgrade stack, unlike the real wrapper, which stores
     * them on it.
     */
    private final ItemStackHandler inventory = new ItemStackHandler(2);

    public BatteryUpgradeWrapper(ItemStack upgrade) {
        this.upgrade = upgrade;
    }

    @Override
    public ItemStack getUpgradeStack() {
        return upgrade;
    }

    public IItemHandler getInventory() {
        return inventory;
    }
}
