// Stand-in for Point Blank: only the members this mod calls.
package com.vicmatskiv.pointblank.client;

public class GunClientState {
    private boolean aiming;

    public static GunClientState getMainHeldState() {
        return null;
    }

    public boolean isAiming() {
        return aiming;
    }
}
