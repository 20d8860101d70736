/*
 * Clamps the work-area sizes and offsets held on a SlewingDriveRuntime. Sizes stay in 1..64, the
 * forward offset in 0..64, and the in-plane offsets in a range tied to each size.
 */
package com.misator.heavybullet.slewingdrive.be;

/** Pure area-config math. No state. */
public final class SlewingDriveAreaConfig {

    private SlewingDriveAreaConfig() {}

    /**
     * For size s the area spans relative starts from -((s-1)/2) to that plus s-1, so s=5 gives
     * -2..2 and s=4 gives -1..2.
     */
    private static int minStartForSize(int s) { return -((s - 1) / 2); }
    private static int maxStartForSize(int s) { return minStartForSize(s) + (s - 1); }
    private static int minAllowedOffset(int s) { return -maxStartForSize(s); }
    private static int maxAllowedOffset(int s) { return -minStartForSize(s); }

    /**
     * Clamps into the negated start range so the anchor stays inside the area: s=4 allows -2..1,
     * and s=1 allows only 0.
     */
    private static int clampOffsetCenter(int off, int s) {
        int mn = minAllowedOffset(s);
        int mx = maxAllowedOffset(s);
        if (off < mn) return mn;
        return Math.min(off, mx);
    }

    public static void clampOffsetsKeepAnchorInside(SlewingDriveRuntime rt) {
        rt.areaOffX = clampOffsetCenter(rt.areaOffX, rt.areaSizeX);
        rt.areaOffY = clampOffsetCenter(rt.areaOffY, rt.areaSizeY);

        if (rt.areaOffZ < 0) rt.areaOffZ = 0;
        if (rt.areaOffZ > 64) rt.areaOffZ = 64;
    }

    private static int clampSize(int v) {
        return Math.max(1, Math.min(64, v));
    }

    private static int clampPlaneOffset(int v) {
        return Math.max(-64, Math.min(64, v));
    }

    private static int clampForwardOffset(int v) {
        return Math.max(0, Math.min(64, v));
    }

    /**
     * Adds delta to the named parameter within its own limits, then re-clamps the offsets against
     * the possibly new sizes. Shrinking sizeX from 5 to 1 pulls offX to 0, and an unknown key
     * changes nothing but still re-clamps.
     */
    public static void adjustAreaParam(SlewingDriveRuntime rt, String key, int delta) {
        if (key == null) return;
        switch (key) {
            case "sizeX" -> rt.areaSizeX = clampSize(rt.areaSizeX + delta);
            case "sizeY" -> rt.areaSizeY = clampSize(rt.areaSizeY + delta);
            case "sizeZ" -> rt.areaSizeZ = clampSize(rt.areaSizeZ + delta);
            case "offX"  -> rt.areaOffX = clampPlaneOffset(rt.areaOffX + delta);
            case "offY"  -> rt.areaOffY = clampPlaneOffset(rt.areaOffY + delta);
            case "offZ"  -> rt.areaOffZ = clampForwardOffset(rt.areaOffZ + delta);
        }
        clampOffsetsKeepAnchorInside(rt);
    }
}
