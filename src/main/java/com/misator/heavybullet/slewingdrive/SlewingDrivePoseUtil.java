/*
 * Pose math for the Slewing Drive. It finds the drive's face axis in world space and measures how
 * far a pseudo ship is turned about that axis from a target rotation. From that it picks a
 * fixed-speed alignment spin. It also snaps a parent-relative rotation to quarter turns that map
 * to Minecraft Rotation values. axisAngleErrorDeg and computeAutoAlignSpin share one measurement:
 * a reference tangent chosen for the face axis is rotated by the current and by the target
 * rotation, and the signed angle between the two results about the axis is taken. Snapping runs
 * computeParentFromPseudoOrNull, then computeSnappedYRotationOrNone, which uses snapRotation and
 * rotationFromAxisAngle.
 */
package com.misator.heavybullet.slewingdrive;

import com.misator.heavybullet.slewingdrive.util.SlewingMathUtil;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Rotation;

import org.jetbrains.annotations.Nullable;
import org.joml.AxisAngle4d;
import org.joml.Matrix4d;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.valkyrienskies.core.api.ships.LoadedServerShip;
import org.valkyrienskies.core.api.ships.ServerShip;
import org.valkyrienskies.mod.common.VSGameUtilsKt;

/** Pure helpers/utilities for pose computations & rotation snapping used by Slewing Drive. */
public final class SlewingDrivePoseUtil {

    private SlewingDrivePoseUtil() {}

    // ───────────────────────── Axis helpers ─────────────────────────

    /** Returns face axis (unit) in WORLD space, honoring parent ship transform if present. */
    public static Vector3d faceAxisWorld(ServerLevel level, BlockPos drivePos, Direction face) {
        // Unit normal of each block face in block-local coordinates, for example NORTH is -Z and
        // EAST is +X.
        Vector3d axisLocal = switch (face) {
            case UP -> new Vector3d(0, 1, 0);
            case DOWN -> new Vector3d(0, -1, 0);
            case NORTH -> new Vector3d(0, 0, -1);
            case SOUTH -> new Vector3d(0, 0, 1);
            case WEST -> new Vector3d(-1, 0, 0);
            case EAST -> new Vector3d(1, 0, 0);
        };
        Vector3d axis = axisLocal;
        try {
            // When the drive block sits on a ship, the local axis is rotated into world space
            // without scaling. If the lookup throws, the unrotated local axis is kept.
            LoadedServerShip parent = VSGameUtilsKt.getShipObjectManagingPos(level, drivePos);
            if (parent != null) {
                axis = parent.getTransform().transformDirectionNoScalingFromShipToWorld(axis, new Vector3d());
            }
        } catch (Throwable ignored) {}
        // A near-zero axis falls back to world up, so normalize never divides by zero.
        if (axis.lengthSquared() < 1e-16) axis.set(0, 1, 0);
        return axis.normalize();
    }

    /** Returns the center of the neighbor block in LOCAL coords; the face is not used. */
    public static Vector3d facePlaneCenterLocal(BlockPos neighbor, Direction face) {
        // Adds 0.5 to each integer coordinate to reach the block's center, for example block (2,
        // 64, -3) gives (2.5, 64.5, -2.5).
        return new Vector3d(neighbor.m_123341_() + 0.5, neighbor.m_123342_() + 0.5, neighbor.m_123343_() + 0.5);
    }

    /** Axis-aligned error magnitude (deg) between current pseudo-ship rotation and stored target rotation. */
    public static double axisAngleErrorDeg(
            ServerLevel level,
            ServerShip srv,
            @Nullable Quaterniond targetWorld,
            Direction face,
            BlockPos drivePos
    ) {
        // Reports zero error when there is no ship or no stored target.
        if (srv == null || targetWorld == null) return 0.0;
        Quaterniond qNow = new Quaterniond(srv.getTransform().getShipToWorldRotation()).normalize();
        Quaterniond qTarget = new Quaterniond(targetWorld).normalize();
        Vector3d axisWorld = faceAxisWorld(level, drivePos, face);

        Vector3d refT = SlewingMathUtil.pickWorldReferenceTangent(axisWorld);
        Vector3d tNow = new Vector3d(refT);
        qNow.transform(tNow);
        Vector3d tTarget = new Vector3d(refT);
        qTarget.transform(tTarget);

        // Only the magnitude is returned. A target 30° either way about the face axis both give
        // 30.
        double deltaRad = SlewingMathUtil.signedAngleAround(tNow, tTarget, axisWorld);
        return Math.abs(Math.toDegrees(deltaRad));
    }

    // ───────────────────────── Auto-align helpers ─────────────────────────

    private static final double POSE_ANG_EPS_DEG = 3.0;

    /** Compute motor spin (+/- or 0) to align pseudo-ship rotation with saved rotation. */
    public static double computeAutoAlignSpin(
            ServerLevel level,
            ServerShip srv,
            @Nullable Quaterniond savedRotationWorld,
            Direction face,
            BlockPos drivePos,
            double maxSpeedDegPerSec
    ) {
        // Returns no spin when there is no ship or no saved rotation.
        if (srv == null || savedRotationWorld == null) return 0.0;

        Quaterniond qNow = new Quaterniond(srv.getTransform().getShipToWorldRotation()).normalize();
        Quaterniond qTarget = new Quaterniond(savedRotationWorld).normalize();

        Vector3d axisWorld = faceAxisWorld(level, drivePos, face);

        Vector3d refT = SlewingMathUtil.pickWorldReferenceTangent(axisWorld);
        Vector3d tNow = new Vector3d(refT);
        qNow.transform(tNow);
        Vector3d tTarget = new Vector3d(refT);
        qTarget.transform(tTarget);

        double deltaRad = SlewingMathUtil.signedAngleAround(tNow, tTarget, axisWorld);
        double deltaDeg = Math.toDegrees(deltaRad);

        // Example with maxSpeedDegPerSec 20: a delta of -10° returns -20, a delta of 2.5° returns
        // 0.
        if (Math.abs(deltaDeg) <= POSE_ANG_EPS_DEG) return 0.0;

        // The spin always has full magnitude in the direction of the error's sign, with no slowing
        // as the target is approached apart from the dead band.
        double sign = Math.signum(deltaRad);
        if (sign == 0.0) sign = 1.0;
        return sign * maxSpeedDegPerSec;
    }

    /** Compute parent←pseudo transform M = W2P_parent × S2W_pseudo, or null. */
    public static @Nullable Matrix4d computeParentFromPseudoOrNull(@Nullable ServerShip parent, @Nullable ServerShip pseudo) {
        if (parent == null || pseudo == null) return null;
        try {
            // Matrices are copied so that multiplying does not touch the ships' transforms. The
            // product applies pseudo ship-to-world first, then world-to-parent, mapping
            // pseudo-ship coordinates into parent-ship coordinates.
            Matrix4d w2p = new Matrix4d(parent.getTransform().getWorldToShip());
            Matrix4d s2w = new Matrix4d(pseudo.getTransform().getShipToWorld());
            return new Matrix4d(w2p).mul(s2w);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Snap relative yaw rotation (0/90/180/270°) via AxisAngle extraction. */
    public static Rotation computeSnappedYRotationOrNone(@Nullable Matrix4d parentFromPseudo) {
        if (parentFromPseudo == null) return Rotation.NONE;
        try {
            Quaterniond qRel = new Quaterniond();
            // Only the normalized rotation part of the combined matrix is used; translation and
            // scale are dropped.
            parentFromPseudo.getNormalizedRotation(qRel);
            AxisAngle4d aa = new AxisAngle4d(qRel);
            return rotationFromAxisAngle(snapRotation(new AxisAngle4d(aa)));
        } catch (Throwable ignored) {
            return Rotation.NONE;
        }
    }

    // ───────────────────────── Rotation snapping ─────────────────────────

    public static AxisAngle4d snapRotation(AxisAngle4d dir) {
        // Snaps to the dominant axis, keeping only its sign. When components tie, the else branch
        // picks Z. Example: axis (0.1, 0.9, 0.2) at 1.4 rad becomes (0, 1, 0) at π/2.
        AxisAngle4d axis = new AxisAngle4d(dir);
        double x = Math.abs(axis.x), y = Math.abs(axis.y), z = Math.abs(axis.z);
        double snappedAngle = roundToNearestMultipleOf(axis.angle, Math.PI / 2);
        if (x > y && x > z) axis.set(snappedAngle, Math.signum(axis.x), 0, 0);
        else if (y > x && y > z) axis.set(snappedAngle, 0, Math.signum(axis.y), 0);
        else axis.set(snappedAngle, 0, 0, Math.signum(axis.z));
        return axis;
    }

    public static double roundToNearestMultipleOf(double number, double mult) {
        // Math.rint rounds half-way cases to the even multiple. Example: 2.0 rad / (π/2) ≈ 1.27,
        // which rounds to 1, giving π/2.
        return mult * Math.rint(number / mult);
    }

    public static Rotation rotationFromAxisAngle(AxisAngle4d axis) {
        // Axes with little Y component are treated as no yaw.
        if (Math.abs(axis.y) < 0.1) return Rotation.NONE;
        AxisAngle4d a = new AxisAngle4d(axis);
        // A turn about -Y is rewritten as the opposite turn about +Y, for example π/2 about -Y
        // becomes 3π/2 about +Y, which maps to CLOCKWISE_90.
        if (a.y < 0) {
            a.y = 1;
            a.angle = (2 * Math.PI) - a.angle;
            a.angle = a.angle % (2 * Math.PI);
        }
        double eps = 1e-3;
        // Angles that are not within 1e-3 rad of a quarter turn fall through to NONE, so the input
        // is expected to be already snapped.
        return a.angle < eps ? Rotation.NONE
            : Math.abs(a.angle - Math.PI / 2) < eps ? Rotation.COUNTERCLOCKWISE_90
            : Math.abs(a.angle - Math.PI) < eps ? Rotation.CLOCKWISE_180
            : Math.abs(a.angle - 3 * Math.PI / 2) < eps ? Rotation.CLOCKWISE_90
            : Rotation.NONE;
    }

    // ───────────────────────── Quaternion utils ─────────────────────────

    public static double quatAngleDeg(@Nullable Quaterniond a, @Nullable Quaterniond b) {
        if (a == null || b == null) return 0.0;
        // The absolute value of the dot product makes q and -q, which are the same rotation,
        // compare as equal. The clamp keeps acos within its domain against rounding.
        double dot = Math.abs(a.x * b.x + a.y * b.y + a.z * b.z + a.w * b.w);
        dot = Math.max(-1.0, Math.min(1.0, dot));
        // Example: identity against a 90° turn about Y gives dot cos 45° ≈ 0.707, acos 45°,
        // doubled to 90°.
        double angleRad = 2.0 * Math.acos(dot);
        return Math.toDegrees(angleRad);
    }

    /** Snap a rotation to its dominant principal axis and the nearest multiple of 90°. */
    public static Quaterniond snapToCardinalYaw(Quaterniond q) {
        AxisAngle4d aa = new AxisAngle4d(q);
        AxisAngle4d snap = snapRotation(new AxisAngle4d(aa));
        return new Quaterniond().fromAxisAngleRad(snap.x, snap.y, snap.z, snap.angle).normalize();
    }

}
