// Stand-in for Curios Back Slot: only the members this mod calls.
package com.kermitemperor.curiosbackslot.util;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class CuriosBackSlotHandler {
    public static boolean renderItemInSlot(Player player) {
        return false;
    }

    public static ItemStack getStackInSlot(Player player) {
        return ItemStack.f_41583_;
    }
}
