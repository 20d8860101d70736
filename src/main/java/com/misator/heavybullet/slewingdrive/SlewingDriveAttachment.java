package com.misator.heavybullet.slewingdrive;

import com.misator.heavybullet.slewingdrive.util.SlewingMathUtil;

import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.valkyrienskies.core.api.ships.ServerShip;
import org.valkyrienskies.core.api.ships.ServerShipTransformProvider;
import org.valkyrienskies.core.api.ships.properties.ShipTransform;
import org.valkyrienskies.core.impl.game.ships.ShipTransformImpl;
import org.valkyrienskies.mod.common.VSGameUtilsKt;

/**
 * Transform provider that spins a ship about the working-face axis through the drive's anchor
 * point each tick. The modes are checked in this order: standby hold, then self-hold when the
 * drive reference is missing, then the forced relative pose, the forced absolute pose, tracking,
 * and frozen (tracking off).
 */
public class SlewingDriveAttachment implements ServerShipTransformProvider {

    private static final Logger logger = LoggerFactory.getLogger(SlewingDriveAttachment.class);

    /**
     * There is one attachment per ship id. A concurrent map lets lookups run off the server
     * thread.
     */
    private static final ConcurrentHashMap<Long, SlewingDriveAttachment> REGISTRY = new ConcurrentHashMap<>();

    private static final long SELF_HOLD_LOG_PERIOD_MS = 500L;

    private final ServerShip ship;
    private final ServerLevel level;

    private BlockPos drivePos;
    private Direction workingFace;

    private double cmdDegPerSec = 0.0;

    // Local-space anchor of the rotation axis within this parent ship
    private Vector3d anchorOffsetLocal = null; // anchor - origin
    // Fixed origin in local-space through which the axis passes
    private Vector3d originLocalFixed = null;

    // Optional forced pose in WORLD space
    private boolean forcedPoseEnabled = false;
    private Quaterniond qForcedWorld = null;      // absolute WORLD rotation
    private Vector3d forcedCenterWorld = null;    // optional desired ship center in WORLD (static pose)

    // Optional: forced pose expressed relative to parent ship rotation
    private boolean forcedPoseRelativeEnabled = false;
    private Quaterniond qForcedRelToParent = null; // q_world = qParentWorld * qForcedRelToParent

    // Standby hold pose
    private boolean standbyHoldEnabled = false;
    private Quaterniond qStandbyHoldWorld = null;
    private Vector3d standbyHoldCenterWorld = null;

    // Last-known WORLD pose cache (used to self-hold if drive position/face are missing)
    private Quaterniond qLastKnownWorld = null;
    private Vector3d lastKnownCenterWorld = null;
    /**
     * This holds the earliest time the next self-hold log is allowed, not the time of the last
     * log.
     */
    private long lastSelfHoldLogAtMs = 0L;

    // Anchor/origin capture pending
    private boolean needInit = true;

    // Control follow to parent rotation: when false, orientation is locked (modulo command’s rotation)
    private boolean trackParentRotation = true;

    // Pending toggle (applied at next provider tick)
    private Boolean pendingTrackToggleDesired = null;

    // Internal accumulated rotation (rad) around the axis; updated by command
    private double driveAngleAccumRad = 0.0;
    // Frozen twist (rad) in tracking=false mode so that disengage/re-engage keeps same twist
    private double frozenTwistRad = 0.0;
    // Frozen base pose (world) in tracking=false mode (no parent rotation twist), anchored at the parent anchor
    private Quaterniond qFrozenBaseNoParent = null;

    // Optional external hint: parent-local correction to apply to the anchor on init
    private Vector3d parentLocalAnchorCorrection = null;

    // Optional one-shot init overrides, consumed on the next init
    private Vector3d initAnchorWorldOverride = null;          // desired anchor world at the moment of applying this provider
    private Vector3d initCorrectionWorld = null;             // already-migrated correction in world space (if migrating from another parent)

    public SlewingDriveAttachment(ServerShip ship, ServerLevel level, BlockPos drivePos, Direction workingFace) {
        this.ship = ship;
        this.level = level;
        this.drivePos = drivePos == null ? null : drivePos.m_7949_();
        this.workingFace = workingFace;
        notifyRegistryDriveRef();
    }

    /** Safe getter: return attachment only if it was already created/bound for this pseudoId. */
    public static SlewingDriveAttachment getAttachmentIfLoaded(long pseudoId) {
        // Id 0 is never looked up, since this class uses 0L to mean no parent.
        if (pseudoId == 0L) return null;
        return REGISTRY.get(pseudoId);
    }

    /**
     * A new position or face triggers a re-capture of anchor and origin on the next tick. A null
     * stored position always counts as changed.
     */
    public void updateCommand(ServerLevel lvl, BlockPos drivePos, Direction face, double degPerSec) {
        // If reattaching to a different drive/face, invalidate init values and update drive ref in registry
        boolean posChanged = (this.drivePos == null || !this.drivePos.equals(drivePos));
        boolean faceChanged = (this.workingFace != face);
        if (posChanged || faceChanged) {
            this.drivePos = drivePos == null ? null : drivePos.m_7949_();
            this.workingFace = face;
            notifyRegistryDriveRef();
            needInit = true;
        }
        // The speed is updated even when the position and face are unchanged.
        this.cmdDegPerSec = degPerSec;
    }

    /**
     * Provide a correction vector (parent-local) to be applied to the anchor
     * during initialization.
     */
    public void setAnchorLocalCorrection(Vector3d correctionLocal) {
        this.parentLocalAnchorCorrection = correctionLocal == null ? null : new Vector3d(correctionLocal);
        // Clearing the offset and origin makes the next tick recapture them with this correction.
        resetInit();
    }

    /**
     * Set initial init overrides for a re-parent moment:
     * - initAnchorWorldCenter: desired anchor position in WORLD for the face center;
     * - initWorldCorrection: correction direction in WORLD that was already transferred to the new parent.
     * They will be consumed exactly once in provideNextTransformAndVelocity and then reset to null.
     */
    public void setInitWorldOverrides(Vector3d initAnchorWorldCenter, Vector3d initWorldCorrection) {
        this.initAnchorWorldOverride = initAnchorWorldCenter == null ? null : new Vector3d(initAnchorWorldCenter);
        this.initCorrectionWorld = initWorldCorrection == null ? null : new Vector3d(initWorldCorrection);
        resetInit();
    }

    /** Provide precomputed local-space anchor offset and origin; skips the next init. */
    public void setInitAnchorOffsetLocal(Vector3d offsetLocal, Vector3d originLocal) {
        // If either argument is null, the call is ignored and nothing changes.
        if (offsetLocal == null || originLocal == null) return;
        this.anchorOffsetLocal = new Vector3d(offsetLocal);
        this.originLocalFixed = new Vector3d(originLocal);
        // The next tick uses these values instead of capturing its own. The overrides apply only
        // to a capture, so they are dropped.
        this.needInit = false;
        // consume overrides if any
        this.initAnchorWorldOverride = null;
        this.initCorrectionWorld = null;
    }

    /**
     * Force an absolute WORLD-space pose. When enabled, the provider output will follow this orientation
     * instead of tracking parent rotation + twist.
     */
    public void setForcedPose(boolean enabled, Quaterniond qWorld) {
        this.forcedPoseEnabled = enabled;
        // Enabling with a null quaternion leaves the flag set but no rotation, so rotation
        // selection falls through to the tracking or frozen branch.
        this.qForcedWorld = (enabled && qWorld != null) ? new Quaterniond(qWorld).normalize() : null;
        // This overload keeps an existing forced center when enabling and clears it only on
        // disable.
        if (!enabled) this.forcedCenterWorld = null;

        // Mutually exclusive with parent-relative pose
        if (enabled) {
            this.forcedPoseRelativeEnabled = false;
            this.qForcedRelToParent = null;
        }
    }

    /**
     * Force an absolute WORLD-space pose and ship-center position.
     */
    public void setForcedPose(boolean enabled, Quaterniond qWorld, Vector3d centerWorld) {
        this.forcedPoseEnabled = enabled;
        this.qForcedWorld = (enabled && qWorld != null) ? new Quaterniond(qWorld).normalize() : null;
        this.forcedCenterWorld = enabled ? (centerWorld == null ? null : new Vector3d(centerWorld)) : null;

        // Mutually exclusive with parent-relative pose
        if (enabled) {
            this.forcedPoseRelativeEnabled = false;
            this.qForcedRelToParent = null;
        }
    }

    /**
     * Force a pose relative to the CURRENT parent ship rotation (i.e. qWorld = qParentWorld * qRelToParent).
     */
    public void setForcedPoseRelativeToParent(boolean enabled, Quaterniond qRelToParent, Vector3d centerWorld) {
        this.forcedPoseRelativeEnabled = enabled;
        this.qForcedRelToParent = (enabled && qRelToParent != null) ? new Quaterniond(qRelToParent).normalize() : null;
        this.forcedCenterWorld = enabled ? (centerWorld == null ? null : new Vector3d(centerWorld)) : null;

        // Mutually exclusive with static world pose
        if (enabled) {
            this.forcedPoseEnabled = false;
            this.qForcedWorld = null;
        }
    }

    /**
     * Hold a pseudo-ship at a fixed WORLD pose (center+rotation).
     * When enabled, provideNextTransformAndVelocity() returns a steady pose every tick (no integration, no parent tracking).
     */
    public void setStandbyHold(boolean enabled, Quaterniond qWorld, Vector3d centerWorld) {
        // Enabling clears both forced poses so that disabling the hold later does not revive one.
        this.standbyHoldEnabled = enabled;
        this.qStandbyHoldWorld = (enabled && qWorld != null) ? new Quaterniond(qWorld).normalize() : null;
        this.standbyHoldCenterWorld = enabled ? (centerWorld == null ? null : new Vector3d(centerWorld)) : null;

        // When enabling hold, clear other forced pose states to avoid ambiguity.
        if (enabled) {
            this.forcedPoseEnabled = false;
            this.qForcedWorld = null;
            this.forcedPoseRelativeEnabled = false;
            this.qForcedRelToParent = null;
            this.forcedCenterWorld = null;
        }
    }

    public boolean isStandbyHoldEnabled() {
        return standbyHoldEnabled;
    }

    /**
     * Enable or disable following of the parent ship rotation.
     * Note: the change is applied at the NEXT provider tick.
     */
    public void setTrackParentRotation(boolean track) {
        // Apply on next tick inside provideNextTransformAndVelocity
        this.pendingTrackToggleDesired = track;
    }

    /**
     * For reparent: expose current twist accumulator (rad) around axis.
     */
    public double getDriveAngleAccumRadForReparent() {
        return driveAngleAccumRad;
    }

    /**
     * For reparent: apply provided twist and reset twist-hold state (frozenTwist / frozenBase).
     * Non-finite values are ignored.
     */
    public void setDriveAngleAccumRadForReparent(double twistRad) {
        // The frozen state was measured against the previous basis, so it is reset along with the
        // new twist.
        if (!Double.isFinite(twistRad)) return;
        this.driveAngleAccumRad = twistRad;
        this.frozenTwistRad = 0.0;
        this.qFrozenBaseNoParent = null;
    }

    /**
     * Recompute driveAngleAccumRad for a new parent so that the provider keeps producing
     * the same world orientation in tracking mode.
     *
     * The signed twist of the current world pose relative to the new parent's rotation
     * is measured around the working-face axis.
     *
     * Pass null as newParentOrNull if you reparent directly under the world.
     */
    public void calibrateSpinToCurrentWorldPoseForNewParent(ServerShip newParentOrNull) {
        // Without a drive reference the accumulator is left unchanged.
        if (level == null || ship == null) return;
        if (drivePos == null || workingFace == null) return;

        try {
            // Current pseudo-ship world pose
            Quaterniond qNow = new Quaterniond(ship.getTransform().getShipToWorldRotation()).normalize();

            // Current axis in world (use new parent local axis if available)
            Quaterniond qParentWorld = null;
            Vector3d axisLocal = faceToAxisLocal(workingFace);
            Vector3d axisWorld = new Vector3d(axisLocal);

            if (newParentOrNull != null) {
                ShipTransform pt = newParentOrNull.getTransform();
                if (pt != null) {
                    // The axis comes from the new parent's rotation. A degenerate result falls
                    // back to +Y.
                    axisWorld = pt.transformDirectionNoScalingFromShipToWorld(axisLocal, new Vector3d());
                    if (axisWorld.lengthSquared() < 1e-16) axisWorld.set(0.0, 1.0, 0.0);
                    axisWorld.normalize();
                    qParentWorld = new Quaterniond(pt.getShipToWorldRotation()).normalize();
                }
            } else {
                // No parent: treat parent rotation as identity (pose is parentless)
                if (axisWorld.lengthSquared() < 1e-16) axisWorld.set(0.0, 1.0, 0.0);
                axisWorld.normalize();
                qParentWorld = null;
            }

            // Stable reference tangent around the current axis
            Vector3d refT = SlewingMathUtil.pickWorldReferenceTangent(axisWorld);

            // Recalculate the twist angle so the provider reproduces the same world pose under the new parent
            Quaterniond qBase = (qParentWorld != null) ? new Quaterniond(qParentWorld) : new Quaterniond().identity();
            // In tracking mode the provider outputs spin(axis, accum) * base, so storing the
            // measured twist about the axis reproduces the current turn about that axis.
            double twistRad = computeRelativeTwist(qBase, qNow, refT, axisWorld);

            this.driveAngleAccumRad = twistRad;

            // Also reset decoupled/frozen state so we don't accidentally use it with a fresh init
            this.frozenTwistRad = 0.0;
            this.qFrozenBaseNoParent = null;

            // Force provider back into tracking mode on first tick after reparent
            this.trackParentRotation = true;
            this.pendingTrackToggleDesired = null;

            // parentLocalAnchorCorrection is intentionally left unchanged here.
        } catch (Throwable t) {
            logger.info("SlewingDriveAttachment: calibrateSpin failed shipId={} err={}", ship.getId(), t.toString());
        }
    }

    // For reattach/reparent migration
    public Vector3d getAnchorOffsetLocalForRegistry() { return anchorOffsetLocal == null ? null : new Vector3d(anchorOffsetLocal); }
    public Vector3d getOriginLocalFixedForRegistry() { return originLocalFixed == null ? null : new Vector3d(originLocalFixed); }

    // Compute the center of the block adjacent to the drive's working face
    public static Vector3d anchorWorldCenter(BlockPos drivePos, Direction face) {
        if (drivePos == null || face == null) return null;
        BlockPos nei = drivePos.m_121945_(face);
        // This takes the integer block coordinates plus 0.5 on each axis. For example, (3, -2, 7)
        // gives (3.5, -1.5, 7.5).
        return new Vector3d(nei.m_123341_() + 0.5, nei.m_123342_() + 0.5, nei.m_123343_() + 0.5);
    }

    /**
     * Re-snap anchorOffsetLocal against the CURRENT parent anchor.
     *
     * This method does NOT change driveAngleAccumRad; it only refreshes the offset.
     */
    public void resnapOffsetAgainstCurrentParentAnchor() {
        try {
            if (drivePos == null || workingFace == null || level == null) return;

            BlockPos neighbor = drivePos.m_121945_(workingFace);

            // Default anchor: world coords of the neighbor block center (for axis pivot)
            Vector3d anchorWorldCurrent = facePlaneCenterWorld(neighbor);

            // If the drive is on ships, anchor should follow the parent ship transform
            ServerShip parent = VSGameUtilsKt.getShipObjectManagingPos(level, drivePos);
            if (parent != null) {
                ShipTransform pt = parent.getTransform();
                Vector3d anchorLocalParent = facePlaneCenterLocal(neighbor);
                // When a ship manages the drive position, the block coordinates are that ship's
                // local space, so they are moved into world space.
                anchorWorldCurrent = pt.getShipToWorld().transformPosition(new Vector3d(anchorLocalParent), new Vector3d());
            }

            // Transform anchor to pseudo-ship local space (preserve current twist)
            ShipTransform tr = ship.getTransform();
            Vector3d anchorLocalNow = tr.getWorldToShip().transformPosition(new Vector3d(anchorWorldCurrent), new Vector3d());

            // Ensure originLocalFixed exists
            if (originLocalFixed == null) {
                // The origin is captured only if absent. An existing origin is kept so that only
                // the offset changes.
                originLocalFixed = new Vector3d(tr.getPositionInShip());
            }

            // anchorOffsetLocal is anchor - origin in local space
            anchorOffsetLocal = new Vector3d(anchorLocalNow).sub(originLocalFixed);

            // Do not set needInit: we keep current pose and only adjust the pivot offset.
        } catch (Throwable t) {
            logger.info("SlewingDriveAttachment: resnap failed: {}", t.toString());
        }
    }

    @Override
    public NextTransformAndVelocityData provideNextTransformAndVelocity(ShipTransform prevShipTransform, ShipTransform shipTransform) {
        // Always try to update cached self-pose when transform is available.
        try {
            // The pose is cached first on every tick, before any mode branch, so the self-hold
            // path below always has the newest pose to fall back on.
            Quaterniond qNow = new Quaterniond(shipTransform.getShipToWorldRotation()).normalize();
            Vector3dc pw = shipTransform.getPositionInWorld();
            Vector3d cNow = new Vector3d(pw.x(), pw.y(), pw.z());

            this.qLastKnownWorld = qNow;
            this.lastKnownCenterWorld = cNow;
        } catch (Throwable ignored) {
        }

        // Standby hold: keep pseudo-ship parked at exact WORLD pose without parent coupling.
        if (standbyHoldEnabled && qStandbyHoldWorld != null && standbyHoldCenterWorld != null) {
            // The position in ship and the scale are taken from the current transform, and the
            // linear and angular velocities are zero.
            ShipTransform next = ShipTransformImpl.Companion.create(
                    new Vector3d(standbyHoldCenterWorld),
                    new Vector3d(shipTransform.getPositionInShip()),
                    new Quaterniond(qStandbyHoldWorld),
                    new Vector3d(shipTransform.getShipToWorldScaling())
            );
            return new NextTransformAndVelocityData(next, new Vector3d(), new Vector3d());
        }

        // If drive/face are missing, self-hold current pose instead of jumping to a parent-derived transform.
        if (drivePos == null || workingFace == null) {
            if (qLastKnownWorld != null && lastKnownCenterWorld != null) {
                long now = System.currentTimeMillis();
                // This limits the log to at most once per SELF_HOLD_LOG_PERIOD_MS. A log at t =
                // 1000 ms blocks further logs until t = 1500 ms.
                if (now >= lastSelfHoldLogAtMs) {
                    lastSelfHoldLogAtMs = now + SELF_HOLD_LOG_PERIOD_MS;
                    logger.info("SlewingDriveAttachment: self-hold (drivePos/face null) shipId={} drivePos={} face={}",
                            ship.getId(), drivePos, workingFace);
                }

                ShipTransform next = ShipTransformImpl.Companion.create(
                        new Vector3d(lastKnownCenterWorld),
                        new Vector3d(shipTransform.getPositionInShip()),
                        new Quaterniond(qLastKnownWorld),
                        new Vector3d(shipTransform.getShipToWorldScaling())
                );
                return new NextTransformAndVelocityData(next, new Vector3d(), new Vector3d());
            }

            logger.info("SlewingDriveAttachment: aborted (drivePos/face null, no last pose) shipId={} drivePos={} face={}",
                    ship.getId(), drivePos, workingFace);
            // With no drive reference and no cached pose there is nothing to hold, so null is
            // returned.
            return null;
        }

        try {
            BlockPos neighbor = drivePos.m_121945_(workingFace);
            // Local axis in ship space by face
            Vector3d axisLocal = faceToAxisLocal(workingFace);

            // Default anchor: world coords of the neighbor block center
            Vector3d anchorWorldCurrent = facePlaneCenterWorld(neighbor);
            // If the drive is on ships, anchor should follow the parent ship transform
            ServerShip parent = VSGameUtilsKt.getShipObjectManagingPos(level, drivePos);
            // Zero stands for no parent ship, matching the guard in getAttachmentIfLoaded.
            long parentIdNow = (parent == null) ? 0L : parent.getId();

            Quaterniond qParentWorld = null;
            Vector3d axisWorldCurrent = new Vector3d(axisLocal);
            if (parent != null) {
                ShipTransform pt = parent.getTransform();
                if (pt != null) {
                    // Transform anchor into world via parent ship transform
                    Vector3d anchorLocalParent = facePlaneCenterLocal(neighbor);
                    anchorWorldCurrent = pt.getShipToWorld().transformPosition(anchorLocalParent, new Vector3d());
                    // Transform axis by parent rotation (no scaling)
                    axisWorldCurrent = pt.transformDirectionNoScalingFromShipToWorld(axisLocal, new Vector3d());
                    // This guards against a degenerate zero axis by falling back to +Y before
                    // normalizing.
                    if (axisWorldCurrent.lengthSquared() < 1e-16) axisWorldCurrent.set(0, 1, 0);
                    axisWorldCurrent.normalize();

                    // Parent ship rotation for decoupling case
                    qParentWorld = new Quaterniond(pt.getShipToWorldRotation()).normalize();
                }
            }
            if (axisWorldCurrent.lengthSquared() < 1e-16) axisWorldCurrent.set(0, 1, 0);
            axisWorldCurrent.normalize();

            // Reference tangent
            Vector3d refT = SlewingMathUtil.pickWorldReferenceTangent(axisWorldCurrent);

            // World-space init correction expressed in pseudo-ship local space
            Vector3d deltaLocalForAnchorOffsetInit = null;
            // This is converted before the init block below sets initCorrectionWorld to null,
            // because that block consumes it.
            if (initCorrectionWorld != null) {
                deltaLocalForAnchorOffsetInit = shipTransform.getWorldToShip()
                        .transformDirection(new Vector3d(initCorrectionWorld), new Vector3d());
            }

            // On first init (or if requested), capture anchor offset and origin in pseudo-ship local space at zero twist
            if (needInit || anchorOffsetLocal == null || originLocalFixed == null) {
                // Origin = current shipTransform position in ship (local) space
                originLocalFixed = new Vector3d(shipTransform.getPositionInShip());

                // pick desired pivot world: override (first tick after reparent) or current parent world anchor
                Vector3d anchorWorldForInit = (initAnchorWorldOverride != null) ? new Vector3d(initAnchorWorldOverride)
                        : new Vector3d(anchorWorldCurrent);

                // Anchor in pseudo-ship local coordinates at zero twist (positions, no scaling)
                Vector3d rawAnchorLocal = shipTransform.getWorldToShip()
                        .transformPosition(new Vector3d(anchorWorldForInit), new Vector3d());

                // Compute correction de-rotation into CURRENT pseudo-ship local space
                Vector3d corrLocalPseudo = new Vector3d();
                // Corrections apply only when a ship manages the drive position. An
                // already-migrated world correction takes precedence over the parent-local one.
                if (parent != null) {
                    if (initCorrectionWorld != null && initCorrectionWorld.lengthSquared() > 0.0) {
                        // Use already-migrated world correction
                        corrLocalPseudo.set(shipTransform.getWorldToShip().transformDirection(new Vector3d(initCorrectionWorld), new Vector3d()));
                    } else if (parentLocalAnchorCorrection != null && parentLocalAnchorCorrection.lengthSquared() > 0.0) {
                        // Fallback to explicit parent-local correction
                        Vector3d corrWorldDir = parent.getTransform()
                                .transformDirectionNoScalingFromShipToWorld(parentLocalAnchorCorrection, new Vector3d());
                        if (corrWorldDir.lengthSquared() > 0.0) {
                            corrLocalPseudo.set(shipTransform.getWorldToShip().transformDirection(new Vector3d(corrWorldDir), new Vector3d()));
                        }
                    }
                }

                // Anchor without correction at init
                Vector3d anchorLocalAtInit = new Vector3d(rawAnchorLocal).sub(corrLocalPseudo);

                // Offset from origin
                anchorOffsetLocal = new Vector3d(anchorLocalAtInit).sub(originLocalFixed);

                // Subtract same-tick origin correction if used for anchor immediately this init
                if (deltaLocalForAnchorOffsetInit != null && parent == null) {
                    anchorOffsetLocal.sub(deltaLocalForAnchorOffsetInit);
                }

                // Consume overrides after first use
                initAnchorWorldOverride = null;
                // These are cleared so the overrides affect only this one capture.
                initCorrectionWorld = null;

                needInit = false;

                // If we are starting decoupled (no parent follow), capture relative twist so the
                // initial pose is stable and later engage behaves as an integrator (continuous motion).
                boolean turningTrackOffNow = (pendingTrackToggleDesired != null && !pendingTrackToggleDesired && trackParentRotation);
                // If a disengage is queued on the same tick as init, the frozen state is captured
                // here against the freshly captured offset.
                boolean trackingOff = !trackParentRotation || turningTrackOffNow;
                if (trackingOff) {
                    Quaterniond qNow = new Quaterniond(shipTransform.getShipToWorldRotation()).normalize();
                    Quaterniond qPoseForCalibration = (forcedPoseEnabled && qForcedWorld != null)
                            ? new Quaterniond(qForcedWorld)
                            : ((qParentWorld != null) ? new Quaterniond(qParentWorld) : new Quaterniond(qNow));

                    if (qParentWorld != null) {
                        double parentTwistRad = computeParentTwistAroundAxis(qParentWorld, refT, axisWorldCurrent);
                        // qNoTwist is the parent rotation with its own twist about the axis
                        // removed. Parent turns about the axis then no longer turn the ship, while
                        // tilts of the axis still do.
                        Quaterniond qNoTwist = new Quaterniond()
                                .fromAxisAngleRad(axisWorldCurrent.x, axisWorldCurrent.y, axisWorldCurrent.z, -parentTwistRad)
                                .mul(qParentWorld)
                                .normalize();
                        double twistTarget = computeRelativeTwist(qNoTwist, qPoseForCalibration, refT, axisWorldCurrent);
                        // The frozen branch uses the angle frozen + accum, so storing target minus
                        // accum makes that sum equal the measured twist. For example, a target of
                        // 0.6 with accum 0.2 gives frozen 0.4.
                        frozenTwistRad = twistTarget - driveAngleAccumRad;
                        qFrozenBaseNoParent = null;
                    } else {
                        // With no parent, the current or forced pose itself becomes the frozen
                        // base, and later spin is applied on top of it.
                        qFrozenBaseNoParent = new Quaterniond(qPoseForCalibration);
                        frozenTwistRad = -driveAngleAccumRad;
                    }
                } else {
                    qFrozenBaseNoParent = null;
                    frozenTwistRad = 0.0;
                }
            }

            // Keep origin consistent with shipTransform if initialized (handles external pose changes only for refresh)
            if (originLocalNeedsRefresh(shipTransform)) {
                Vector3d posInShipNow = new Vector3d(shipTransform.getPositionInShip());
                Vector3d dOrigin = new Vector3d(posInShipNow).sub(originLocalFixed);
                originLocalFixed.set(posInShipNow);
                if (anchorOffsetLocal != null) {
                    anchorOffsetLocal.sub(dOrigin);
                } else {
                    try {
                        Vector3d anchorLocalNow = shipTransform.getWorldToShip().transformPosition(new Vector3d(anchorWorldCurrent), new Vector3d());
                        anchorOffsetLocal = new Vector3d(anchorLocalNow).sub(originLocalFixed);
                    } catch (Throwable ignore) { }
                }
            }

            // Fixed tick step in seconds
            double dt = 0.05;

            // If forced absolute orientation is enabled, do not accumulate angle (no integration, no twist)
            if (!forcedPoseEnabled && !forcedPoseRelativeEnabled) {
                // Degrees per second are converted to radians and integrated with a fixed 0.05 s
                // step, whatever the real tick time. For example, 90 deg/s adds about 0.0785 rad
                // per tick.
                double radPerSec = cmdDegPerSec * Math.PI / 180.0;
                // The accumulator is never wrapped, so it grows without bound while a command is
                // held.
                driveAngleAccumRad += radPerSec * dt;
            }

            // Parent twist around the axis for decoupled mode (tracking=false)
            double parentTwistRad = 0.0;
            if (qParentWorld != null) {
                parentTwistRad = computeParentTwistAroundAxis(qParentWorld, refT, axisWorldCurrent);
            }

            // Apply pending ENGAGE/DISENGAGE (edge) if changed
            if (pendingTrackToggleDesired != null && pendingTrackToggleDesired != trackParentRotation) {
                boolean desired = pendingTrackToggleDesired;
                // snapshot current world pose to compute base/relative
                Quaterniond qNow = new Quaterniond(shipTransform.getShipToWorldRotation()).normalize();

                // The twist is measured from the current pose so the first disengaged frame
                // matches the pose just before it.
                if (!desired && trackParentRotation) {
                    // ENGAGE -> DISENGAGE:
                    //  Use the CURRENT pose (with current parent twist) as pivot base,
                    //  compute the relative twist now, so that the first disengaged frame has spin≈0,
                    //  and later integration will accumulate subsequent motion.
                    Quaterniond qPoseForCalibration = (forcedPoseEnabled && qForcedWorld != null)
                            ? new Quaterniond(qForcedWorld)
                            : new Quaterniond(qNow);

                    if (qParentWorld != null) {
                        Quaterniond qNoTwist = new Quaterniond()
                                .fromAxisAngleRad(axisWorldCurrent.x, axisWorldCurrent.y, axisWorldCurrent.z, -parentTwistRad)
                                .mul(qParentWorld)
                                .normalize();
                        double twistNow = computeRelativeTwist(qNoTwist, qPoseForCalibration, refT, axisWorldCurrent);
                        frozenTwistRad = twistNow - driveAngleAccumRad;
                        qFrozenBaseNoParent = null;
                    } else {
                        qFrozenBaseNoParent = new Quaterniond(qPoseForCalibration);
                        frozenTwistRad = -driveAngleAccumRad;
                    }
                } else if (desired && !trackParentRotation) {
                    // DISENGAGE -> ENGAGE:
                    // Fold the frozen twist into the accumulator, measured against the current parent twist.
                    double twistNow = frozenTwistRad + driveAngleAccumRad - parentTwistRad;
                    double spinNew = twistNow;
                    this.driveAngleAccumRad = spinNew;
                    // The frozen twist has now been folded into the accumulator, so it must not be
                    // added again.
                    this.frozenTwistRad = 0.0; // basis fully folded after this point
                    this.qFrozenBaseNoParent = null;
                }

                trackParentRotation = desired;
                pendingTrackToggleDesired = null;
            }

            // Choose final world rotation:
            // - if forced relative pose is enabled: compose with CURRENT parent ship rotation
            // - if forced absolute pose is enabled: use it directly
            // - else between following parent twist (tracking=true) or keeping it frozen (tracking=false)
            Quaterniond qNextWorld;
            // The relative forced pose needs a parent. Without one, or with a null quaternion,
            // selection falls through to the next rule.
            if (forcedPoseRelativeEnabled && qForcedRelToParent != null && qParentWorld != null) {
                qNextWorld = new Quaterniond(qParentWorld).mul(new Quaterniond(qForcedRelToParent)).normalize();
            } else if (forcedPoseEnabled && qForcedWorld != null) {
                qNextWorld = new Quaterniond(qForcedWorld);
            } else if (trackParentRotation) {
                Quaterniond qBase = (qParentWorld != null) ? new Quaterniond(qParentWorld) : new Quaterniond().identity();
                Quaterniond qSpin = new Quaterniond().fromAxisAngleRad(
                        axisWorldCurrent.x, axisWorldCurrent.y, axisWorldCurrent.z, driveAngleAccumRad
                );
                // The spin is pre-multiplied, so it turns about the world-space axis after the
                // parent rotation is applied.
                qNextWorld = new Quaterniond(qSpin).mul(qBase).normalize();
            } else {
                if (qParentWorld != null) {
                    Quaterniond qNoTwist = new Quaterniond()
                            .fromAxisAngleRad(axisWorldCurrent.x, axisWorldCurrent.y, axisWorldCurrent.z, -parentTwistRad)
                            .mul(qParentWorld)
                            .normalize();
                    double angle = frozenTwistRad + driveAngleAccumRad;
                    Quaterniond qSpin = new Quaterniond().fromAxisAngleRad(
                            axisWorldCurrent.x, axisWorldCurrent.y, axisWorldCurrent.z, angle
                    );
                    // Frozen mode with a parent: parent twist about the axis is cancelled, and
                    // frozen + accum sets the ship's own twist.
                    qNextWorld = new Quaterniond(qSpin).mul(qNoTwist).normalize();
                } else {
                    Quaterniond qBase = qFrozenBaseNoParent != null
                            ? new Quaterniond(qFrozenBaseNoParent)
                            : new Quaterniond(shipTransform.getShipToWorldRotation()).normalize();
                    double angle = frozenTwistRad + driveAngleAccumRad;
                    Quaterniond qSpin = new Quaterniond().fromAxisAngleRad(
                            axisWorldCurrent.x, axisWorldCurrent.y, axisWorldCurrent.z, angle
                    );
                    qNextWorld = new Quaterniond(qSpin).mul(qBase).normalize();
                }
            }

            // Compute center so that axis passes through the CURRENT anchor world point (pivot)
            Vector3d rotatedOffset = (anchorOffsetLocal == null) ? new Vector3d() : new Vector3d(anchorOffsetLocal);
            // The local anchor offset is rotated into world orientation for the pivot equation.
            qNextWorld.transform(rotatedOffset);

            // world pivot from anchor, always parent-anchored
            Vector3d pivotWorld = new Vector3d(anchorWorldCurrent);
            if (parent != null) {
                ShipTransform pt = parent.getTransform();
                // The pivot is recomputed from the parent's current transform every tick, so it
                // follows the parent ship.
                pivotWorld = pt.getShipToWorld().transformPosition(facePlaneCenterLocal(neighbor), new Vector3d());
            }
            // If forced pose has a desired center, use it; otherwise compute from pivot
            Vector3d centerWorldNext;
            if ((forcedPoseEnabled || forcedPoseRelativeEnabled) && forcedCenterWorld != null) {
                centerWorldNext = new Vector3d(forcedCenterWorld);
            } else {
                // The center is pivot minus R times offset, so the local point origin plus offset
                // lands exactly on the pivot. For example, pivot (10, 5, 0) with a rotated offset
                // of (1, 0, 0) gives center (9, 5, 0).
                centerWorldNext = new Vector3d(pivotWorld).sub(rotatedOffset);
            }

            ShipTransform next = ShipTransformImpl.Companion.create(
                    new Vector3d(centerWorldNext),                                     // position in world
                    new Vector3d(originLocalFixed == null ? shipTransform.getPositionInShip() : originLocalFixed),
                    new Quaterniond(qNextWorld),                                      // rotation in world
                    new Vector3d(shipTransform.getShipToWorldScaling())               // keep scale
            );

            // No velocities (angular/linear) are provided
            return new NextTransformAndVelocityData(
                    next,
                    new org.joml.Vector3d(),
                    new org.joml.Vector3d()
            );
        } catch (Throwable t) {
            logger.info("SlewingDriveAttachment: exception: {}", t.toString());
            // Any failure is logged and null is returned for this tick.
            return null;
        }
    }

    /**
     * Clearing the offset and origin forces a full capture on the next provider tick.
     */
    private void resetInit() {
        anchorOffsetLocal = null;
        originLocalFixed = null;
        needInit = true;
    }

    // Notify registry to keep reverse-index updated (drive->pseudo)
    private void notifyRegistryDriveRef() {
        try {
            // This is a no-op until level, position and face are all known. Registry failures are
            // swallowed.
            if (level == null || drivePos == null || workingFace == null) return;
            SlewingDriveRegistry.get().updateDriveRefForPseudo(level, ship.getId(), drivePos, workingFace);
        } catch (Throwable ignore) { }
    }

    // Extract signed twist angle of qParentWorld around axis using projection of a reference tangent of parent
    private static double computeParentTwistAroundAxis(Quaterniond qParentWorld, Vector3d refT, Vector3d axisWorld) {
        Vector3d tParent = new Vector3d(refT);
        qParentWorld.transform(tParent);
        // This is the signed angle about the axis between refT and refT rotated by the parent.
        return SlewingMathUtil.signedAngleAround(refT, tParent, axisWorld);
    }

    // Compute relative twist angle between two rotations that share the same swing (projection-based)
    private static double computeRelativeTwist(Quaterniond qBaseNoTwist, Quaterniond qPose, Vector3d refT, Vector3d axisWorld) {
        // Both rotations are applied to the same reference tangent, and the signed angle between
        // the results about the axis is returned.
        Vector3d tBase = new Vector3d(refT);
        qBaseNoTwist.transform(tBase);
        Vector3d tPose = new Vector3d(refT);
        qPose.transform(tPose);
        return SlewingMathUtil.signedAngleAround(tBase, tPose, axisWorld);
    }

    private boolean originLocalNeedsRefresh(ShipTransform shipTransform) {
        if (originLocalFixed == null) return true;
        Vector3d posInShipNow = new Vector3d(shipTransform.getPositionInShip());
        double dx = posInShipNow.x - originLocalFixed.x;
        double dy = posInShipNow.y - originLocalFixed.y;
        double dz = posInShipNow.z - originLocalFixed.z;
        // The threshold is a squared distance, so the origin refreshes only after it moves more
        // than about 3.2e-5 blocks.
        return (dx * dx + dy * dy + dz * dz) > 1.0e-9;
    }

    private static Vector3d faceToAxisLocal(Direction face) {
        // The switch covers every Direction. A null face throws NullPointerException, so callers
        // check for null first.
        return switch (face) {
            case UP -> new Vector3d(0, 1, 0);
            case DOWN -> new Vector3d(0, -1, 0);
            case NORTH -> new Vector3d(0, 0, -1);
            case SOUTH -> new Vector3d(0, 0, 1);
            case WEST -> new Vector3d(-1, 0, 0);
            case EAST -> new Vector3d(1, 0, 0);
        };
    }

    // WORLD-space center of the adjacent block
    private static Vector3d facePlaneCenterWorld(BlockPos neighbor) {
        return new Vector3d(neighbor.m_123341_() + 0.5, neighbor.m_123342_() + 0.5, neighbor.m_123343_() + 0.5);
    }

    // LOCAL-space center of the adjacent block
    private static Vector3d facePlaneCenterLocal(BlockPos neighbor) {
        return new Vector3d(neighbor.m_123341_() + 0.5, neighbor.m_123342_() + 0.5, neighbor.m_123343_() + 0.5);
    }

    // Registry glue
    public static SlewingDriveAttachment getOrCreate(ServerShip ship, ServerLevel level, BlockPos drivePos, Direction face) {
        // There is one wrapper per ship id. A different ship or level instance, compared by
        // identity, gets a fresh wrapper carrying the old state.
        long id = ship.getId();
        SlewingDriveAttachment att = REGISTRY.get(id);

        // If provider instance exists but switched level or ship instance (reload), rebuild wrapper
        if (att != null && (att.ship != ship || att.level != level)) {
            SlewingDriveAttachment old = att;

            // Create a fresh wrapper bound to the new ServerLevel/ServerShip instances.
            SlewingDriveAttachment fresh = new SlewingDriveAttachment(ship, level, drivePos, face);

            // Preserve runtime state:
            fresh.cmdDegPerSec = old.cmdDegPerSec;
            // Vectors and quaternions are copied so the old and fresh wrappers never share mutable
            // state.
            fresh.anchorOffsetLocal = old.anchorOffsetLocal == null ? null : new Vector3d(old.anchorOffsetLocal);
            fresh.originLocalFixed = old.originLocalFixed == null ? null : new Vector3d(old.originLocalFixed);
            fresh.needInit = old.needInit;

            // Preserve forced pose / parenting-mode state
            fresh.forcedPoseEnabled = old.forcedPoseEnabled;
            fresh.qForcedWorld = (old.qForcedWorld == null) ? null : new Quaterniond(old.qForcedWorld).normalize();
            fresh.forcedCenterWorld = (old.forcedCenterWorld == null) ? null : new Vector3d(old.forcedCenterWorld);

            fresh.forcedPoseRelativeEnabled = old.forcedPoseRelativeEnabled;
            fresh.qForcedRelToParent = (old.qForcedRelToParent == null) ? null : new Quaterniond(old.qForcedRelToParent).normalize();

            fresh.standbyHoldEnabled = old.standbyHoldEnabled;
            fresh.qStandbyHoldWorld = (old.qStandbyHoldWorld == null) ? null : new Quaterniond(old.qStandbyHoldWorld).normalize();
            fresh.standbyHoldCenterWorld = (old.standbyHoldCenterWorld == null) ? null : new Vector3d(old.standbyHoldCenterWorld);

            fresh.qLastKnownWorld = (old.qLastKnownWorld == null) ? null : new Quaterniond(old.qLastKnownWorld).normalize();
            fresh.lastKnownCenterWorld = (old.lastKnownCenterWorld == null) ? null : new Vector3d(old.lastKnownCenterWorld);

            fresh.trackParentRotation = old.trackParentRotation;
            fresh.pendingTrackToggleDesired = old.pendingTrackToggleDesired;

            fresh.driveAngleAccumRad = old.driveAngleAccumRad;
            fresh.frozenTwistRad = old.frozenTwistRad;
            fresh.qFrozenBaseNoParent = (old.qFrozenBaseNoParent == null) ? null : new Quaterniond(old.qFrozenBaseNoParent).normalize();

            fresh.parentLocalAnchorCorrection = (old.parentLocalAnchorCorrection == null) ? null : new Vector3d(old.parentLocalAnchorCorrection);
            fresh.initAnchorWorldOverride = (old.initAnchorWorldOverride == null) ? null : new Vector3d(old.initAnchorWorldOverride);
            fresh.initCorrectionWorld = (old.initCorrectionWorld == null) ? null : new Vector3d(old.initCorrectionWorld);

            // Unset the old provider best-effort, then publish the fresh instance.
            try {
                // The old ship instance is unbound so it stops calling the stale wrapper.
                old.ship.setTransformProvider(null);
            } catch (Throwable ignored) { }

            // The fresh wrapper is published only after all state is copied.
            REGISTRY.put(id, fresh);
            att = fresh;
        }

        if (att == null) {
            att = new SlewingDriveAttachment(ship, level, drivePos, face);
            REGISTRY.put(id, att);
        } else {
            // An existing wrapper keeps its commanded speed. Only the drive position and face are
            // refreshed, which may trigger a re-init.
            att.updateCommand(level, drivePos, face, att.cmdDegPerSec);
        }

        // Ensure VS provider is bound
        try {
            // Rebinding happens only when the provider differs, and it also refreshes the
            // registry's drive link.
            if (ship.getTransformProvider() != att) {
                ship.setTransformProvider(att);
                att.notifyRegistryDriveRef(); // link to drive/face in registry
            }
        } catch (Throwable t) {
            logger.info("SlewingDriveAttachment: bind provider failed: {}", t.toString());
        }
        return att;
    }

    public static void detachIfMatches(ServerShip ship, BlockPos drivePos) {
        if (ship == null) return;
        long id = ship.getId();
        SlewingDriveAttachment att = REGISTRY.get(id);
        // The provider is detached only when the stored drive position equals the given one. A
        // null stored position never matches.
        if (att != null && att.drivePos != null && att.drivePos.equals(drivePos)) {
            try { ship.setTransformProvider(null); } catch (Throwable ignored) {}
            REGISTRY.remove(id);
        }
    }

    public static void detachAny(ServerShip ship) {
        if (ship == null) return;
        long id = ship.getId();
        // The entry is removed first. The provider is unset only if an entry existed.
        SlewingDriveAttachment att = REGISTRY.remove(id);
        if (att != null) {
            try { ship.setTransformProvider(null); } catch (Throwable ignored) {}
        }
    }
}
