/*
 * Lets UpgradeItemsDropper drop the items held inside an upgrade just before the menu's click
 * handler m_150399_ calls m_8010_ on an upgrade slot. Early returns limit this to an enabled
 * dropper, a player whose level has f_46443_ false, a slot id inside the upgrade range, no carried
 * stack, a StorageUpgradeSlot holding a stack, and an upgrade on the drop list. The hook cancels
 * nothing, so the click goes on as before once the drop is done.
 */
package com.misator.heavybullet.mixin.sophisticatedcore;

import com.misator.heavybullet.backpack.upgradeitems.UpgradeItemsDropper;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.p3pp3rf1y.sophisticatedcore.common.gui.StorageContainerMenuBase;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = StorageContainerMenuBase.class, remap = true)
public abstract class MixinStorageContainerMenuBase_UpgradeDropOnRemove {

    @Inject(
            method = "m_150399_(IILnet/minecraft/world/inventory/ClickType;Lnet/minecraft/world/entity/player/Player;)V",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/p3pp3rf1y/sophisticatedcore/common/gui/StorageContainerMenuBase$StorageUpgradeSlot;m_8010_(Lnet/minecraft/world/entity/player/Player;)Z",
                    shift = At.Shift.BEFORE
            )
    )
    private void hb$beforeUpgradeSlotPickup(int slotId, int dragType, ClickType clickType, Player player, CallbackInfo ci) {
        if (!UpgradeItemsDropper.isEnabled()) return;

        StorageContainerMenuBase self = (StorageContainerMenuBase) (Object) this;
        if (player == null || player.m_9236_() == null || player.m_9236_().f_46443_) return;

        if (slotId < 0) return;

        int first = self.getFirstUpgradeSlot();
        int count = self.getNumberOfUpgradeSlots();
        if (count <= 0) return;
        // Example: first = 36 and count = 3 let only ids 36, 37 and 38 through; the upper bound is
        // exclusive.
        if (slotId < first || slotId >= first + count) return; // not an upgrade slot

        ItemStack carried = self.m_142621_();
        if (carried != null && !carried.m_41619_()) return; // only if taking out

        Slot slot = self.m_38853_(slotId);
        // Only the slot class named in the injection point qualifies; any other slot inside the
        // range is skipped.
        if (!(slot instanceof StorageContainerMenuBase.StorageUpgradeSlot)) return;

        ItemStack upgradeStack = slot.m_7993_();
        if (upgradeStack == null || upgradeStack.m_41619_()) return;

        if (!UpgradeItemsDropper.isUpgradeInDropList(upgradeStack)) return;

        // Drop contained items BEFORE vanilla actually removes/moves the upgrade.
        UpgradeItemsDropper.dropUpgradeInternalItemsIfSupported(player.m_9236_(), player, upgradeStack);
    }
}
