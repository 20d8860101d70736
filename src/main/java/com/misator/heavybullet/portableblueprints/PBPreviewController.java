/*
 * Holds the shared state of the forced preview: whether it is on, its anchor, the blueprint stack
 * it uses, and a pending filter request. startForced and stopForced both reset the filter request,
 * and stopForced also clears the anchor and stack, so a new start never inherits an old request.
 */
package com.misator.heavybullet.portableblueprints;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;

public class PBPreviewController {

    private volatile static boolean forced = false;
    private volatile static BlockPos anchor = null;

    // Blueprint item used by the forced preview.
    private volatile static ItemStack blueprintStack = ItemStack.f_41583_;

    private volatile static boolean pendingFilter = false;

    public static void startForced(BlockPos storageAnchor, ItemStack stack) {
        forced = true; anchor = storageAnchor;
        // A null stack is stored as the empty stack, so readers never see null from here.
        blueprintStack = stack == null ? ItemStack.f_41583_ : stack.m_41777_();
        pendingFilter = false;
    }
    public static void startForced(BlockPos storageAnchor) { startForced(storageAnchor, ItemStack.f_41583_); }
    public static void stopForced()  { forced = false; anchor = null; blueprintStack = ItemStack.f_41583_; pendingFilter=false; }
    public static boolean isForcedPreview() { return forced; }
    public static BlockPos getAnchor() { return anchor; }

    public static boolean hasBlueprintStack() {
        ItemStack s = blueprintStack;
        return s != null && !s.m_41619_();
    }
    public static ItemStack getBlueprintStackCopy() { return blueprintStack == null ? ItemStack.f_41583_ : blueprintStack.m_41777_(); }

    public static void requestFilter() { pendingFilter = true; }
    /**
     * A filter request counts only while forced mode is on. A request made before startForced is
     * wiped by it.
     */
    public static boolean isFilterPending() { return forced && pendingFilter; }
    public static void clearFilterPending() { pendingFilter = false; }
}
