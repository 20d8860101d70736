// Stand-in for Sophisticated Core: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedcore.upgrades;

import net.minecraft.world.item.Item;

public abstract class UpgradeItemBase<T extends IUpgradeWrapper> extends Item implements IUpgradeItem<T> {
    protected UpgradeItemBase(IUpgradeCountLimitConfig upgradeTypeLimitConfig) {
        super(new Item.Properties());
    }
}
