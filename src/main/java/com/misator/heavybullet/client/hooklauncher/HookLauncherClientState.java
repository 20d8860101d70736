/*
 * Holds client-side hook launcher flags under one rule: pulling is only ever true while active.
 * setActive(false) clears pulling, setPulling forces false when inactive, and applyServerSync ANDs
 * the server values. Both fields are volatile so writes are visible across threads.
 */
package com.misator.heavybullet.client.hooklauncher;

public final class HookLauncherClientState {
    private HookLauncherClientState() {}

    private static volatile boolean active = false;
    private static volatile boolean pulling = false;

    public static boolean isActive() {
        return active;
    }

    public static boolean isPulling() {
        return pulling;
    }

    public static void setActive(boolean v) {
        active = v;
        if (!v) pulling = false;
    }

    public static void setPulling(boolean v) {
        // Don't allow pulling when not active
        if (!active) {
            pulling = false;
            return;
        }
        pulling = v;
    }

    public static void applyServerSync(boolean serverActive, boolean serverPulling) {
        active = serverActive;
        pulling = serverActive && serverPulling;
    }
}
