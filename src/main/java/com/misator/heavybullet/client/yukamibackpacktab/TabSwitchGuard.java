/*
 * Holds one shared flag: armOnce sets it, and the first consume call afterwards returns true and
 * clears it. Later calls return false until it is armed again.
 */
package com.misator.heavybullet.client.yukamibackpacktab;

/**
 * One-shot flag: armed once, cleared by the first consume().
 */
public final class TabSwitchGuard {
    private TabSwitchGuard() {}

    private static volatile boolean armed = false;

    public static void armOnce() {
        armed = true;
    }

    public static boolean isArmed() {
        return armed;
    }

    public static boolean consume() {
        if (!armed) return false;
        armed = false;
        return true;
    }
}
