/*
 * Holds the last disabled-category mask given to update, which client code reads per category; bit
 * n set means the category with ordinal n is disabled, so mask 5 marks AMMO and MEDS.
 */
package com.misator.heavybullet.backpack.restrictedslots;

/**
 * Client-side cache of disabled category bitmask synced from the server.
 */
public final class RestrictedCategoriesClientState {
    private static volatile int bitmask = 0;

    private RestrictedCategoriesClientState() {}

    public static void update(int newMask) { bitmask = newMask; }

    public static boolean isDisabled(RestrictedCategoriesToggleManager.Category cat) {
        return (bitmask & (1 << cat.ordinal())) != 0;
    }

    public static boolean anyDisabled() {
        return bitmask != 0;
    }
}
