/*
 * Takes a slewing drive's rotating pseudo ship apart and then resets the drive's runtime state;
 * every method reads and writes the shared SlewingDriveRuntime. beginDisassembly arms a request:
 * it works out a world-frame target rotation, a world anchor and a deadline, and turns off
 * collisions with the parent ship tree. processDisassembly is then called repeatedly. It waits
 * until the pseudo ship is within 3 degrees of the target or the deadline passes, then hands the
 * ship to DisassemblyCoordinator. If the pseudo ship cannot be found, it retries placement from a
 * ship archive every few seconds and, after a grace window, cleans up without the ship.
 * finalizeDisassemblyCleanup and onBroken both end by clearing the runtime fields and setting the
 * block's ACTIVE property to false.
 */
package com.misator.heavybullet.slewingdrive.be;

import com.misator.heavybullet.config.ModConfigHandler;
import com.misator.heavybullet.shiparchive.ShipArchiveService;
import com.misator.heavybullet.shiparchive.ShipTemplatePivotTag;
import com.misator.heavybullet.slewingdrive.SlewingDriveAttachGate;
import com.misator.heavybullet.slewingdrive.SlewingDriveAttachment;
import com.misator.heavybullet.slewingdrive.SlewingDriveBlock;
import com.misator.heavybullet.slewingdrive.SlewingDriveCollisionGate;
import com.misator.heavybullet.slewingdrive.SlewingDrivePoseUtil;
import com.misator.heavybullet.slewingdrive.SlewingDriveRegistry;
import com.misator.heavybullet.slewingdrive.SlewingDriveShipControlUtil;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Quaterniond;
import org.slf4j.Logger;
import org.valkyrienskies.core.api.ships.ServerShip;
import org.valkyrienskies.mod.common.VSGameUtilsKt;

/**
 * Holds no state of its own beyond its collaborators; all progress between calls lives in the
 * runtime object.
 */
public final class SlewingDriveDisassemblyLogic {
    /**
     * Mutable per-drive state shared with the assembly logic; these methods set the request flags,
     * deadlines and anchors that later calls depend on.
     */
    private final SlewingDriveRuntime rt;
    private final Logger logger;
    /**
     * Source of the pseudo ship lookup; every entry point asks it for the live ship rather than
     * caching one.
     */
    private final SlewingDriveAssemblyLogic assemblyLogic;

    /**
     * Grace window, measured from the first time the pseudo ship is found missing, before cleanup
     * goes ahead without the ship.
     */
    private static final long MISSING_PSEUDO_WAIT_MS = 15_000L;
    /**
     * Minimum gap between archive recovery attempts while the pseudo ship is missing.
     */
    private static final long MISSING_PSEUDO_RETRY_PERIOD_MS = 3_000L;


    public SlewingDriveDisassemblyLogic(SlewingDriveRuntime rt, Logger logger, SlewingDriveAssemblyLogic assemblyLogic) {
        this.rt = rt;
        this.logger = logger;
        this.assemblyLogic = assemblyLogic;
    }

    /**
     * Arms a disassembly request. It returns early in two cases: when the pseudo ship is missing,
     * leaving the request armed with wait timers, and when no target rotation can be computed,
     * leaving the request flag as it was. Only the full path stores the target rotation and the
     * world anchor, and the next step depends on them.
     */
    public void beginDisassembly(ServerLevel level, BlockPos basePos, Direction face) {
        logger.info("SlewingDriveDisassembly: beginDisassembly at {} face={} assembledOnParent={} rememberedPseudoId={} disassemblyRequested={} disassemblyNeedsResnap={}",
                basePos,
                face,
                rt.assembledOnParent,
                rt.rememberedPseudoId,
                rt.disassemblyRequested,
                rt.disassemblyNeedsResnap);

        // Mark the drive block ACTIVE while disassembly is running.
        try {
            // Switches ACTIVE to true only when the block state has that property and it is
            // currently false, so a block without the property or one already active is left
            // alone; any failure is swallowed.
            BlockState st0 = level.m_8055_(basePos);
            if (st0.m_61138_(SlewingDriveBlock.ACTIVE) && Boolean.FALSE.equals(st0.m_61143_(SlewingDriveBlock.ACTIVE))) {
                level.m_7731_(basePos, st0.m_61124_(SlewingDriveBlock.ACTIVE, true), 2);
            }
        } catch (Throwable ignored) {}

        rt.state = SlewingDriveRuntime.State.ACTIVE;

        // A null result here does not cancel anything; it moves the drive into the missing-pseudo
        // wait that processDisassembly carries on.
        ServerShip srv = assemblyLogic.getPseudoForDisassembly(level);
        if (srv == null) {
            // keep the request armed until the pseudo shows up or the wait expires
            rt.disassemblyRequested = true;
            // Falls back to 10 seconds if the config value cannot be read.
            int fallbackSec = 10;
            try { fallbackSec = ModConfigHandler.COMMON.slewingDriveDisassemblyFallbackSeconds.get(); } catch (Throwable ignored) {}
            // Clamped to at least one second; for example, a configured 0 or -5 gives now + 1000
            // ms, and 10 gives now + 10000 ms.
            rt.disassemblyDeadlineMs = System.currentTimeMillis() + Math.max(1, fallbackSec) * 1000L;
            long now = System.currentTimeMillis();
            // The wait is only armed when it is not already running, so calling this again while
            // the ship is missing does not push the cleanup time further away.
            if (rt.missingPseudoWaitUntilMs == 0L) {
                rt.missingPseudoWaitUntilMs = now + MISSING_PSEUDO_WAIT_MS;
            }
            // Zero means the next processDisassembly call may try archive recovery at once instead
            // of waiting out a retry period.
            rt.nextMissingPseudoRecoveryAttemptMs = 0L;
            logger.info("SlewingDriveDisassembly: beginDisassembly armed (pseudo missing) at {} rememberedPseudoId={} deadlineMs={} waitUntilMs={}",
                    basePos,
                    rt.rememberedPseudoId,
                    rt.disassemblyDeadlineMs,
                    rt.missingPseudoWaitUntilMs);
            return;
        }

        // Pseudo is online -> safe to cancel resnap (we now have a concrete srv to attach to)
        if (rt.disassemblyNeedsResnap) {
            rt.disassemblyNeedsResnap = false;
        }

        // If assembled on a parent, resolve the live parent ship id.
        rt.liveParentIdForDisassembly = 0L;
        // Looks for the host ship first at the block in front of the drive face, then at the
        // drive's own position; it stays 0 if neither lies on a ship or the lookup throws.
        if (rt.assembledOnParent) {
            long hostId = 0L;
            try {
                var atNei = VSGameUtilsKt.getShipObjectManagingPos(level, basePos.m_121945_(face));
                if (atNei != null) hostId = atNei.getId();
            } catch (Throwable ignored) {}
            if (hostId == 0L) {
                try {
                    var atPos = VSGameUtilsKt.getShipObjectManagingPos(level, basePos);
                    if (atPos != null) hostId = atPos.getId();
                } catch (Throwable ignored) {}
            }
            rt.liveParentIdForDisassembly = hostId; // may be 0 here
        }

        // IMPORTANT: disable collisions between pseudo and the whole parent root-tree.
        // Use effective parent id (live parent id if resolved, else the one at assembly).
        try {
            // Falls back to the parent id recorded at assembly when no live parent was resolved;
            // with neither, collisions are left unchanged.
            long parentId = (rt.liveParentIdForDisassembly != 0L) ? rt.liveParentIdForDisassembly : rt.parentShipIdAtAssembly;
            if (parentId != 0L) {
                Set<Long> rootTree = SlewingDriveRegistry.get().getRootTreeShipIds(parentId);
                SlewingDriveCollisionGate.disableBetweenPseudoAndRootTree(level, srv.getId(), rootTree);
            }
        } catch (Throwable t) {
            logger.info("SlewingDriveDisassembly: collisions disable failed pseudoId={} err={}", srv.getId(), t.toString());
        }

        // IMPORTANT: define assemble target as WORLD-frame rotation.
        // assembledWorld = parentWorld(currentFrame) * qRel
        Quaterniond targetWorld = computeAssembleTargetRotationWorld(level, srv.getId());
        if (targetWorld == null) {
            // safety: never guess
            logger.info("SlewingDriveDisassembly: beginDisassembly aborted (no assemble target) pseudoId={} at {}", srv.getId(), basePos);
            return;
        }
        // processDisassembly compares the ship's pose against this value and aborts the request if
        // it is null.
        rt.savedRotationWorld = targetWorld;

        // Place the assembled ship back at the pseudo's current WORLD anchor.
        try {
            // Null on failure; tryDisassembleShip then falls back to the anchor world position
            // recorded at assembly.
            rt.disassemblyWorldAnchorOverride = SlewingDriveRegistry.get().getCurrentWorldAnchorForPseudo(srv.getId());
        } catch (Throwable t) {
            rt.disassemblyWorldAnchorOverride = null;
            logger.info("SlewingDriveDisassembly: anchor override failed pseudoId={} err={}", srv.getId(), t.toString());
        }

        // clear kinematic control first
        try { SlewingDriveShipControlUtil.clearKinematicControl(srv); } catch (Throwable ignored) {}

        // The pseudo ship is present, so any missing-pseudo wait from an earlier attempt is
        // cleared and the deadline restarts from now.
        rt.disassemblyRequested = true;
        int fallbackSec = 10;
        try { fallbackSec = ModConfigHandler.COMMON.slewingDriveDisassemblyFallbackSeconds.get(); } catch (Throwable ignored) {}
        rt.disassemblyDeadlineMs = System.currentTimeMillis() + Math.max(1, fallbackSec) * 1000L;
        rt.missingPseudoWaitUntilMs = 0L;
        rt.nextMissingPseudoRecoveryAttemptMs = 0L;

        logger.info("SlewingDriveDisassembly: beginDisassembly armed pseudoId={} deadlineMs={} liveParentIdForDisassembly={}",
                srv.getId(),
                rt.disassemblyDeadlineMs,
                rt.liveParentIdForDisassembly
        );
    }

    /**
     * Returns null only for a null level, a zero pseudo id or an exception while reading the
     * parent transform; every other missing input falls back to the identity rotation, and the
     * caller treats null as a reason to abort.
     */
    private Quaterniond computeAssembleTargetRotationWorld(ServerLevel level, long pseudoId) {
        if (level == null || pseudoId == 0L) return null;

        // A drive built directly in the world has no parent frame, so the ship goes back
        // unrotated.
        if (!rt.assembledOnParent) {
            // world-root: target is identity
            return new Quaterniond(0, 0, 0, 1);
        }

        long parentId = (rt.liveParentIdForDisassembly != 0L) ? rt.liveParentIdForDisassembly : rt.parentShipIdAtAssembly;
        if (parentId == 0L) {
            return new Quaterniond(0, 0, 0, 1);
        }

        // If the parent ship cannot be found, identity is returned, so the ship is placed as if
        // world-rooted.
        ServerShip parent = SlewingDriveAssemblyLogic.findServerShipById(level, parentId);
        if (parent == null) {
            logger.info("SlewingDriveDisassembly: computeAssembleTargetRotationWorld parent missing pseudoId={} parentId={}", pseudoId, parentId);
            return new Quaterniond(0, 0, 0, 1);
        }

        // Rotation of the pseudo ship relative to its parent, captured at assembly; a missing
        // value is treated as no relative rotation.
        Quaterniond qRel = rt.parentFromPseudoRelRotAtAssembly;
        if (qRel == null) {
            logger.info("SlewingDriveDisassembly: computeAssembleTargetRotationWorld qRel missing pseudoId={} parentId={}", pseudoId, parentId);
            qRel = new Quaterniond(0, 0, 0, 1);
        }

        try {
            // Parent rotation times qRel applies qRel first, then the parent's current world
            // rotation; so if the parent has since turned 90 degrees about Y, the target is qRel
            // turned by that same 90 degrees.
            Quaterniond qParentWorld = new Quaterniond(parent.getTransform().getShipToWorldRotation()).normalize();
            Quaterniond out = new Quaterniond(qParentWorld).mul(new Quaterniond(qRel)).normalize();
            return out;
        } catch (Throwable t) {
            logger.info("SlewingDriveDisassembly: computeAssembleTargetRotationWorld failed pseudoId={} parentId={} err={}",
                    pseudoId, parentId, t.toString());
            return null;
        }
    }

    /**
     * Meant to be called repeatedly while a request is pending. Each call either waits, recovers
     * from an archive, disassembles, or gives up; markChanged is only passed on to the cleanup
     * paths.
     */
    public void processDisassembly(ServerLevel level, BlockPos basePos, Direction face, Runnable markChanged) {
        ServerShip srv = assemblyLogic.getPseudoForDisassembly(level);
        if (srv == null) {
            // A successful archive placement attempt has already run cleanup, so nothing else is
            // done on this call.
            boolean recovered = tryRecoverMissingPseudoFromArchive(level, basePos, face, markChanged);
            if (recovered) return;
            long now = System.currentTimeMillis();
            // First call to find the ship missing, when beginDisassembly did not already arm the
            // wait: the wait starts now and nothing else happens on this call.
            if (rt.missingPseudoWaitUntilMs == 0L) {
                // The pseudo ship may be temporarily absent; wait before finalizing cleanup without it.
                rt.missingPseudoWaitUntilMs = now + MISSING_PSEUDO_WAIT_MS;
                rt.nextMissingPseudoRecoveryAttemptMs = 0L;
                logger.info("SlewingDriveDisassembly: missing pseudo wait armed at {} rememberedPseudoId={} waitUntilMs={}",
                        basePos, rt.rememberedPseudoId, rt.missingPseudoWaitUntilMs);
                return;
            }
            // Each call inside the window only retries recovery, which is itself throttled.
            if (now < rt.missingPseudoWaitUntilMs) {
                return;
            }
            // Cleanup runs with detached=false because no ship was taken apart or placed.
            logger.info("SlewingDriveDisassembly: processDisassembly -> finalize cleanup (pseudo missing, no archive) at {} rememberedPseudoId={}", basePos, rt.rememberedPseudoId);
            finalizeDisassemblyCleanup(level, basePos, face, false, markChanged);
            return;
        }
        // Happens when beginDisassembly returned before storing a target; the request is dropped
        // rather than guessing a rotation.
        if (rt.savedRotationWorld == null) {
            logger.info("SlewingDriveDisassembly: processDisassembly aborted (target rot missing) at {} pseudoId={}", basePos, srv.getId());
            rt.disassemblyRequested = false;
            return;
        }
        // Angle error between the ship's current rotation and the stored target; for example, 2.5
        // degrees counts as in pose and 4 does not.
        double angErrDeg = SlewingDrivePoseUtil.axisAngleErrorDeg(level, srv, rt.savedRotationWorld, face, basePos);
        boolean poseOk = angErrDeg <= 3.0;
        // The deadline forces an attempt even when the ship never settles, so a drive that is
        // stuck still ends the request.
        boolean timeout = System.currentTimeMillis() >= rt.disassemblyDeadlineMs;

        if (poseOk || timeout) {
            logger.info("SlewingDriveDisassembly: processDisassembly trigger at {} pseudoId={} poseOk={} timeout={} angErrDeg={}",
                    basePos,
                    srv.getId(),
                    poseOk,
                    timeout,
                    angErrDeg
            );
            // Cleanup only runs on success; on failure the drive keeps its assembled state and
            // only the request is dropped.
            boolean ok = tryDisassembleShip(level, srv, basePos, face);
            logger.info("SlewingDriveDisassembly: tryDisassembleShip result ok={} pseudoId={} at {}", ok, srv.getId(), basePos);
            if (ok) {
                finalizeDisassemblyCleanup(level, basePos, face, true, markChanged);
            } else {
                // If disassembly failed, release the forced pose and drop the request
                SlewingDriveAttachment att = SlewingDriveAttachment.getOrCreate(srv, level, basePos, face);
                att.setForcedPose(false, null);
                rt.disassemblyRequested = false;
            }
        }
    }

    /**
     * Returns true whenever an archive was found, the anchors resolved and a placement was
     * attempted; cleanup then runs with detached set to the placement result. False means nothing
     * was done this call.
     */
    private boolean tryRecoverMissingPseudoFromArchive(ServerLevel level, BlockPos basePos, Direction face, Runnable markChanged) {
        if (!rt.disassemblyRequested) return false;
        if (rt.rememberedPseudoId == 0L) return false;
        long now = System.currentTimeMillis();
        // Limits attempts to one per retry period; zero means try now. The next slot is set before
        // the lookup, so even a failed lookup waits the full 3 seconds.
        if (rt.nextMissingPseudoRecoveryAttemptMs != 0L && now < rt.nextMissingPseudoRecoveryAttemptMs) {
            return false;
        }
        rt.nextMissingPseudoRecoveryAttemptMs = now + MISSING_PSEUDO_RETRY_PERIOD_MS;
        String archiveName = ShipArchiveService.findLatestArchiveNameByShipId(level, rt.rememberedPseudoId);
        if (archiveName == null || archiveName.isEmpty()) return false;

        // The block in front of the drive face is the preferred anchor; if that position is not
        // loaded, it uses the override saved at beginDisassembly, then the assembly-time anchor.
        BlockPos worldAnchor = basePos.m_121945_(face);
        BlockPos anchorShipLocalAssemble = rt.originalLocalAnchor;
        if (!level.m_46749_(worldAnchor)) {
            BlockPos fallback = (rt.disassemblyWorldAnchorOverride != null) ? rt.disassemblyWorldAnchorOverride : rt.originalWorldAnchor;
            logger.info("SlewingDriveDisassembly: missing pseudo recovery current anchor not loaded at {} face={} currentWorldAnchor={} -> fallbackWorldAnchor={}",
                    basePos, face, worldAnchor, fallback);
            worldAnchor = fallback;
        }
        if (worldAnchor == null || anchorShipLocalAssemble == null) {
            logger.info("SlewingDriveDisassembly: missing pseudo recovery aborted (assemble anchors missing) at {} pseudoId={} worldAnchor={} anchorShipLocalAssemble={}",
                    basePos, rt.rememberedPseudoId, worldAnchor, anchorShipLocalAssemble);
            return false;
        }
        // Ship-local corner stored with the archive; the template anchor is taken relative to it.
        BlockPos cornerArchive = ShipTemplatePivotTag.readCornerShipLocal(level, archiveName);
        if (cornerArchive == null) {
            logger.info("SlewingDriveDisassembly: missing pseudo recovery aborted (cornerArchive missing) at {} pseudoId={} archiveName={}",
                    basePos, rt.rememberedPseudoId, archiveName);
            return false;
        }
        // For example, anchor (10, 64, -5) with corner (8, 60, -8) gives a template anchor of (2,
        // 4, 3).
        BlockPos templateAnchorLocal = new BlockPos(
                anchorShipLocalAssemble.m_123341_() - cornerArchive.m_123341_(),
                anchorShipLocalAssemble.m_123342_() - cornerArchive.m_123342_(),
                anchorShipLocalAssemble.m_123343_() - cornerArchive.m_123343_()
        );
        logger.info("SlewingDriveDisassembly: missing pseudo recovery computed templateAnchorLocal pseudoId={} archiveName={} anchorShipLocalAssemble={} cornerArchive={} templateAnchorLocal={}",
                rt.rememberedPseudoId, archiveName, anchorShipLocalAssemble, cornerArchive, templateAnchorLocal);

        // Placed with no rotation or mirror, so the template's stored orientation is kept as is.
        boolean ok = ShipArchiveService.placeArchiveToWorldAnchored(
                level,
                archiveName,
                worldAnchor,
                templateAnchorLocal,
                Rotation.NONE,
                Mirror.NONE,
                true,
                "slewingdrive_missing_pseudo_recover_place_anchored"
        );
        logger.info("SlewingDriveDisassembly: missing pseudo recovery place ok={} at {} archiveName={}",
                ok, basePos, archiveName);
        finalizeDisassemblyCleanup(level, basePos, face, ok, markChanged);
        return true;
    }

    /**
     * Clears attachment and control state on the pseudo ship, resolves the parent and the anchors,
     * then delegates to DisassemblyCoordinator. Any exception gives false instead of escaping into
     * the tick.
     */
    private boolean tryDisassembleShip(ServerLevel level, ServerShip srv, BlockPos basePos, Direction face) {
        try {
            logger.info("SlewingDriveDisassembly: tryDisassembleShip enter pseudoId={} at {} assembledOnParent={} parentShipIdAtAssembly={} liveParentIdForDisassembly={} origWorldAnchor={} origLocalAnchor={} anchorOverride={}",
                    srv.getId(),
                    basePos,
                    rt.assembledOnParent,
                    rt.parentShipIdAtAssembly,
                    rt.liveParentIdForDisassembly,
                    rt.originalWorldAnchor,
                    rt.originalLocalAnchor,
                    rt.disassemblyWorldAnchorOverride
            );

            // FULL cleanup of attachment state on the pseudo ship BEFORE disassembly
            try { SlewingDriveAttachGate.detachPseudoAnyParent(level, srv.getId()); } catch (Throwable ignored) {}
            // Detaching before the coordinator runs means no forced pose or kinematic control
            // keeps moving the ship while it is being taken apart.
            SlewingDriveAttachment.detachIfMatches(srv, basePos);
            SlewingDriveShipControlUtil.clearKinematicControl(srv);

            // effective parent: prefer live tracking
            ServerShip parent = null;
            // Parent stays null for a world-rooted drive or when no id resolves; the coordinator
            // then gets no parent ship.
            if (rt.assembledOnParent) {
                long useId = (rt.liveParentIdForDisassembly != 0L) ? rt.liveParentIdForDisassembly : rt.parentShipIdAtAssembly;
                if (useId != 0L) {
                    parent = SlewingDriveAssemblyLogic.findServerShipById(level, useId);
                }
            }

            // The override holds the pseudo ship's anchor as it was when disassembly began, so the
            // blocks land where the ship is, not where it was assembled.
            BlockPos worldAnchor = (rt.disassemblyWorldAnchorOverride != null) ? rt.disassemblyWorldAnchorOverride : rt.originalWorldAnchor;
            if (worldAnchor == null || rt.originalLocalAnchor == null) {
                logger.info("SlewingDriveDisassembly: tryDisassembleShip aborted (anchors missing) pseudoId={} worldAnchor={} originalLocalAnchor={}",
                        srv.getId(), worldAnchor, rt.originalLocalAnchor);
                return false;
            }

            // Relies on savedRotationWorld being set; processDisassembly only gets here when it is
            // non-null.
            boolean ok = DisassemblyCoordinator.disassemble(
                    level,
                    srv,
                    parent,
                    basePos,
                    face,
                    rt.parentFromPseudo,
                    rt.savedRotationWorld,
                    rt.savedCenterWorld,
                    worldAnchor,
                    rt.originalLocalAnchor
            );
            logger.info("SlewingDriveDisassembly: DisassemblyCoordinator.disassemble result ok={} pseudoId={} at {}", ok, srv.getId(), basePos);
            if (!ok) return false;

            // Deleting the old pseudo ship is currently disabled; this only logs.
            scheduleDeleteShipNextTick(level, srv.getId(), basePos);

            // Marks both ships as changed in the registry so its stored data is refreshed.
            SlewingDriveRegistry.get().markShipDirty(srv.getId());
            if (parent != null) SlewingDriveRegistry.get().markShipDirty(parent.getId());

            return true;
        } catch (Throwable t) {
            logger.info("SlewingDriveDisassembly: disassembly exception at {}: {}", basePos, t.toString());
            return false;
        }
    }

    private void scheduleDeleteShipNextTick(ServerLevel level, long pseudoId, BlockPos basePos) {
        if (pseudoId == 0L) return;
        logger.info("SlewingDriveDisassembly: deleteShip disabled (debug) pseudoId={} at {}", pseudoId, basePos);
    }

    /**
     * Public end point for every disassembly outcome; detached only goes into the log line. The
     * fields it needs, the pseudo id and the world-rooted flag, are read before the reset clears
     * them.
     */
    public void finalizeDisassemblyCleanup(ServerLevel level, BlockPos basePos, Direction face, boolean detached, Runnable markChanged) {
        logger.info("SlewingDriveDisassembly: finalizeDisassemblyCleanup at {} detached={} rememberedPseudoId={}", basePos, detached, rt.rememberedPseudoId);

        // ensure attachment state on pseudo is cleared (best-effort)
        try {
            // The pseudo ship may already be gone here; in that case only the runtime reset
            // happens.
            ServerShip ss = assemblyLogic.getPseudoForDisassembly(level);
            if (ss != null) {
                try { SlewingDriveAttachGate.detachPseudoAnyParent(level, ss.getId()); } catch (Throwable ignored) {}
                SlewingDriveAttachment.detachIfMatches(ss, basePos);
                SlewingDriveShipControlUtil.clearKinematicControl(ss);
            }
        } catch (Throwable ignored) {}

        rt.attachedShip = null;
        rt.disassemblyRequested = false;
        // The parent is resolved from the drive's current position, so a drive in the plain world
        // (id 0) triggers no deactivation callback.
        long parentShipId = SlewingDriveRegistry.resolveShipIdAt(level, basePos);
        if (parentShipId != 0L) SlewingDriveRegistry.get().onDriveDeactivated(level, parentShipId, basePos);
        // Both values are copied before the reset below, which zeroes them.
        long pseudoIdToCleanup = rt.rememberedPseudoId;
        boolean wasAssembledOnParent = rt.assembledOnParent;

        rt.state = SlewingDriveRuntime.State.OFF;
        rt.prevOppPowered = false;
        rt.prevSpinPowered = false;
        rt.assembledOnParent = false;
        rt.parentShipIdAtAssembly = 0L;
        rt.parentFromPseudo = null;
        rt.parentFromPseudoRotationY = Rotation.NONE;
        rt.parentFromPseudoRelRotAtAssembly = null;
        rt.clearForcedPoseOnRelease = false;
        rt.forcedPoseTicks = 0;
        rt.savedCenterWorld = null;
        rt.savedRotationWorld = null;
        rt.assembling = false;
        rt.makeStaticDuringInit = false;
        rt.liveParentIdForDisassembly = 0L;
        rt.disassemblyWorldAnchorOverride = null;
        rt.missingPseudoWaitUntilMs = 0L;
        rt.nextMissingPseudoRecoveryAttemptMs = 0L;

        if (pseudoIdToCleanup != 0L) {
            try { SlewingDriveCollisionGate.forgetPseudo(level, pseudoIdToCleanup); } catch (Throwable ignored) {}
            boolean skipUnregister = false;
            // A world-rooted pseudo ship that other drives are attached to stays registered, so
            // its child links are kept; a pseudo ship on a parent is always unregistered.
            if (!wasAssembledOnParent) {
                try {
                    if (SlewingDriveRegistry.get().hasChildren(pseudoIdToCleanup)) {
                        skipUnregister = true;
                        logger.info("SlewingDriveDisassembly: skip unregister world-root pseudoId={} (has children)", pseudoIdToCleanup);
                    }
                } catch (Throwable ignored) {}
            }
            if (!skipUnregister) {
                SlewingDriveRegistry.get().unregisterPseudo(pseudoIdToCleanup);
            }
        }
        // Cleared after the registry work, which uses the copied id.
        rt.rememberedPseudoId = 0L;
        rt.rememberedAnchorWorldSnap = null;
        rt.rememberedAnchorCorrectionWorld = null;
        rt.preferCurrentMappingDuringDisassembly = false;
        rt.autoRetryAttempts = 0;

        rt.originalWorldAnchor = null;
        rt.originalLocalAnchor = null;
        rt.shipAnchorLocal = null;
        rt.templateAnchorLocal = null;
        rt.cornerAssemble = null;

        // Drop all transient overrides and queues.
        rt.manualStabOverride = null;
        rt.manualSpinDir = 0;
        rt.manualSpinUntilMs = 0L;
        // Pending timed barrier clears are dropped together with their countdown, so none fire for
        // a drive that is now off.
        rt.pendingTimedBarrierClear.clear();
        rt.timedBarrierClearTicksLeft = 0;
        rt.ignoreInputsUntilMs = 0L;
        rt.disassemblyNeedsResnap = false;

        // Safety: ensure ACTIVE is false on the drive block.
        try {
            // Mirror of beginDisassembly: it only writes when ACTIVE exists and is true.
            BlockState cur = level.m_8055_(basePos);
            if (cur.m_61138_(SlewingDriveBlock.ACTIVE) && Boolean.TRUE.equals(cur.m_61143_(SlewingDriveBlock.ACTIVE))) {
                level.m_7731_(basePos, cur.m_61124_(SlewingDriveBlock.ACTIVE, false), 2);
            }
        } catch (Throwable ignored) {}

        // Runs on every path through this method, so the changed state is always flagged.
        markChanged.run();
    }

    /**
     * Called when the drive is broken. It detaches the pseudo ship and, if the drive sat on a
     * parent, tries one direct disassembly without a target rotation or centre, then clears the
     * registry and all runtime fields without any pose wait or timeout.
     */
    public void onBroken(ServerLevel level, BlockPos bePos, Direction face, Runnable markChanged) {
        // — при жёсткой поломке:
        // если мы ещё assembled и знаем parent+pseudo, то пытаемся "развесить" обратно

        // FULL cleanup attach state on pseudo (best-effort)
        try {
            ServerShip srv = assemblyLogic.getPseudoForDisassembly(level);
            if (srv != null) {
                try { SlewingDriveAttachGate.detachPseudoAnyParent(level, srv.getId()); } catch (Throwable ignored) {}
                SlewingDriveAttachment.detachIfMatches(srv, bePos);
                SlewingDriveShipControlUtil.clearKinematicControl(srv);
            }
        } catch (Throwable ignored) {}

        // Needs both a recorded parent and a live one; a world-rooted drive skips disassembly and
        // unregistering here.
        if (rt.assembledOnParent && rt.parentShipIdAtAssembly != 0L) {
            // The parent is looked up at the drive's own position, not at the block in front of
            // the face as beginDisassembly does.
            var parent = VSGameUtilsKt.getShipObjectManagingPos(level, bePos);
            var pseudo = assemblyLogic.getPseudoForDisassembly(level);

            if (parent != null && pseudo != null) {
                BlockPos worldAnchor = (rt.disassemblyWorldAnchorOverride != null) ? rt.disassemblyWorldAnchorOverride : rt.originalWorldAnchor;
                // Null rotation and centre are passed through; the result is not checked, and the
                // registry cleanup below runs either way.
                DisassemblyCoordinator.disassemble(
                        level,
                        pseudo,
                        parent,
                        bePos,
                        face,
                        rt.parentFromPseudo,
                        null,
                        null,
                        worldAnchor,
                        rt.originalLocalAnchor
                );
            }

            // чистим registry для pseudo
            if (pseudo != null) {
                try { SlewingDriveCollisionGate.forgetPseudo(level, pseudo.getId()); } catch (Throwable ignored) {}
                // Unlike finalizeDisassemblyCleanup, no child check is made before unregistering.
                SlewingDriveRegistry.get().unregisterPseudo(pseudo.getId());
                if (parent != null) SlewingDriveRegistry.get().markShipDirty(parent.getId());
            }
        }

        // Same deactivation callback as the normal cleanup path, keyed by the ship at the drive
        // position.
        long parentShipId = SlewingDriveRegistry.resolveShipIdAt(level, bePos);
        if (parentShipId != 0L) SlewingDriveRegistry.get().onDriveDeactivated(level, parentShipId, bePos);

        // сброс runtime-флагов
        rt.attachedShip = null;
        // Largely the same reset as finalizeDisassemblyCleanup, so the drive restarts from OFF
        // with no anchors or pending timers.
        rt.disassemblyRequested = false;
        rt.prevOppPowered = false;
        rt.prevSpinPowered = false;
        rt.assembledOnParent = false;
        rt.parentShipIdAtAssembly = 0L;
        rt.parentFromPseudo = null;
        rt.parentFromPseudoRotationY = Rotation.NONE;
        rt.parentFromPseudoRelRotAtAssembly = null;
        rt.clearForcedPoseOnRelease = false;
        rt.forcedPoseTicks = 0;
        rt.state = SlewingDriveRuntime.State.OFF;
        rt.rememberedPseudoId = 0L;
        rt.rememberedAnchorWorldSnap = null;
        rt.rememberedAnchorCorrectionWorld = null;
        rt.preferCurrentMappingDuringDisassembly = false;
        rt.autoRetryAttempts = 0;
        rt.liveParentIdForDisassembly = 0L;
        rt.originalWorldAnchor = null;
        rt.originalLocalAnchor = null;
        rt.shipAnchorLocal = null;
        rt.templateAnchorLocal = null;
        rt.cornerAssemble = null;
        rt.disassemblyWorldAnchorOverride = null;
        rt.missingPseudoWaitUntilMs = 0L;
        rt.nextMissingPseudoRecoveryAttemptMs = 0L;

        rt.manualStabOverride = null;
        rt.manualSpinDir = 0;
        rt.manualSpinUntilMs = 0L;
        rt.pendingTimedBarrierClear.clear();
        rt.timedBarrierClearTicksLeft = 0;
        rt.ignoreInputsUntilMs = 0L;
        rt.disassemblyNeedsResnap = false;

        // Safety: ensure ACTIVE is false on the drive block.
        try {
            // Forces ACTIVE back to false when the block still carries the property set to true.
            BlockState cur = level.m_8055_(bePos);
            if (cur.m_61138_(SlewingDriveBlock.ACTIVE) && Boolean.TRUE.equals(cur.m_61143_(SlewingDriveBlock.ACTIVE))) {
                level.m_7731_(bePos, cur.m_61124_(SlewingDriveBlock.ACTIVE, false), 2);
            }
        } catch (Throwable ignored) {}

        // Flags the change after the runtime reset and the block update have both been applied.
        markChanged.run();
    }
}
