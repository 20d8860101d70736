/*
 * Manages how a pseudo ship is held relative to a parent ship in a slewing-drive chain on the
 * server. Standby mode strips the pseudo's attachment and kinematic control, disables collisions
 * against the parent's root tree, and queues a fixed-orientation connection vEntity whose id
 * arrives later through a callback and is kept in standbyFixed. Reparenting exits standby,
 * optionally forces a one-shot pose from the saved anchor offset, moves the attach gate from the
 * old parent to the new one, and schedules a collision restore. tick must be called regularly to
 * drain pendingRestore, restoring collisions once the expected attach is seen or its deadline
 * passes. Nearly every external step is wrapped so a failure is swallowed and the sequence
 * continues.
 */
package com.misator.heavybullet.slewingdrive;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.spaceeye.vmod.utils.vs.VSShipPosTransformsKt;
import net.spaceeye.vmod.vEntityManaging.ServerLevelExtensionFnsKt;
import net.spaceeye.vmod.vEntityManaging.extensions.Strippable;
import net.spaceeye.vmod.vEntityManaging.types.constraints.ConnectionConstraint;

import org.joml.Matrix4d;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.valkyrienskies.core.api.ships.ServerShip;
import org.valkyrienskies.core.api.ships.properties.ShipTransform;
import org.valkyrienskies.core.internal.ships.VsiServerShip;
import org.valkyrienskies.core.internal.world.VsiServerShipWorld;
import org.valkyrienskies.mod.common.IShipObjectWorldServerProvider;

/**
 * All state is static and held in concurrent maps keyed by pseudo ship id, so each pseudo has at
 * most one pending restore and one standby entry at a time.
 */
public final class SlewingDriveShipControlUtil {

    private static final Logger logger = LoggerFactory.getLogger(SlewingDriveShipControlUtil.class);

    /**
     * Fallback window in milliseconds: an entry scheduled at time 10_000 is forced through by the
     * first tick at or after 13_000 if no attach was seen.
     */
    private static final long COLLISION_RESTORE_FALLBACK_TTL_MS = 3000L;

    // Avoid treating "almost zero" as valid.
    private static final double INIT_OFFSET_TINY_LEN2 = 1e-12;

    /**
     * Deadline record for one pending restore; expectedParentId is the parent whose confirmed
     * attach ends the wait early.
     */
    private record PendingCollisionRestore(long pseudoId, long expectedParentId, long expireAtMs) {}
    /**
     * Keyed by pseudo id, so scheduling again for the same pseudo replaces the older entry and its
     * deadline.
     */
    private static final Map<Long, PendingCollisionRestore> pendingRestore = new ConcurrentHashMap<>();

    /**
     * Standby state per pseudo id; an entry exists from enterStandbyChildFixed until exit or a
     * failed start, and its id field is filled asynchronously.
     */
    private static final Map<Long, StandbyFixedState> standbyFixed = new ConcurrentHashMap<>();

    private SlewingDriveShipControlUtil() {}

    /**
     * Each clear has its own try so a failure on one does not skip the other; the kinematic target
     * is only touched when the ship is a VsiServerShip, and a null ship is a no-op.
     */
    public static void clearKinematicControl(ServerShip ship) {
        if (ship == null) return;

        // Removes both the transform provider and the kinematic target.
        try {
            if (ship.getTransformProvider() != null) {
                ship.setTransformProvider(null);
            }
        } catch (Throwable ignored) {
            // ignore
        }
        try {
            if (ship instanceof VsiServerShip vss) vss.setKinematicTarget(null);
        } catch (Throwable ignored) {
            // ignore
        }
    }

    /**
     * A zero id is treated as invalid here, as in every public entry point, and the call becomes a
     * no-op.
     */
    private static void forceCleanupPairConstraints(ServerLevel level, long parentId, long pseudoId, String reason) {
        if (level == null || parentId == 0L || pseudoId == 0L) return;

        SlewingDriveCollisionGate.forceRemoveAllConstraintsForPair(level, parentId, pseudoId, reason);
    }

    /**
     * Restores every constraint touching the pseudo, not only the pair with one parent, which is
     * why no parent id is needed.
     */
    private static void forceRestoreCollisionsStrong(ServerLevel level, long pseudoId, String reason) {
        if (level == null || pseudoId == 0L) return;

        SlewingDriveCollisionGate.forceRestoreAllConstraintsTouchingShip(level, pseudoId, reason);
    }

    /**
     * Overload without a drive position; createFixedPairAsync then anchors at the pseudo's own
     * world position and uses the world up axis.
     */
    public static void enterStandbyChildFixed(ServerLevel level, long pseudoId, long parentIdInChain) {
        enterStandbyChildFixed(level, pseudoId, parentIdInChain, null, null);
    }

    /**
     * Order matters: collisions against the whole root tree are disabled first, then stale pair
     * constraints and earlier standby state are removed, then attachment, kinematic control and
     * gate link are dropped, and only then a new fixed constraint is requested. If the request is
     * not submitted, the fresh standby entry is removed so no state remains for it.
     */
    public static void enterStandbyChildFixed(ServerLevel level, long pseudoId, long parentIdInChain, BlockPos drivePos, Direction face) {
        if (level == null || pseudoId == 0L || parentIdInChain == 0L) return;

        ServerShip pseudo = findServerShipById(level, pseudoId);
        if (pseudo == null) return;

        try {
            long actualParentId = parentIdInChain;
            // The chain parent is walked up to its root so the collision gate covers every ship in
            // that root tree; if the registry throws, the given id is used and the tree falls back
            // to just that ship.
            try { actualParentId = SlewingDriveRegistry.get().findRootParentId(actualParentId); } catch (Throwable ignored) {}
            Set<Long> rootTree;
            try { rootTree = SlewingDriveRegistry.get().getRootTreeShipIds(actualParentId); } catch (Throwable ignored) { rootTree = Set.of(actualParentId); }
            SlewingDriveCollisionGate.disableBetweenPseudoAndRootTree(level, pseudoId, rootTree);
        } catch (Throwable ignored) {}

        // Pair cleanup uses parentIdInChain, the same id later stored in the standby state and
        // used for the new constraint, not the resolved root.
        try { forceCleanupPairConstraints(level, parentIdInChain, pseudoId, "standby_enter_cleanup"); } catch (Throwable ignored) {}

        // Drops any earlier standby constraint for this pseudo without restoring collisions, which
        // were just disabled above.
        try { exitStandbyChildFixed(level, pseudoId, false); } catch (Throwable ignored) {}

        try { SlewingDriveAttachment.detachAny(pseudo); } catch (Throwable ignored) {}
        try { clearKinematicControl(pseudo); } catch (Throwable ignored) {}

        try { SlewingDriveAttachGate.detach(level, parentIdInChain, pseudoId); } catch (Throwable ignored) {}

        // The state is stored before the async request so the callback can find it and record the
        // vEntity id.
        StandbyFixedState st = new StandbyFixedState(parentIdInChain, drivePos, face);
        standbyFixed.put(pseudoId, st);

        boolean started = createFixedPairAsync(level, parentIdInChain, pseudoId, drivePos, face);
        if (!started) {
            standbyFixed.remove(pseudoId);
        }
    }

    /**
     * The standby entry is removed first, so a later callback from createFixedPairAsync finds no
     * state to fill; the vEntity is removed only if its id has already arrived, and pair
     * constraints for the stored parent are cleaned either way. Collisions are restored only when
     * asked, even if no standby entry existed.
     */
    public static void exitStandbyChildFixed(ServerLevel level, long pseudoId, boolean restoreCollisions) {
        if (level == null || pseudoId == 0L) return;

        StandbyFixedState st = standbyFixed.remove(pseudoId);
        if (st != null) {
            int id = st.id;
            // Id 0 means the callback has not delivered a nonzero id yet, so there is nothing to
            // remove by id.
            if (id != 0) {
                try {
                    ServerLevelExtensionFnsKt.removeVEntity(level, id);
                } catch (Throwable t) {
                    logger.info("SlewingDriveShipControlUtil: exitStandbyChildFixed removeVEntity failed pseudoId={} vEntityId={} err={}", pseudoId, id, t.toString());
                }
            }
            try { forceCleanupPairConstraints(level, st.parentId, pseudoId, "standby_exit_cleanup"); } catch (Throwable ignored) {}
        }

        if (restoreCollisions) {
            try { forceRestoreCollisionsStrong(level, pseudoId, "standby_exit"); } catch (Throwable ignored) {}
        }
    }

    /**
     * Plain standby always goes through the fixed-pair variant with no drive position.
     */
    public static void enterStandbyChild(ServerLevel level, long pseudoId, long parentIdInChain) {
        enterStandbyChildFixed(level, pseudoId, parentIdInChain);
    }

    public static void exitStandbyChild(ServerLevel level, long pseudoId, boolean restoreCollisions) {
        exitStandbyChildFixed(level, pseudoId, restoreCollisions);
    }

    /**
     * Runs once the gate reports the pseudo attached to parentId: leaves standby, clears kinematic
     * control, restores all of the pseudo's collisions and cancels its pending fallback so tick
     * will not restore again. parentId is only checked for zero.
     */
    public static void onFreeFreeAttached(ServerLevel level, long parentId, long pseudoId) {
        if (level == null || parentId == 0L || pseudoId == 0L) return;

        try { exitStandbyChildFixed(level, pseudoId, false); } catch (Throwable ignored) {}

        try {
            ServerShip pseudo = findServerShipById(level, pseudoId);
            if (pseudo != null) {
                clearKinematicControl(pseudo);
            }
        } catch (Throwable ignored) {}

        try { forceRestoreCollisionsStrong(level, pseudoId, "onFreeFreeAttached"); } catch (Throwable ignored) {}

        pendingRestore.remove(pseudoId);
    }

    public static void scheduleCollisionRestoreFallback(long pseudoId, long expectedParentId) {
        if (pseudoId == 0L || expectedParentId == 0L) return;

        // Deadline is wall-clock based: now 10_000 gives expireAt 13_000.
        long now = System.currentTimeMillis();
        long expireAt = now + COLLISION_RESTORE_FALLBACK_TTL_MS;

        pendingRestore.put(pseudoId, new PendingCollisionRestore(pseudoId, expectedParentId, expireAt));
    }

    /**
     * Returns at once when nothing is pending. An entry whose pseudo is attached to the expected
     * parent runs onFreeFreeAttached and is dropped; otherwise it waits until its deadline, then
     * collisions are restored without an attach and it is dropped. Unattached entries before their
     * deadline stay for the next tick.
     */
    public static void tick(ServerLevel level) {
        if (level == null) return;
        if (pendingRestore.isEmpty()) return;

        long now = System.currentTimeMillis();

        // The ConcurrentHashMap iterator tolerates concurrent puts and supports it.remove() during
        // the walk.
        Iterator<Map.Entry<Long, PendingCollisionRestore>> it = pendingRestore.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, PendingCollisionRestore> e = it.next();
            PendingCollisionRestore p = e.getValue();
            if (p == null) {
                it.remove();
                continue;
            }

            boolean attached = false;
            // An exception from the gate counts as not attached, so the entry falls through to the
            // deadline check.
            try { attached = SlewingDriveAttachGate.isAttached(p.expectedParentId, p.pseudoId); } catch (Throwable ignored) {}

            if (attached) {
                try { onFreeFreeAttached(level, p.expectedParentId, p.pseudoId); } catch (Throwable ignored) {}
                it.remove();
                continue;
            }

            if (now >= p.expireAtMs) {
                // Fallback expired without an attach: restore collisions anyway
                try {
                    forceRestoreCollisionsStrong(level, p.pseudoId, "collision_restore_fallback");
                } catch (Throwable ignored) {
                } finally {
                    // finally drops the entry even when restoring throws, so a failing restore is
                    // tried once rather than on every tick.
                    it.remove();
                }
            }
        }
    }

    /**
     * Looks up the new parent by id, which may yield null, and delegates; with a null parent the
     * anchor point is used in unconverted local coordinates.
     */
    public static void reparentFreeFreeWithForcedPoseUsingAnchor(ServerLevel level,
                                                                 ServerShip pseudo,
                                                                 long oldParentId,
                                                                 long newParentId,
                                                                 BlockPos drivePos,
                                                                 Direction face) {
        reparentFreeFreeWithForcedPoseUsingAnchor(level, pseudo, findServerShipById(level, newParentId), oldParentId, newParentId, drivePos, face);
    }

    /**
     * Rejects missing inputs, identical parents and a pseudo equal to either parent. The pseudo
     * leaves standby, loses collisions against the old root tree and its old pair constraints,
     * gets a forced pose, is switched from old to new parent with attachNoBarriers, gets a
     * collision-restore fallback, and finally the registry mapping is updated.
     */
    public static void reparentFreeFreeWithForcedPoseUsingAnchor(ServerLevel level,
                                                                 ServerShip pseudo,
                                                                 ServerShip newParentOrNull,
                                                                 long oldParentId,
                                                                 long newParentId,
                                                                 BlockPos drivePos,
                                                                 Direction face) {
        if (level == null || pseudo == null) return;
        if (drivePos == null || face == null) return;
        if (oldParentId == 0L || newParentId == 0L || oldParentId == newParentId) return;

        long pseudoId = pseudo.getId();
        if (pseudoId == 0L || pseudoId == oldParentId || pseudoId == newParentId) return;

        try { exitStandbyChildFixed(level, pseudoId, false); } catch (Throwable ignored) {}

        try {
            long actualOldParentId = SlewingDriveRegistry.get().findRootParentId(oldParentId);
            Set<Long> rootTree = SlewingDriveRegistry.get().getRootTreeShipIds(actualOldParentId);
            SlewingDriveCollisionGate.disableBetweenPseudoAndRootTree(level, pseudoId, rootTree);
        } catch (Throwable ignored) {}

        try { forceCleanupPairConstraints(level, oldParentId, pseudoId, "reparent_cleanup_oldpair"); } catch (Throwable ignored) {}

        // Write the desired pose into the attachment (one frame), then clear it.
        // Then recalibrate spin rotation to the exact current world orientation.
        try {
            ShipTransform tr = pseudo.getTransform();
            // This normalized copy of the current rotation is reused unchanged as the forced
            // orientation, so the pseudo does not turn during reparent.
            Quaterniond qPseudoNow = new Quaterniond(tr.getShipToWorldRotation()).normalize();

            Vector3dc pw = tr.getPositionInWorld();
            Vector3d centerNowJ = new Vector3d(pw.x(), pw.y(), pw.z());

            // Read init anchor offset/origin from BE.
            Vector3d savedOffsetLocalJ = null;
            Vector3d savedOriginLocalJ = null;

            // Defaults to the current center, so without saved offset/origin or an anchor the
            // forced pose keeps the pseudo where it is.
            Vector3d forcedCenterJ = new Vector3d(centerNowJ);
            try {
                // Saved offset and origin are read only when the block entity at drivePos is a
                // SlewingDriveBlockEntity; otherwise both stay null.
                BlockEntity be = level.m_7702_(drivePos);
                if (be instanceof com.misator.heavybullet.slewingdrive.SlewingDriveBlockEntity sbe) {
                    savedOffsetLocalJ = sbe.getSavedInitAnchorOffsetLocalForReparent();
                    savedOriginLocalJ = sbe.getSavedInitOriginLocalFixedForReparent();
                }

                // If init offset is near zero, log it together with the shipAnchorLocal derived in BE.
                if (savedOffsetLocalJ != null && savedOffsetLocalJ.lengthSquared() < INIT_OFFSET_TINY_LEN2) {
                    // The 1e-12 threshold on squared length means an offset shorter than 1e-6;
                    // such an offset is only logged here and is still used below.
                    BlockPos shipAnchorLocal = null;
                    try {
                        // The block entity is read a second time only to fill this log line.
                        BlockEntity be2 = level.m_7702_(drivePos);
                        if (be2 instanceof com.misator.heavybullet.slewingdrive.SlewingDriveBlockEntity sbe2) {
                            shipAnchorLocal = sbe2.getShipAnchorLocalForReparent();
                        }
                    } catch (Throwable ignored) {}

                    logger.info("SlewingDriveShipControlUtil.reparent: offset still tiny after shipAnchorLocal derive drivePos={} shipAnchorLocal={} savedOriginLocal={}",
                            drivePos, shipAnchorLocal, savedOriginLocalJ);

                }
            } catch (Throwable t) {
                logger.info("SlewingDriveShipControlUtil.reparent: BE read failed drivePos={} err={}", drivePos, t.toString());
            }

            SlewingDriveAttachment att = SlewingDriveAttachment.getOrCreate(pseudo, level, drivePos, face);

            // Preload init anchor offset/origin into the attachment.
            if (savedOffsetLocalJ != null && savedOriginLocalJ != null) {
                // Both saved vectors must be present; if either is missing nothing is preloaded
                // and the forced center stays the current center.
                att.setInitAnchorOffsetLocal(savedOffsetLocalJ, savedOriginLocalJ);

                // Compute current anchor WORLD center from NEW parent using the face-neighbor center.
                // This anchor center is the hinge/origin we want to preserve across reparent.
                Vector3d anchorWorld = computeAnchorWorldCenterFromParentLocal(newParentOrNull, drivePos, face);
                // A null anchor, from missing inputs or a failed transform, leaves forcedCenterJ
                // at the current center.
                if (anchorWorld != null) {
                    // Keep the current world orientation.
                    // Solve child's forced center so that:
                    //   anchorWorld = forcedCenter + q * offsetLocal
                    // => forcedCenter = anchorWorld - q * offsetLocal
                    Vector3d rotatedOffset = new Vector3d(savedOffsetLocalJ);
                    qPseudoNow.transform(rotatedOffset); // JOML transform (no allocation)
                    // Example: with identity rotation, anchorWorld (10,5,0) and offset (0,0,2)
                    // give a forced center of (10,5,-2); with a half turn about Y the offset
                    // becomes (0,0,-2) and the center is (10,5,2).
                    forcedCenterJ = new Vector3d(anchorWorld).sub(rotatedOffset);
                }
            }

            // One-shot pose override
            att.setForcedPose(true, qPseudoNow, forcedCenterJ);

            // Re-bind spin baseline at the forced pose and track the parent's rotation.
            att.calibrateSpinToCurrentWorldPoseForNewParent(newParentOrNull);
            // Tracking is switched on after calibration, so the baseline is already bound to the
            // new parent when tracking starts.
            att.setTrackParentRotation(true);

            // Clear forced flag.
            att.setForcedPose(false, null, null);
        } catch (Throwable t) {
            // Any failure in pose setup is only logged; the gate switch and fallback below still
            // run.
            logger.info("SlewingDriveShipControlUtil: forced pose/init offset failed pseudoId={} drivePos={} err={}", pseudoId, drivePos, t.toString());
        }

        // The gate is switched only after the pose work, detaching from the old parent before
        // attaching to the new one; the fallback then restores collisions once the new attach is
        // seen or the window ends.
        try { SlewingDriveAttachGate.detach(level, oldParentId, pseudoId); } catch (Throwable ignored) {}
        try { SlewingDriveAttachGate.attachNoBarriers(level, newParentId, pseudoId, drivePos, face); } catch (Throwable ignored) {}

        scheduleCollisionRestoreFallback(pseudoId, newParentId);

        try {
            // The mapping is updated last; a failure is logged but nothing done above is undone.
            SlewingDriveRegistry.get().ensureChildMapping(level, pseudoId, oldParentId, newParentId, drivePos, face, "reparent_physical_end");
        } catch (Throwable t) {
            logger.info("SlewingDriveShipControlUtil: ensureChildMapping failed pseudoId={} oldParentId={} newParentId={} err={}", pseudoId, oldParentId, newParentId, t.toString());
        }
    }

    /**
     * Returns the center of the block derived from drivePos and face, taken to world space through
     * the parent's ship-to-world matrix, or left in local coordinates when no parent is given;
     * null on missing inputs or any failure.
     */
    private static Vector3d computeAnchorWorldCenterFromParentLocal(ServerShip newParentOrNull, BlockPos drivePos, Direction face) {
        if (drivePos == null || face == null) return null;
        try {
            BlockPos nei = drivePos.m_121945_(face);
            Vector3d anchorLocalCenter = new Vector3d(nei.m_123341_() + 0.5, nei.m_123342_() + 0.5, nei.m_123343_() + 0.5);
            if (newParentOrNull == null) return new Vector3d(anchorLocalCenter);
            ShipTransform pt = newParentOrNull.getTransform();

            Matrix4d shipToWorld = new Matrix4d(pt.getShipToWorld());
            return shipToWorld.transformPosition(new Vector3d(anchorLocalCenter), new Vector3d());
        } catch (Throwable t) {
            logger.info("SlewingDriveShipControlUtil: computeAnchorWorldCenterFromParentLocal failed newParentId={} drivePos={} face={} err={}",
                    (newParentOrNull == null) ? 0L : newParentOrNull.getId(),
                    drivePos, face, t.toString());
            return null;
        }
    }

    /**
     * Lighter reparent: no standby exit, pair cleanup, forced pose or registry update. It disables
     * old-root-tree collisions, switches the gate with attach rather than attachNoBarriers, and
     * schedules the fallback, with the same input rejection as the anchored variant.
     */
    public static void reparentFreeFreeWithForcedPose(ServerLevel level,
                                                      ServerShip pseudo,
                                                      long oldParentId,
                                                      long newParentId,
                                                      BlockPos drivePos,
                                                      Direction face) {
        if (level == null || pseudo == null) return;
        if (drivePos == null || face == null) return;
        if (oldParentId == 0L || newParentId == 0L || oldParentId == newParentId) return;

        long pseudoId = pseudo.getId();
        if (pseudoId == 0L || pseudoId == oldParentId || pseudoId == newParentId) return;

        try {
            long actualOldParentId = SlewingDriveRegistry.get().findRootParentId(oldParentId);
            Set<Long> rootTree = SlewingDriveRegistry.get().getRootTreeShipIds(actualOldParentId);
            SlewingDriveCollisionGate.disableBetweenPseudoAndRootTree(level, pseudoId, rootTree);
        } catch (Throwable ignored) {}

        try { SlewingDriveAttachGate.detach(level, oldParentId, pseudoId); } catch (Throwable ignored) {}
        try { SlewingDriveAttachGate.attach(level, newParentId, pseudoId, drivePos, face); } catch (Throwable ignored) {}

        scheduleCollisionRestoreFallback(pseudoId, newParentId);
    }

    /**
     * Standby record holding the parent and drive placement captured at entry, plus the vEntity id
     * that the creation callback fills in.
     */
    private static final class StandbyFixedState {
        final long parentId;
        final BlockPos drivePos;
        final Direction face;
        /**
         * Volatile so a write from the creation callback is visible to a later
         * exitStandbyChildFixed if the two run on different threads.
         */
        volatile int id;

        StandbyFixedState(long parentId, BlockPos drivePos, Direction face) {
            this.parentId = parentId;
            // drivePos is stored through m_7949_ rather than as passed; null stays null.
            this.drivePos = drivePos == null ? null : drivePos.m_7949_();
            this.face = face;
        }
    }

    /**
     * Builds a FIXED_ORIENTATION connection between parent and pseudo at one world point rA along
     * one world axis, both expressed in each ship's local frame, and submits it through
     * makeVEntity. Returns true once submitted, false if either ship is missing or submission
     * throws; the vEntity id only arrives later through cbA.
     */
    private static boolean createFixedPairAsync(ServerLevel level, long parentId, long pseudoId, BlockPos drivePos, Direction face) {
        if (level == null || parentId == 0L || pseudoId == 0L) return false;

        ServerShip parent = findServerShipById(level, parentId);
        ServerShip pseudo = findServerShipById(level, pseudoId);
        if (parent == null || pseudo == null) {
            return false;
        }

        Vector3d rA;
        // With a drive position, rA is the center of the block derived from drivePos and face,
        // taken to world space by the parent's transform and kept local if that fails; without
        // one, rA is the pseudo's current world position.
        if (drivePos != null && face != null) {
            BlockPos nei = drivePos.m_121945_(face);
            Vector3d anchorLocalCenter = new Vector3d(nei.m_123341_() + 0.5, nei.m_123342_() + 0.5, nei.m_123343_() + 0.5);
            try {
                ShipTransform pt = parent.getTransform();
                Matrix4d shipToWorld = new Matrix4d(pt.getShipToWorld());
                rA = shipToWorld.transformPosition(new Vector3d(anchorLocalCenter), new Vector3d());
            } catch (Throwable t) {
                rA = new Vector3d(anchorLocalCenter);
            }
        } else {
            ShipTransform tr = pseudo.getTransform();
            Vector3dc pw = tr.getPositionInWorld();
            rA = new Vector3d(pw.x(), pw.y(), pw.z());
        }

        net.spaceeye.vmod.utils.Vector3d previewAxisLocal = new net.spaceeye.vmod.utils.Vector3d(1, 0, 0);

        Quaterniond qParentWorld;
        Quaterniond qPseudoWorld;
        try {
            qParentWorld = new Quaterniond(parent.getTransform().getShipToWorldRotation()).normalize();
            qPseudoWorld = new Quaterniond(pseudo.getTransform().getShipToWorldRotation()).normalize();
        } catch (Throwable t) {
            logger.info("SlewingDriveShipControlUtil: standby fixed read rotations failed pseudoId={} parentId={} err={}", pseudoId, parentId, t.toString());
            // Identity rotations are the fallback, so the local axes then equal the world axis.
            qParentWorld = new Quaterniond();
            qPseudoWorld = new Quaterniond();
        }

        Vector3d axisWorldJ;
        try {
            if (drivePos != null && face != null) {
                axisWorldJ = new Vector3d(SlewingDrivePoseUtil.faceAxisWorld(level, drivePos, face));
            } else {
                axisWorldJ = new Vector3d(0.0, 1.0, 0.0);
            }
        } catch (Throwable t) {
            logger.info("SlewingDriveShipControlUtil: standby fixed axisWorld compute failed pseudoId={} parentId={} err={}", pseudoId, parentId, t.toString());
            axisWorldJ = new Vector3d(0.0, 1.0, 0.0);
        }
        // Squared length under 1e-16, a length under 1e-8, counts as zero and is replaced by world
        // up, so normalize never works on a near-zero vector.
        if (axisWorldJ.lengthSquared() < 1.0e-16) axisWorldJ.set(0.0, 1.0, 0.0);
        axisWorldJ.normalize();

        net.spaceeye.vmod.utils.Vector3d sDirParent;
        net.spaceeye.vmod.utils.Vector3d sDirPseudo;
        try {
            // Each inverse rotation takes the world axis into that ship's frame: world up with a
            // parent turned a quarter turn about Z becomes parent-local (1,0,0), while an
            // unrotated pseudo keeps (0,1,0).
            Quaterniond invParent = new Quaterniond(qParentWorld).invert();
            Quaterniond invPseudo = new Quaterniond(qPseudoWorld).invert();

            Vector3d aP = new Vector3d(axisWorldJ);
            invParent.transform(aP);
            Vector3d aS = new Vector3d(axisWorldJ);
            // Use the same world axis for the pseudo as for the parent.
            invPseudo.transform(aS);

            // A degenerate local axis falls back to local X before normalizing.
            if (aP.lengthSquared() < 1.0e-16) aP.set(1.0, 0.0, 0.0);
            if (aS.lengthSquared() < 1.0e-16) aS.set(1.0, 0.0, 0.0);
            aP.normalize();
            aS.normalize();

            sDirParent = new net.spaceeye.vmod.utils.Vector3d(aP.x, aP.y, aP.z);
            sDirPseudo = new net.spaceeye.vmod.utils.Vector3d(aS.x, aS.y, aS.z);
        } catch (Throwable t) {
            logger.info("SlewingDriveShipControlUtil: standby fixed local axis transform failed pseudoId={} parentId={} err={}", pseudoId, parentId, t.toString());
            sDirParent = new net.spaceeye.vmod.utils.Vector3d(1, 0, 0);
            sDirPseudo = new net.spaceeye.vmod.utils.Vector3d(1, 0, 0);
        }

        // The same world point rA is expressed in each ship's coordinates, so the two constraint
        // ends start at one location.
        net.spaceeye.vmod.utils.Vector3d sPosParentA = VSShipPosTransformsKt.posWorldToShip(parent, new net.spaceeye.vmod.utils.Vector3d(rA), null);
        net.spaceeye.vmod.utils.Vector3d sPosPseudoA = VSShipPosTransformsKt.posWorldToShip(pseudo,   new net.spaceeye.vmod.utils.Vector3d(rA), null);

        var cA = new ConnectionConstraint(
                sPosParentA,
                sPosPseudoA,
                sDirParent,
                sDirPseudo,
                qParentWorld,
                qPseudoWorld,
                parentId,
                pseudoId,
                -1f,
                -1f,
                -1f,
                0f,
                ConnectionConstraint.ConnectionModes.FIXED_ORIENTATION
        );
        cA.addExtension(new Strippable());

        // For a nonzero id, the id is stored in the standby state only if that entry still exists
        // for the same parent, so a callback from an older request cannot fill a newer standby for
        // another parent; the pair registration with the collision gate happens regardless. A null
        // or zero id is ignored.
        Function1<Integer, kotlin.Unit> cbA = id -> {
            if (id != null && id != 0) {
                StandbyFixedState st = standbyFixed.get(pseudoId);
                if (st != null && st.parentId == parentId) {
                    st.id = id;
                }
                SlewingDriveCollisionGate.registerPairConstraintVEntity(parentId, pseudoId, id);
            }
            return kotlin.Unit.INSTANCE;
        };

        try {
            // true only means the request was handed off; the constraint id is delivered later to
            // cbA.
            ServerLevelExtensionFnsKt.makeVEntity(level, cA, cbA);
            return true;
        } catch (Throwable t) {
            logger.info("SlewingDriveShipControlUtil: createFixedPairAsync makeVEntity failed parentId={} pseudoId={} err={}", parentId, pseudoId, t.toString());
            return false;
        }
    }

    /**
     * Linear scan over getAllShips; returns null when the level is not a ship-world provider, its
     * ship world is null, no ship matches, or iteration throws.
     */
    private static ServerShip findServerShipById(ServerLevel level, long id) {
        if (level == null || id == 0L) return null;

        if (!(level instanceof IShipObjectWorldServerProvider provider)) return null;

        VsiServerShipWorld shipWorld = provider.getShipObjectWorld();
        if (shipWorld == null) return null;

        try {
            for (ServerShip ss : shipWorld.getAllShips()) {
                if (ss != null && ss.getId() == id) return ss;
            }
        } catch (Throwable ignored) {
            // ignore
        }
        return null;
    }
}
