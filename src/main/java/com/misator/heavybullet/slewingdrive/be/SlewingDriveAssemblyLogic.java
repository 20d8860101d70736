/*
 * Turns the blocks in front of a slewing drive into a separate Valkyrien Skies pseudo-ship, stores
 * the ship's id, pose and anchor data in the shared SlewingDriveRuntime, and re-binds to that ship
 * later if the binding is lost. assembleNow starts an asynchronous assembly through
 * DriveAssemblyCoordinator and then finishes on the server thread. A failed assembly resets the
 * runtime. A successful one links the ship either to the parent ship under the drive or to the
 * world, then records offsets. postAssemblyStaticRelease is polled after a world-parented assembly
 * to make the ship dynamic again. tryRebindFromMemory and getPseudoForDisassembly both rely on
 * rt.rememberedPseudoId when no live ship reference is held.
 */
package com.misator.heavybullet.slewingdrive.be;

import com.misator.heavybullet.config.ModConfigHandler;
import com.misator.heavybullet.slewingdrive.SlewingDriveAttachGate;
import com.misator.heavybullet.slewingdrive.SlewingDriveAttachment;
import com.misator.heavybullet.slewingdrive.SlewingDriveBlock;
import com.misator.heavybullet.slewingdrive.SlewingDriveCollisionGate;
import com.misator.heavybullet.slewingdrive.SlewingDriveForcedPose;
import com.misator.heavybullet.slewingdrive.SlewingDrivePoseUtil;
import com.misator.heavybullet.slewingdrive.SlewingDriveRegistry;
import com.misator.heavybullet.slewingdrive.SlewingDriveShipControlUtil;
import com.misator.heavybullet.slewingdrive.assembly.DriveAssemblyCoordinator;

import java.util.Set;
import java.util.concurrent.CompletionStage;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4d;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.primitives.AABBic;
import org.slf4j.Logger;
import org.valkyrienskies.core.api.ships.ServerShip;
import org.valkyrienskies.core.api.ships.Ship;
import org.valkyrienskies.core.api.ships.properties.ShipTransform;
import org.valkyrienskies.core.internal.world.VsiServerShipWorld;
import org.valkyrienskies.mod.common.IShipObjectWorldServerProvider;

/**
 * Assembly and rebind logic for a slewing drive.
 * Operates on the {@link com.misator.heavybullet.slewingdrive.be.SlewingDriveRuntime} passed to the constructor.
 */
public final class SlewingDriveAssemblyLogic {
    /**
     * Length, in ms, of the window added to the current time and stored in rt.ignoreInputsUntilMs
     * after each successful assembly.
     */
    private static final long IGNORE_INPUTS_AFTER_ASSEMBLE_MS = 5000L;
    /**
     * Parent id passed to SlewingDriveAttachGate.attach when the drive is not on a ship. It
     * differs from 0L, which this class uses to mean "no ship id".
     */
    private static final long WORLD_PARENT_ID = -1L;

    /**
     * Shared mutable drive state. All instance methods read and write it, and the assembly
     * completion writes it only from inside a task queued on the server thread.
     */
    private final SlewingDriveRuntime rt;
    private final Logger logger;

    public SlewingDriveAssemblyLogic(SlewingDriveRuntime rt, Logger logger) {
        this.rt = rt;
        this.logger = logger;
    }

    /**
     * Releases the static flag (and, if requested, the forced pose) of the pseudo-ship
     * once at least 150 ms have passed since assembly.
     */
    public void postAssemblyStaticRelease(ServerLevel level, BlockPos bePos, Direction face, Runnable markChanged) {
        // Only assembleNow's world-parented branch sets this flag, so release is attempted only
        // after that kind of assembly.
        if (!rt.makeStaticDuringInit) return;
        ServerShip ss = getPseudoForDisassembly(level);
        // If the pseudo-ship can no longer be found, both flags are dropped so polling stops, and
        // markChanged is not called.
        if (ss == null) {
            rt.makeStaticDuringInit = false;
            rt.clearForcedPoseOnRelease = false;
            return;
        }
        long now = System.currentTimeMillis();
        // Example: with assemblyTimeMs = 1000 and now = 1120, 120 < 150, so nothing is released
        // yet. markChanged still runs below whenever the ship resolves.
        if (now - rt.assemblyTimeMs >= 150L) {
            try {
                // A failure here is swallowed and the flag is still cleared, so the release is
                // never retried.
                ss.setStatic(false);
            } catch (Throwable ignored) {}
            rt.makeStaticDuringInit = false;
            // This is armed together with makeStaticDuringInit in the world-parented branch, so
            // the forced pose is dropped at the same moment the ship turns dynamic.
            if (rt.clearForcedPoseOnRelease) {
                try {
                    SlewingDriveAttachment att = SlewingDriveAttachment.getOrCreate(ss, level, bePos, face);
                    att.setForcedPose(false, null);
                } catch (Throwable ignored2) {}
                rt.clearForcedPoseOnRelease = false;
            }
        }
        markChanged.run();
    }

    public void assembleNow(ServerLevel level,
                            BlockPos basePos,
                            Direction facing,
                            SlewingDriveBarrierLogic barrierLogic,
                            Runnable markChanged) {
        // Refuses to start while a pseudo-ship still resolves, whether live or remembered, or
        // while an assembly is in flight. rt.assembling is set before the async call, so a second
        // call made in the meantime returns here.
        ServerShip existing = getPseudoForDisassembly(level);
        if (existing != null || rt.assembling) return;

        rt.assembling = true;
        // The default of 100 stays in place if the config read throws. The clamp turns 0 or a
        // negative value into 1.
        int limit = 100;
        try { limit = ModConfigHandler.COMMON.slewingDriveAssemblyMaxBlocks.get(); } catch (Throwable ignored) {}
        limit = Math.max(1, limit);

        CompletionStage<DriveAssemblyCoordinator.Result> stage =
                DriveAssemblyCoordinator.assemble(level, basePos, facing, limit);

        // The completion may run on any thread, so all runtime changes are handed to the server
        // thread through execute. Without a server, only the in-flight flag is cleared.
        stage.whenComplete((res, throwable) -> {
            MinecraftServer srv = level.m_7654_();
            if (srv == null) {
                rt.assembling = false;
                return;
            }
            srv.execute(() -> {
                try {
                    // Failure covers a thrown exception, a null result, an unsuccessful result, or
                    // a result with no ship. The drive is deactivated on whatever ship currently
                    // holds basePos (0 means none). Mapping, anchor and pending barrier state is
                    // reset, and ACTIVE is switched off if it is set.
                    if (throwable != null || res == null || !res.success || res.ship == null) {
                        long currentParentShipId = SlewingDriveRegistry.resolveShipIdAt(level, basePos);
                        if (currentParentShipId != 0L) {
                            SlewingDriveRegistry.get().onDriveDeactivated(level, currentParentShipId, basePos);
                        }
                        rt.assembling = false;
                        rt.state = SlewingDriveRuntime.State.OFF;
                        rt.attachedShip = null;
                        rt.disassemblyRequested = false;
                        rt.assembledOnParent = false;
                        rt.parentShipIdAtAssembly = 0L;
                        rt.parentFromPseudo = null;
                        rt.parentFromPseudoRotationY = Rotation.NONE;
                        rt.parentFromPseudoRelRotAtAssembly = null;
                        rt.originalWorldAnchor = null;
                        rt.originalLocalAnchor = null;
                        rt.shipAnchorLocal = null;
                        rt.templateAnchorLocal = null;
                        rt.cornerAssemble = null;
                        rt.savedInitAnchorOffsetLocal = null;
                        rt.savedInitOriginLocalFixed = null;
                        rt.pendingTimedBarrierClear.clear();
                        rt.timedBarrierClearTicksLeft = 0;
                        try {
                            BlockState cur = level.m_8055_(basePos);
                            if (cur.m_61138_(SlewingDriveBlock.ACTIVE) && cur.m_61143_(SlewingDriveBlock.ACTIVE)) {
                                // Flag 2 sends the state change to clients without a neighbour
                                // update.
                                level.m_7731_(basePos, cur.m_61124_(SlewingDriveBlock.ACTIVE, Boolean.FALSE), 2);
                            }
                        } catch (Throwable ignored) {}
                        markChanged.run();
                        return;
                    }

                    rt.attachedShip = res.ship;
                    rt.disassemblyRequested = false;

                    // The result may hold a plain Ship, so it is resolved to its ServerShip by id.
                    // If that fails, the binding is dropped without running markChanged. The
                    // finally block still clears rt.assembling.
                    ServerShip pseudo = (rt.attachedShip instanceof ServerShip)
                            ? (ServerShip) rt.attachedShip
                            : findServerShipById(level, rt.attachedShip.getId());
                    if (pseudo == null) {
                        rt.attachedShip = null;
                        rt.assembling = false;
                        return;
                    }

                    rt.assembledOnParent = res.assembledOnParent;
                    rt.parentShipIdAtAssembly = res.parentShipId;

                    // Parent branch: registers the pseudo as a child of the parent, marks both
                    // ships dirty, disables collision between the pseudo and every ship in the
                    // parent's root tree, attaches it to the parent and clears kinematic control.
                    // Each step's failure is swallowed on its own.
                    if (rt.assembledOnParent && rt.parentShipIdAtAssembly != 0L) {
                        SlewingDriveRegistry.get().registerPseudoChildIfParentRegistered(
                                level, rt.parentShipIdAtAssembly, pseudo.getId(), basePos, facing
                        );
                        SlewingDriveRegistry.get().markShipDirty(rt.parentShipIdAtAssembly);
                        SlewingDriveRegistry.get().markShipDirty(pseudo.getId());
                        try {
                            Set<Long> rootTree = SlewingDriveRegistry.get().getRootTreeShipIds(rt.parentShipIdAtAssembly);
                            SlewingDriveCollisionGate.disableBetweenPseudoAndRootTree(level, pseudo.getId(), rootTree);
                        } catch (Throwable ignored) {}
                        try {
                            SlewingDriveAttachGate.attach(level, rt.parentShipIdAtAssembly, pseudo.getId(), basePos, facing);
                            SlewingDriveShipControlUtil.clearKinematicControl(pseudo);
                        } catch (Throwable ignored) {}
                    } else {
                        // World branch: refreshes the drive reference for the pseudo and attaches
                        // it to WORLD_PARENT_ID. This is the only branch that logs the outcome of
                        // the attach.
                        try {
                            SlewingDriveRegistry.get().updateDriveRefForPseudo(level, pseudo.getId(), basePos, facing);
                        } catch (Throwable ignored) {}
                        try {
                            SlewingDriveAttachGate.attach(level, WORLD_PARENT_ID, pseudo.getId(), basePos, facing);
                            SlewingDriveShipControlUtil.clearKinematicControl(pseudo);
                            logger.info("SlewingDriveAssembly: queued world FREE+FREE attach pseudoId={} parentId={} drivePos={} face={}",
                                    pseudo.getId(), WORLD_PARENT_ID, basePos, facing);
                        } catch (Throwable t) {
                            logger.info("SlewingDriveAssembly: world FREE+FREE attach queue failed pseudoId={} drivePos={} face={} err={}",
                                    pseudo.getId(), basePos, facing, t.toString());
                        }
                    }

                    // The previous id is read before it is overwritten, so the change check below
                    // can tell a new ship from a re-assembly onto the same id. The snapshots are
                    // copied into new vectors.
                    long prevPseudoId = rt.rememberedPseudoId;
                    rt.rememberedPseudoId = pseudo.getId();
                    rt.rememberedAnchorWorldSnap = (res.parentAnchorWorldCenterSnap == null) ? null : new Vector3d(res.parentAnchorWorldCenterSnap);
                    rt.rememberedAnchorCorrectionWorld = (res.parentCorrectionWorldSnap == null) ? null : new Vector3d(res.parentCorrectionWorldSnap);
                    rt.preferCurrentMappingDuringDisassembly = false;

                    rt.originalWorldAnchor = res.originalWorldAnchor;
                    // Both the original and the current local anchor start from the same assembly
                    // value.
                    rt.originalLocalAnchor = res.shipAnchorLocal;
                    rt.shipAnchorLocal = res.shipAnchorLocal;
                    rt.templateAnchorLocal = res.templateAnchorLocal;

                    // Runs only when the remembered id actually changed. Sending a block update
                    // with identical old and new states pushes the block entity's update tag to
                    // clients so they see the new pseudo id.
                    if (rt.rememberedPseudoId != 0L && rt.rememberedPseudoId != prevPseudoId) {
                        try {
                            BlockState st = level.m_8055_(basePos);
                            level.m_7260_(basePos, st, st, 2);
                            logger.info("SlewingDriveAssembly: pushed BE update tag (pseudoId change) at {} prevPseudoId={} newPseudoId={}",
                                    basePos, prevPseudoId, rt.rememberedPseudoId);
                        } catch (Throwable t) {
                            logger.info("SlewingDriveAssembly: push BE update tag failed at {} prevPseudoId={} newPseudoId={} err={}",
                                    basePos, prevPseudoId, rt.rememberedPseudoId, t.toString());
                        }
                    }

                    try {
                        AABBic aabb = pseudo.getShipAABB();
                        if (aabb != null) {
                            // The corner is one block outside the AABB minimum on every axis. For
                            // example, a minimum of (10,64,-3) gives (9,63,-4).
                            rt.cornerAssemble = new BlockPos(aabb.minX() - 1, aabb.minY() - 1, aabb.minZ() - 1);
                        } else {
                            rt.cornerAssemble = null;
                        }
                    } catch (Throwable ignored) {
                        rt.cornerAssemble = null;
                    }

                    rt.ignoreInputsUntilMs = System.currentTimeMillis() + IGNORE_INPUTS_AFTER_ASSEMBLE_MS;

                    try {
                        // Clears the temporary barrier blocks whose positions the assembly result
                        // reported, on a schedule owned by barrierLogic.
                        barrierLogic.scheduleTimedBarrierClear(level, pseudo, res.timedBarrierPositions, markChanged);
                    } catch (Throwable ignored) {}

                    // A world-parented ship is held static and postAssemblyStaticRelease releases
                    // it after 150 ms. A ship assembled on a parent is made dynamic at once and
                    // nothing is armed.
                    if (!rt.assembledOnParent) {
                        try { pseudo.setStatic(true); } catch (Throwable ignored) {}
                        rt.makeStaticDuringInit = true;
                        rt.assemblyTimeMs = System.currentTimeMillis();
                        rt.clearForcedPoseOnRelease = true;
                    } else {
                        try { pseudo.setStatic(false); } catch (Throwable ignored) {}
                        rt.makeStaticDuringInit = false;
                        rt.clearForcedPoseOnRelease = false;
                    }

                    try {
                        // Captures the pose after the static flag is set. tryRebindFromMemory only
                        // recaptures it when these fields are null.
                        ShipTransform tr = pseudo.getTransform();
                        org.joml.Vector3dc pw = tr.getPositionInWorld();
                        rt.savedCenterWorld = new Vector3d(pw.x(), pw.y(), pw.z());
                        rt.savedRotationWorld = new Quaterniond(tr.getShipToWorldRotation()).normalize();
                    } catch (Throwable ignored) {}

                    // The same attachment instance is fetched again later to store the init
                    // offset.
                    SlewingDriveAttachment att = SlewingDriveAttachment.getOrCreate(pseudo, level, basePos, facing);
                    if (rt.assembledOnParent && rt.parentShipIdAtAssembly != 0L) {
                        ServerShip parent = findServerShipById(level, rt.parentShipIdAtAssembly);
                        // parentFromPseudo may come back null. Then the snapped Y rotation is
                        // computed from null and the relative rotation below stays null.
                        rt.parentFromPseudo = SlewingDrivePoseUtil.computeParentFromPseudoOrNull(parent, pseudo);
                        rt.parentFromPseudoRotationY = SlewingDrivePoseUtil.computeSnappedYRotationOrNone(rt.parentFromPseudo);

                        rt.parentFromPseudoRelRotAtAssembly = null;
                        if (rt.parentFromPseudo != null) {
                            try {
                                Quaterniond qRel = new Quaterniond();
                                rt.parentFromPseudo.getNormalizedRotation(qRel);
                                rt.parentFromPseudoRelRotAtAssembly = qRel.normalize();
                            } catch (Throwable ignored) {
                                rt.parentFromPseudoRelRotAtAssembly = null;
                            }
                        }

                        // A null correction is passed explicitly, so a value left from an earlier
                        // assembly is cleared.
                        if (res.parentLocalCenterCorrection != null) {
                            att.setAnchorLocalCorrection(new Vector3d(res.parentLocalCenterCorrection));
                        } else {
                            att.setAnchorLocalCorrection(null);
                        }

                        // World overrides are set only when at least one snapshot exists.
                        // Otherwise whatever the attachment already holds is left alone.
                        if (rt.rememberedAnchorWorldSnap != null || rt.rememberedAnchorCorrectionWorld != null) {
                            att.setInitWorldOverrides(
                                    rt.rememberedAnchorWorldSnap == null ? null : new Vector3d(rt.rememberedAnchorWorldSnap),
                                    rt.rememberedAnchorCorrectionWorld == null ? null : new Vector3d(rt.rememberedAnchorCorrectionWorld)
                            );
                        }

                        // Applies the starting forced pose from the parent's rotation and anchor
                        // snapshots. forcedPoseTicks is set to 10 each time this is applied, here
                        // and on rebind.
                        SlewingDriveForcedPose.applyInitialForcedPoseOnParentAssembly(
                                level, basePos, facing, pseudo, parent,
                                res.parentRotationWorldSnap,
                                rt.rememberedAnchorWorldSnap,
                                rt.rememberedAnchorCorrectionWorld
                        );
                        rt.forcedPoseTicks = 10;
                    } else {
                        rt.parentFromPseudo = null;
                        rt.parentFromPseudoRotationY = Rotation.NONE;
                        rt.parentFromPseudoRelRotAtAssembly = null;
                    }

                    try {
                        // World anchor reference: staging center, then parent snapshot, then ship anchor, then the block in front of the drive
                        final boolean usedStaging = (res.stagingAnchorWorldCenter != null);
                        Vector3d anchorWorldRef;
                        if (usedStaging) {
                            anchorWorldRef = new Vector3d(res.stagingAnchorWorldCenter);
                        } else if (rt.assembledOnParent && rt.rememberedAnchorWorldSnap != null) {
                            anchorWorldRef = new Vector3d(rt.rememberedAnchorWorldSnap);
                        } else {
                            Vector3d anchorFromShip = null;
                            // The ship-anchor fallback is used only for world-parented assemblies.
                            // The anchor block centre (+0.5 on each axis) is mapped from ship
                            // space to world space with the pseudo's current transform.
                            if (!rt.assembledOnParent && rt.shipAnchorLocal != null) {
                                try {
                                    ShipTransform trP0 = pseudo.getTransform();
                                    Vector3d shipAnchorLocalCenter = new Vector3d(
                                            rt.shipAnchorLocal.m_123341_() + 0.5,
                                            rt.shipAnchorLocal.m_123342_() + 0.5,
                                            rt.shipAnchorLocal.m_123343_() + 0.5
                                    );
                                    anchorFromShip = new Matrix4d(trP0.getShipToWorld())
                                            .transformPosition(new Vector3d(shipAnchorLocalCenter), new Vector3d());
                                } catch (Throwable ignored) {
                                    anchorFromShip = null;
                                }
                            }
                            if (anchorFromShip != null) {
                                anchorWorldRef = anchorFromShip;
                            } else {
                                // Last resort: the centre of the block adjacent to the drive on
                                // its facing side. For example, a drive at (0,64,0) facing north
                                // gives (0.5,64.5,-0.5).
                                BlockPos nei = basePos.m_121945_(facing);
                                anchorWorldRef = new Vector3d(nei.m_123341_() + 0.5, nei.m_123342_() + 0.5, nei.m_123343_() + 0.5);
                            }
                        }
                        ShipTransform trP = pseudo.getTransform();

                        // Maps the chosen world reference back into the pseudo's ship-local
                        // coordinates using its current transform.
                        Vector3d anchorLocalOnPseudo = trP.getWorldToShip()
                                .transformPosition(new Vector3d(anchorWorldRef), new Vector3d());

                        // The fixed origin is the AABB centre in ship space; for example, min
                        // (0,0,0) and max (4,2,4) give (2,1,2). It falls back to the ship's
                        // positionInShip when the AABB is null or throws.
                        Vector3d originLocalFixedInit;
                        try {
                            AABBic aabb = pseudo.getShipAABB();
                            if (aabb != null) {
                                originLocalFixedInit = new Vector3d(
                                        (aabb.minX() + aabb.maxX()) * 0.5,
                                        (aabb.minY() + aabb.maxY()) * 0.5,
                                        (aabb.minZ() + aabb.maxZ()) * 0.5
                                );
                            } else {
                                originLocalFixedInit = new Vector3d(trP.getPositionInShip());
                            }
                        } catch (Throwable ignored) {
                            originLocalFixedInit = new Vector3d(trP.getPositionInShip());
                        }

                        // Offset of the anchor from the fixed origin. For example, an anchor at
                        // (2.5,1.5,5.5) minus the origin (2,1,2) gives (0.5,0.5,3.5).
                        Vector3d anchorOffsetLocalInit = new Vector3d(anchorLocalOnPseudo).sub(originLocalFixedInit);

                        SlewingDriveAttachment
                                .getOrCreate(pseudo, level, basePos, facing)
                                .setInitAnchorOffsetLocal(anchorOffsetLocalInit, originLocalFixedInit);
                        // Copies are kept in the runtime alongside the values stored on the
                        // attachment.
                        rt.savedInitAnchorOffsetLocal = new Vector3d(anchorOffsetLocalInit);
                        rt.savedInitOriginLocalFixed = new Vector3d(originLocalFixedInit);
                    } catch (Throwable t) {
                        // A failure here is only logged. The assembly still counts as successful
                        // and markChanged still runs.
                        logger.info("SlewingDrive: failed to set init local offset: {}", t.toString());
                    }

                    rt.autoRetryAttempts = 0;
                    markChanged.run();
                } finally {
                    // Runs on every exit path of the server task, including the early returns, so
                    // no path leaves an assembly permanently marked as in flight.
                    rt.assembling = false;
                }
            });
        });
    }

    /**
     * Re-attaches to the remembered pseudo-ship when no attachment is bound; attempted at most once per second.
     */
    public void tryRebindFromMemory(ServerLevel level, BlockPos basePos, Direction face) {
        // The timestamp is updated before any other check, so attempts that do nothing also wait a
        // full second. For example, with the last attempt at 5000 and now at 5800, the call
        // returns at once.
        long now = System.currentTimeMillis();
        if (now - rt.lastRebindAttemptMs < 1000L) return;
        rt.lastRebindAttemptMs = now;
        ServerShip current = getPseudoForDisassembly(level);
        // The drive counts as bound when the resolved ship's transform provider is a
        // SlewingDriveAttachment. Nothing is changed in that case.
        if (current != null && current.getTransformProvider() instanceof SlewingDriveAttachment) return;
        if (rt.rememberedPseudoId == 0L) return;
        ServerShip pseudo = findServerShipById(level, rt.rememberedPseudoId);
        if (pseudo == null) return;

        rt.attachedShip = pseudo;

       // The saved pose is recaptured only if either part is missing, so a pose kept from assembly
       // survives the rebind.
       if(rt.savedRotationWorld == null || rt.savedCenterWorld == null){
        try {
            ShipTransform tr = pseudo.getTransform();
            org.joml.Vector3dc pw = tr.getPositionInWorld();
            rt.savedCenterWorld = new Vector3d(pw.x(), pw.y(), pw.z());
            rt.savedRotationWorld = new Quaterniond(tr.getShipToWorldRotation()).normalize();
        } catch (Throwable t) {
            logger.info("SlewingDriveAssembly: recapture saved pose on rebind failed pseudoId={} at {} err={}",
                    pseudo.getId(), basePos, t.toString());
        }
       }

       
        SlewingDriveAttachment att = SlewingDriveAttachment.getOrCreate(pseudo, level, basePos, face);
        // Clears the world snapshots from assembly so the attachment does not reuse them. The
        // disassembly preference is set to true here, while assembleNow sets it to false.
        att.setInitWorldOverrides(null, null); 
        rt.preferCurrentMappingDuringDisassembly = true;

        // The forced pose is reapplied, with no snapshots, only when the drive was assembled on a
        // parent that still resolves.
        ServerShip parent = (rt.assembledOnParent && rt.parentShipIdAtAssembly != 0L)
                ? findServerShipById(level, rt.parentShipIdAtAssembly) : null;
        if (parent != null) {
            SlewingDriveForcedPose.applyInitialForcedPoseOnParentAssembly(
                    level, basePos, face, pseudo, parent, null, null
            );
            rt.forcedPoseTicks = 10;
        }

        rt.autoRetryAttempts = 0;
    }

    /**
     * Scans every ship in the ship world for a matching id. It returns null when the level does
     * not provide a ship world, when that world is null, when no ship matches, or when the scan
     * throws.
     */
    public static ServerShip findServerShipById(ServerLevel level, long id) {
        if (level instanceof IShipObjectWorldServerProvider provider) {
            VsiServerShipWorld shipWorld = provider.getShipObjectWorld();
            if (shipWorld == null) return null;
            try {
                for (ServerShip ss : shipWorld.getAllShips()) {
                    if (ss != null && ss.getId() == id) return ss;
                }
            } catch (Throwable ignored) {}
            return null;
        }
        return null;
    }

    /**
     * Resolution order: the held ServerShip, then a lookup by the held ship's id, then a lookup by
     * the remembered id. It returns null only when all three fail.
     */
    public ServerShip getPseudoForDisassembly(ServerLevel level) {
        if (rt.attachedShip instanceof ServerShip) return (ServerShip) rt.attachedShip;
        Ship s = rt.attachedShip;
        if (s != null) {
            ServerShip ss = findServerShipById(level, s.getId());
            if (ss != null) return ss;
        }
        if (rt.rememberedPseudoId != 0L) return findServerShipById(level, rt.rememberedPseudoId);
        return null;
    }

    /**
     * Picks a point determined by the packed basePos XOR the parent id, so the same drive and
     * parent always get the same point. x and z land 10000 to 11999 blocks past the parent's world
     * position, floored; for example, x = 50.7 with a draw of 123 gives 10173. y is between -200
     * and -100.
     */
    public static Vector3d pickRemoteCenterUnderMap(ServerShip parent, BlockPos basePos) {
        ShipTransform tr = parent.getTransform();
        Vector3d pw = new Vector3d(tr.getPositionInWorld());
        long seed = basePos.m_121878_() ^ parent.getId();
        java.util.Random rnd = new java.util.Random(seed);
        double rx = Math.floor(pw.x + 10000.0 + rnd.nextInt(2000));
        double rz = Math.floor(pw.z + 10000.0 + rnd.nextInt(2000));
        double ry = -200 + rnd.nextInt(101);
        return new Vector3d(rx, ry, rz);
    }
}
