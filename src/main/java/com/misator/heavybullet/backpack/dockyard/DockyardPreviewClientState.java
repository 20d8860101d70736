/*
 * Client-side record of which dockyard slot (0 or 1, -1 for none) is ready, until what
 * epoch-millisecond time, and whether it is in the building phase.
 */
package com.misator.heavybullet.backpack.dockyard;

public final class DockyardPreviewClientState {
    private DockyardPreviewClientState() {}

    private static int readySlot = -1;     // 0..1 or -1
    private static long readyUntilMs = 0L; // epoch ms
    private static boolean building = false; // true during building phase

    public static void set(int slot, long untilMs, boolean building) {
        readySlot = slot;
        readyUntilMs = untilMs;
        DockyardPreviewClientState.building = building;
    }

    public static void set(int slot, long untilMs) {
        set(slot, untilMs, false);
    }

    public static void clear() {
        readySlot = -1;
        readyUntilMs = 0L;
        building = false;
    }

    public static int getReadySlotOrMinus1() { return readySlot; }

    /**
     * A slot stops being ready once the deadline passes, even without clear; isBuilding also
     * requires this.
     */
    public static boolean isReady(int slot) {
        return slot == readySlot && readyUntilMs > System.currentTimeMillis();
    }

    public static boolean isBuilding(int slot) {
        return building && isReady(slot);
    }

    public static long getReadyUntilMs() { return readyUntilMs; }
}
