package com.misator.heavybullet.pointblank;

import org.joml.Vector3d;

/**
 * ThreadLocal context: holds the ship id and the local (L) anchor of a hit scan.
 */
public final class HitScanCapture {

    public static final class Data {
        public final long shipId;
        public final Vector3d anchorL; // local(L) hit point

        public Data(long shipId, Vector3d anchorL) {
            this.shipId = shipId;
            // Copied, so later changes to the caller's vector don't move the stored anchor.
            this.anchorL = new Vector3d(anchorL);
        }
    }

    private static final ThreadLocal<Data> TL = new ThreadLocal<>();

    private HitScanCapture() {}

    public static void set(long shipId, Vector3d anchorL) {
        // A null anchor leaves any earlier data for this thread in place.
        if (anchorL == null) return;
        TL.set(new Data(shipId, anchorL));
    }

    /** get the stored data and clear it */
    public static Data take() {
        Data d = TL.get();
        // One-shot: a second take on this thread returns null until set is called again.
        TL.remove();
        return d;
    }
}
