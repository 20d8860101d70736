/*
 * Strips the contents key from a tank upgrade's item tag just before the upgrade is removed, if
 * the sbpResetTankNbtOnRemove option is on. The wrapper's own inventory is scanned first. The
 * inventory key is also removed, but only when the scan flags no slot, and the tag is then set
 * back on the stack.
 */
package com.misator.heavybullet.mixin.sophisticatedcore;

import com.misator.heavybullet.config.ModConfigHandler;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;
import net.p3pp3rf1y.sophisticatedcore.upgrades.IUpgradeWrapper;
import net.p3pp3rf1y.sophisticatedcore.upgrades.tank.TankUpgradeWrapper;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = TankUpgradeWrapper.class, remap = false)
public abstract class MixinTankUpgradeWrapper implements IUpgradeWrapper {

    @Override
    public void onBeforeRemoved() {
        boolean enabled;
        // A config read that throws ends the hook and leaves the stack unchanged.
        try {
            enabled = ModConfigHandler.COMMON.sbpResetTankNbtOnRemove.get();
        } catch (Throwable ignored) {
            return;
        }
        if (!enabled) return;

        try {
            ItemStack upgrade = getUpgradeStack();
            if (upgrade == null || upgrade.m_41619_()) return;

            TankUpgradeWrapper self = (TankUpgradeWrapper) (Object) this;
            IItemHandler inv = self.getInventory();
            boolean hasItems = false;
            if (inv != null) {
                // The loop stops at the first slot whose stack is non-null and fails m_41619_;
                // that result decides whether the inventory key is kept.
                for (int i = 0; i < inv.getSlots(); i++) {
                    ItemStack s = inv.getStackInSlot(i);
                    if (s != null && !s.m_41619_()) { hasItems = true; break; }
                }
            }

            CompoundTag tag = upgrade.m_41783_();
            if (tag == null) return;

            tag.m_128473_("contents");
            if (!hasItems) tag.m_128473_("inventory");

            upgrade.m_41751_(tag);
        } catch (Throwable ignored) {
        }
    }
}
