/*
 * Pins down two vector helpers: signedAngleAround must give the angle from one vector to another
 * about an axis, signed by the right-hand rule and ranging up to pi, and pickWorldReferenceTangent
 * must give a unit vector perpendicular to the axis.
 */
package com.misator.heavybullet.slewingdrive.util;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SlewingMathUtilTest {
    private static final Vector3d X = new Vector3d(1, 0, 0), Y = new Vector3d(0, 1, 0), Z = new Vector3d(0, 0, 1);

    @Test
    void signedAngleFollowsTheRightHandRuleInMinusPiToPi() {
        assertEquals(Math.PI / 2, SlewingMathUtil.signedAngleAround(X, Y, Z), 1e-9);
        assertEquals(-Math.PI / 2, SlewingMathUtil.signedAngleAround(Y, X, Z), 1e-9);
        assertEquals(Math.PI, SlewingMathUtil.signedAngleAround(X, new Vector3d(-1, 0, 0), Z), 1e-9);
        // The components along Z (5 and -3) must be ignored. Only the projections (1,0) and (0,1)
        // count, giving pi/2.
        assertEquals(Math.PI / 2, SlewingMathUtil.signedAngleAround(new Vector3d(1, 0, 5), new Vector3d(0, 1, -3), Z), 1e-9);
        // A zero axis gives exactly 0. So does a first vector lying on the axis, whose projection
        // is zero.
        assertEquals(0.0, SlewingMathUtil.signedAngleAround(X, Y, new Vector3d()));
        assertEquals(0.0, SlewingMathUtil.signedAngleAround(Z, Y, Z));
    }

    @Test
    void referenceTangentIsAUnitVectorPerpendicularToTheAxis() {
        Vector3d t = SlewingMathUtil.pickWorldReferenceTangent(new Vector3d(1, 0.1, 0));
        assertEquals(0.0, t.dot(new Vector3d(1, 0.1, 0)), 1e-9);
        assertEquals(1.0, t.length(), 1e-9);
        // Both a null axis and an axis along Y fall back to X.
        assertEquals(X, SlewingMathUtil.pickWorldReferenceTangent(null));
        assertEquals(X, SlewingMathUtil.pickWorldReferenceTangent(Y));
    }
}
