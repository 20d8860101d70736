/*
 * Keeps one blueprint item stack in a volatile static field for client code. Null passed to set is
 * stored as f_41583_, and both set and getCopy pass stacks through m_41777_ rather than handing
 * over the held one.
 */
package com.misator.heavybullet.shiprepairer;

import net.minecraft.world.item.ItemStack;

public final class ShipRepairerBlueprintClientCache {
    private ShipRepairerBlueprintClientCache() {}

    private static volatile ItemStack stack = ItemStack.f_41583_;

    public static void set(ItemStack s) {
        stack = (s == null) ? ItemStack.f_41583_ : s.m_41777_();
    }

    public static ItemStack getCopy() {
        ItemStack s = stack;
        return s == null ? ItemStack.f_41583_ : s.m_41777_();
    }

    public static void clear() {
        stack = ItemStack.f_41583_;
    }
}
