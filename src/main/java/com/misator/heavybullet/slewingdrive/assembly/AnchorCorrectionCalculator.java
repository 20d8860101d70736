package com.misator.heavybullet.slewingdrive.assembly;

import net.minecraft.core.BlockPos;

import org.joml.Matrix4d;
import org.joml.Vector3d;

/**
 * Pure math: compute world-space and local-space fractional correction for a single base (anchor) block,
 * based on parent ship transform snapshot (shipToWorld with rotation+translation).
 *
 * World correction convention: correctionWorld = blockCenterWorld - floorBlockCenterWorld.
 * Local correction obtained by transforming the world vector into ship-local space via (parentShipToWorld).invert().
 */
public final class AnchorCorrectionCalculator {
    /**
     * Threshold on squared length: a correction shorter than 1e-6 blocks counts as none and yields
     * null.
     */
    private static final double EPS2 = 1e-12;

    private AnchorCorrectionCalculator() {}

    /** Compute world-space correction for the base block center using the given parent snapshot. */
    public static Vector3d computeFractionalCorrectionWorld(
            Matrix4d parentShipToWorldSnap,
            BlockPos neighbor
    ) {
        return computeCorrectionWorld(parentShipToWorldSnap, neighbor);
    }

    /** Compute parent-local correction vector using the given parent snapshot. */
    public static Vector3d computeFractionalCorrectionLocal(
            Matrix4d parentShipToWorldSnap,
            BlockPos neighbor
    ) {
        // Null here covers missing input, a failed computation and a correction under the
        // threshold alike; callers cannot tell them apart.
        Vector3d corrW = computeCorrectionWorld(parentShipToWorldSnap, neighbor);
        if (corrW == null) return null;
        try {
            Matrix4d worldToShip = new Matrix4d(parentShipToWorldSnap).invert();
            // transformDirection ignores the translation part, so only the inverse rotation and
            // scale act on the vector.
            return worldToShip.transformDirection(new Vector3d(corrW), new Vector3d());
        } catch (Throwable ignored) {
            return null;
        }
    }

    // Internal: compute world-space correction (delta from floor(block center) to actual block center)
    private static Vector3d computeCorrectionWorld(
            Matrix4d parentShipToWorldSnap,
            BlockPos neighbor
    ) {
        if (parentShipToWorldSnap == null || neighbor == null) return null;
        try {
            // Block center in parent-local coordinates
            Vector3d centerLocal = new Vector3d(
                    neighbor.m_123341_() + 0.5,
                    neighbor.m_123342_() + 0.5,
                    neighbor.m_123343_() + 0.5
            );
            // To world via shipToWorld
            Vector3d centerWorld = parentShipToWorldSnap.transformPosition(new Vector3d(centerLocal), new Vector3d());

            // Snap to world integer grid
            Vector3d floorCenter = new Vector3d(
                    Math.floor(centerWorld.x) + 0.5,
                    Math.floor(centerWorld.y) + 0.5,
                    Math.floor(centerWorld.z) + 0.5
            );

            // Correction in world space
            Vector3d corrW = new Vector3d(centerWorld).sub(floorCenter);
            // Each component lies in [-0.5, 0.5). A world center x of 10.8 snaps to 10.5 for +0.3,
            // and 10.2 gives -0.3. An identity transform always gives zero, hence null.
            if (corrW.lengthSquared() < EPS2) return null;
            return corrW;
        } catch (Throwable ignored) {
            return null;
        }
    }
}
