/*
 * Holds two item stacks, for slots 0 and 1, in static volatile fields, along with a dirty flag.
 * setAll replaces both stacks and raises the flag, and a reader polls consumeDirty to learn that
 * something changed.
 */
package com.misator.heavybullet.backpack.dockyard;

import net.minecraft.world.item.ItemStack;

/**
 * Client-side cache for backpack slot blueprint stacks.
 */
public final class DockyardBlueprintClientCache {

    private static volatile ItemStack slot0 = ItemStack.f_41583_;
    private static volatile ItemStack slot1 = ItemStack.f_41583_;
    /**
     * Raised by setAll and markDirty, and lowered only by consumeDirty.
     */
    private static volatile boolean dirty = false;

    private DockyardBlueprintClientCache() {}

    public static void setAll(ItemStack s0, ItemStack s1) {
        slot0 = (s0 == null) ? ItemStack.f_41583_ : s0.m_41777_();
        slot1 = (s1 == null) ? ItemStack.f_41583_ : s1.m_41777_();
        dirty = true;
    }

    /**
     * Marks cache as dirty without changing the cached stacks.
     */
    public static void markDirty() {
        dirty = true;
    }

    /**
     * Returns true once for any run of setAll or markDirty calls; a second call right after
     * returns false.
     */
    public static boolean consumeDirty() {
        boolean was = dirty;
        dirty = false;
        return was;
    }

    public static ItemStack getSlot(int slot) {
        // Only index 1 reads slot1; every other index, such as 0, 2 or -1, reads slot0.
        ItemStack s = (slot == 1) ? slot1 : slot0;
        return (s == null) ? ItemStack.f_41583_ : s.m_41777_();
    }

    public static ItemStack get(int slot) {
        return getSlot(slot);
    }
}
