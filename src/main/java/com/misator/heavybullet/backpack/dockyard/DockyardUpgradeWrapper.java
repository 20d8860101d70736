package com.misator.heavybullet.backpack.dockyard;

import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;
import net.p3pp3rf1y.sophisticatedcore.api.IStorageWrapper;
import net.p3pp3rf1y.sophisticatedcore.upgrades.UpgradeWrapperBase;

/**
 * Wrapper for the DockyardUpgradeItem. Holds the two blueprint slots of the dockyard tab, saved
 * under "BlueprintInv" in the upgrade item's NBT on every change.
 */
public class DockyardUpgradeWrapper extends UpgradeWrapperBase<DockyardUpgradeWrapper, DockyardUpgradeItem> {

    private static final String KEY_BLUEPRINT_INV = "BlueprintInv";

    private final ItemStackHandler blueprintInv = new ItemStackHandler(2) {
        @Override
        protected void onContentsChanged(int slot) {
            upgrade.m_41784_().m_128365_(KEY_BLUEPRINT_INV, serializeNBT());
            upgradeSaveHandler.accept(upgrade);
        }
    };

    protected DockyardUpgradeWrapper(IStorageWrapper storageWrapper, ItemStack upgrade, Consumer<ItemStack> upgradeSaveHandler) {
        super(storageWrapper, upgrade, upgradeSaveHandler);
        CompoundTag tag = upgrade.m_41783_();
        // 10 is the compound tag type.
        if (tag != null && tag.m_128425_(KEY_BLUEPRINT_INV, 10)) {
            blueprintInv.deserializeNBT(tag.m_128469_(KEY_BLUEPRINT_INV));
        }
    }

    public IStorageWrapper getStorageWrapper() {
        return storageWrapper;
    }

    public IItemHandler getBlueprintInv() {
        return blueprintInv;
    }
}
