package com.misator.heavybullet.slewingdrive.util;

import org.joml.Vector3d;

/**
 * Geometry helpers for building a stable slewing-frame around an arbitrary rotation axis.
 */
public final class SlewingMathUtil {

    private SlewingMathUtil() {
    }

    /**
     * Signed angle from {@code from} to {@code to} around {@code axis} (right-hand rule).
     *
     * <p>Result range: (-pi, pi].</p>
     */
    public static double signedAngleAround(Vector3d from, Vector3d to, Vector3d axis) {
        if (from == null || to == null || axis == null) return 0.0;
        Vector3d n = new Vector3d(axis);
        // A zero-length axis defines no plane, so the result is 0 rather than NaN from normalising
        // it. The cutoff is a squared length, so it means a length below 1e-8.
        if (n.lengthSquared() < 1.0e-16) return 0.0;
        n.normalize();

        Vector3d va = new Vector3d(from);
        Vector3d vb = new Vector3d(to);

        // Project onto plane perpendicular to n
        double da = va.dot(n);
        double db = vb.dot(n);
        Vector3d pa = va.sub(new Vector3d(n).mul(da));
        Vector3d pb = vb.sub(new Vector3d(n).mul(db));

        // A vector parallel to the axis has no direction in the plane, so the angle is taken as 0.
        if (pa.lengthSquared() < 1.0e-16 || pb.lengthSquared() < 1.0e-16) return 0.0;
        pa.normalize();
        pb.normalize();

        double dot = pa.dot(pb);
        // Rounding can push the dot product slightly past ±1, and acos would then return NaN.
        dot = Math.max(-1.0, Math.min(1.0, dot));
        double angle = Math.acos(dot);

        Vector3d cross = pa.cross(pb, new Vector3d());
        double sign = Math.signum(cross.dot(n));
        // The cross product is zero when the projections are parallel or opposite. Forcing +1
        // makes opposite vectors give +pi, not -pi. Example: x to y around +z gives +pi/2.
        if (sign == 0.0) sign = 1.0;
        double res = angle * sign;

        // Wrap to (-pi, pi]
        if (res > Math.PI) res -= Math.PI * 2.0;
        // Maps exactly -pi to +pi so the result stays in (-pi, pi].
        if (res <= -Math.PI) res += Math.PI * 2.0;
        return res;
    }

    /**
     * Pick a deterministic world-space tangent reference that is not parallel to {@code axisWorld}.
     */
    public static Vector3d pickWorldReferenceTangent(Vector3d axisWorld) {
        // A null or zero axis falls back to +X.
        if (axisWorld == null || axisWorld.lengthSquared() < 1.0e-16) return new Vector3d(1.0, 0.0, 0.0);
        Vector3d a = new Vector3d(axisWorld).normalize();

        Vector3d ref = new Vector3d(1.0, 0.0, 0.0);
        if (Math.abs(a.dot(ref)) > 0.95) {
            ref.set(0.0, 0.0, 1.0);
        }
        if (Math.abs(a.dot(ref)) > 0.95) {
            // fallback (shouldn't really happen)
            ref.set(0.0, 1.0, 0.0);
        }
        // Orthogonalize: ref - (ref dot a) a
        Vector3d proj = new Vector3d(a).mul(ref.dot(a));
        ref.sub(proj);
        if (ref.lengthSquared() < 1.0e-16) {
            // Degenerate; pick another axis
            ref.set(0.0, 0.0, 1.0);
            proj = new Vector3d(a).mul(ref.dot(a));
            ref.sub(proj);
        }
        // Last-resort fallback. Otherwise the result is always unit length.
        if (ref.lengthSquared() < 1.0e-16) return new Vector3d(1.0, 0.0, 0.0);
        ref.normalize();
        return ref;
    }
}
