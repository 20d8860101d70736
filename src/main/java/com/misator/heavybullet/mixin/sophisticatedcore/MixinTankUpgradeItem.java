/*
 * Raises the tank upgrade's reported capacity by a bonus chosen from the backpack holding it. At
 * each return of getTankCapacity, the computed value gets 50,000 added for a diamond backpack or
 * 100,000 for a netherite one; any other or missing holder keeps the original.
 */
package com.misator.heavybullet.mixin.sophisticatedcore;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.p3pp3rf1y.sophisticatedbackpacks.init.ModItems;
import net.p3pp3rf1y.sophisticatedcore.api.IStorageWrapper;
import net.p3pp3rf1y.sophisticatedcore.upgrades.tank.TankUpgradeItem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = TankUpgradeItem.class, remap = false)
public class MixinTankUpgradeItem {

    @Inject(
            method = "getTankCapacity(Lnet/p3pp3rf1y/sophisticatedcore/api/IStorageWrapper;)I",
            at = @At("RETURN"),
            cancellable = true
    )
    private void hb$addBackpackTierBonus(IStorageWrapper storageWrapper,
                                         CallbackInfoReturnable<Integer> cir) {

        int base = cir.getReturnValue();

        // A null wrapper, or a stack that is null or flagged by m_41619_, leaves the value as
        // computed.
        if (storageWrapper == null) {
            cir.setReturnValue(base);
            return;
        }

        ItemStack backpack = storageWrapper.getWrappedStorageStack();
        if (backpack == null || backpack.m_41619_()) {
            cir.setReturnValue(base);
            return;
        }

        Item item = backpack.m_41720_();
        int bonus = 0;

        if (item == ModItems.DIAMOND_BACKPACK.get()) bonus = 50_000;
        else if (item == ModItems.NETHERITE_BACKPACK.get()) bonus = 100_000;

        if (bonus > 0) {
            // Example: a base of 20,000 in a diamond backpack gives 70,000; a sum past
            // Integer.MAX_VALUE makes Math.addExact throw ArithmeticException.
            cir.setReturnValue(Math.addExact(base, bonus));
        } else {
            cir.setReturnValue(base);
        }
    }
}
