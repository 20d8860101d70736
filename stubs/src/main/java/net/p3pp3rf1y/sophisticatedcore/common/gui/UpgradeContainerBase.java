// Stand-in for Sophisticated Core: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedcore.common.gui;

import net.minecraft.world.entity.player.Player;
import net.p3pp3rf1y.sophisticatedcore.upgrades.IUpgradeWrapper;

public abstract class UpgradeContainerBase<W extends IUpgradeWrapper, C extends UpgradeContainerBase<W, C>> {
    protected final W upgradeWrapper;

    /**
     * The player, container id and type arguments are ignored and only the wrapper is kept, unlike
     * Sophisticated Core, whose upgrade container also keeps the id and type.
     */
    protected UpgradeContainerBase(Player player, int upgradeContainerId, W upgradeWrapper, UpgradeContainerType<W, C> type) {
        this.upgradeWrapper = upgradeWrapper;
    }

    public W getUpgradeWrapper() {
        return upgradeWrapper;
    }
}
