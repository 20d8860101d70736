/*
 * Puts a pseudo ship, right after it is welded to a parent ship, into forced-pose mode so that its
 * rotation is held at a target rather than left free. The target is the caller's rotation override
 * if one is given, otherwise the parent ship's current ship-to-world rotation, normalized in
 * either case. It is handed to the pseudo ship's SlewingDriveAttachment.
 */
package com.misator.heavybullet.slewingdrive;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.valkyrienskies.core.api.ships.ServerShip;

/**
 * Initial forced-pose helper for SlewingDrive auto-weld (parent assembly).
 *
 * This helper only establishes a forced pose using the captured/parent rotation,
 * ensuring the pseudo ship does not remain free.
 */
public final class SlewingDriveForcedPose {
    private SlewingDriveForcedPose() {}

    /**
     * Shorter overload that passes a null correction vector to the full version.
     */
    public static void applyInitialForcedPoseOnParentAssembly(
            ServerLevel level,
            BlockPos basePos,
            Direction facing,
            ServerShip pseudo,
            ServerShip parentOrNull,
            @Nullable org.joml.Quaterniond qDesiredOverride,
            @Nullable org.joml.Vector3d anchorWorldCenterOverride
    ) {
        applyInitialForcedPoseOnParentAssembly(level, basePos, facing, pseudo, parentOrNull, qDesiredOverride, anchorWorldCenterOverride, null);
    }

    public static void applyInitialForcedPoseOnParentAssembly(
            ServerLevel level,
            BlockPos basePos,
            Direction facing,
            ServerShip pseudo,
            ServerShip parentOrNull,
            @Nullable org.joml.Quaterniond qDesiredOverride,
            @Nullable org.joml.Vector3d anchorWorldCenterOverride,
            @Nullable org.joml.Vector3d correctionWorld
    ) {
        // Both ships are required, so without a parent no forced pose is set, even when a rotation
        // override is supplied.
        if (pseudo == null || parentOrNull == null) return;

        // Any throwable is swallowed: on failure the pseudo ship is simply left without a forced
        // pose and the caller is not told.
        try {
            // Determine target (desired) rotation (prefer explicit override, otherwise the parent's rotation)
            org.joml.Quaterniond qDesired = (qDesiredOverride != null)
                    ? new org.joml.Quaterniond(qDesiredOverride).normalize()
                    : new org.joml.Quaterniond(parentOrNull.getTransform().getShipToWorldRotation()).normalize();

            // The attachment is fetched from the pseudo ship or created there using the drive's
            // block position and facing. The forced-pose flag is then turned on with qDesired as
            // the held rotation.
            SlewingDriveAttachment att = SlewingDriveAttachment.getOrCreate(pseudo, level, basePos, facing);
            att.setForcedPose(true, qDesired);
        } catch (Throwable ignored) {}
    }
}
