package com.misator.heavybullet.backpack.dockyard;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.p3pp3rf1y.sophisticatedcore.upgrades.IUpgradeCountLimitConfig;
import net.p3pp3rf1y.sophisticatedcore.upgrades.IUpgradeItem;
import net.p3pp3rf1y.sophisticatedcore.upgrades.UpgradeGroup;
import net.p3pp3rf1y.sophisticatedcore.upgrades.UpgradeItemBase;
import net.p3pp3rf1y.sophisticatedcore.upgrades.UpgradeType;

import org.jetbrains.annotations.Nullable;

/**
 * An upgrade item whose wrapper is created through TYPE. One per storage, since the dockyard tab
 * shows the player's own two ship slots and callers take the first dockyard they find. No
 * conflicts.
 */
public class DockyardUpgradeItem extends UpgradeItemBase<DockyardUpgradeWrapper> {

    private static final UpgradeType<DockyardUpgradeWrapper> TYPE = new UpgradeType<>(
            (storageWrapper, upgrade, upgradeSaveHandler) ->
                    new DockyardUpgradeWrapper(storageWrapper, upgrade, upgradeSaveHandler)
    );

    public DockyardUpgradeItem() {
        super(new IUpgradeCountLimitConfig() {
            @Override
            public int getMaxUpgradesPerStorage(String s, @Nullable ResourceLocation resourceLocation) {
                return 1;
            }
            @Override
            public int getMaxUpgradesInGroupPerStorage(String s, UpgradeGroup upgradeGroup) {
                return Integer.MAX_VALUE;
            }
        });
    }

    @Override
    public UpgradeType<DockyardUpgradeWrapper> getType() {
        return TYPE;
    }

    @Override
    public List<IUpgradeItem.UpgradeConflictDefinition> getUpgradeConflicts() {
        return List.of();
    }
}
