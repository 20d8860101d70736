/*
 * Defines the item that installs the player-binding upgrade into Sophisticated Core storages. One
 * shared UpgradeType builds a PlayerBindingUpgradeWrapper for each installed upgrade, the item
 * declares no conflicts, and both count limits return Integer.MAX_VALUE.
 */
package com.misator.heavybullet.backpack.playerbinding;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.p3pp3rf1y.sophisticatedcore.upgrades.IUpgradeCountLimitConfig;
import net.p3pp3rf1y.sophisticatedcore.upgrades.IUpgradeItem;
import net.p3pp3rf1y.sophisticatedcore.upgrades.UpgradeGroup;
import net.p3pp3rf1y.sophisticatedcore.upgrades.UpgradeItemBase;
import net.p3pp3rf1y.sophisticatedcore.upgrades.UpgradeType;

import org.jetbrains.annotations.Nullable;

public class PlayerBindingUpgradeItem extends UpgradeItemBase<PlayerBindingUpgradeWrapper> {

    /**
     * Shared by every instance of this item; the factory passes the storage wrapper, upgrade stack
     * and save handler straight to the wrapper constructor.
     */
    private static final UpgradeType<PlayerBindingUpgradeWrapper> TYPE = new UpgradeType<>(
            (storageWrapper, upgrade, upgradeSaveHandler) ->
                    new PlayerBindingUpgradeWrapper(storageWrapper, upgrade, upgradeSaveHandler)
    );

    public PlayerBindingUpgradeItem() {
        // No limit on how many of these upgrades a storage may hold.
        super(new IUpgradeCountLimitConfig() {
            @Override
            public int getMaxUpgradesPerStorage(String s, @Nullable ResourceLocation resourceLocation) {
                // Integer.MAX_VALUE is returned for any storage name and id, and the group limit
                // below does the same for any group.
                return Integer.MAX_VALUE;
            }
            @Override
            public int getMaxUpgradesInGroupPerStorage(String s, UpgradeGroup upgradeGroup) {
                return Integer.MAX_VALUE;
            }
        });
    }

    @Override
    public UpgradeType<PlayerBindingUpgradeWrapper> getType() {
        return TYPE;
    }

    @Override
    public List<IUpgradeItem.UpgradeConflictDefinition> getUpgradeConflicts() {
        // An empty list, so no other upgrade is declared to conflict with this one.
        return List.of();
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int itemSlot, boolean isSelected) {
        // Only delegates to the base class.
        super.m_6883_(stack, level, entity, itemSlot, isSelected);

    }
}
