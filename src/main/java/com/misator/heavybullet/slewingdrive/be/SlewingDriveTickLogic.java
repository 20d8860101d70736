/*
 * Runs one slewing drive's server-side logic each tick. It switches between OFF and ACTIVE,
 * assembles or rebinds the rotating pseudo ship, and turns redstone and GUI inputs into an angular
 * speed in degrees per second. All state lives in the shared SlewingDriveRuntime, which the
 * assembly, barrier, disassembly and energy logic also read and write, so the order of calls
 * inside serverTick matters. The speed goes to the torque attachment when the pseudo counts as
 * attached, and otherwise to the kinematic attachment. Idle time with no signal starts
 * disassembly, which the registry may turn into a cascade over the drive's branch.
 */
package com.misator.heavybullet.slewingdrive.be;

import com.misator.heavybullet.config.ModConfigHandler;
import com.misator.heavybullet.slewingdrive.SlewingDriveAttachGate;
import com.misator.heavybullet.slewingdrive.SlewingDriveAttachment;
import com.misator.heavybullet.slewingdrive.SlewingDriveBlock;
import com.misator.heavybullet.slewingdrive.SlewingDrivePoseUtil;
import com.misator.heavybullet.slewingdrive.SlewingDriveRegistry;
import com.misator.heavybullet.slewingdrive.SlewingDriveTorqueAttachment;
import com.misator.heavybullet.slewingdrive.util.SlewingRedstoneUtil;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.spaceeye.vmod.vEntityManaging.VEntityManager;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.slf4j.Logger;
import org.valkyrienskies.core.api.ships.LoadedServerShip;
import org.valkyrienskies.core.api.ships.ServerShip;
import org.valkyrienskies.core.api.world.ServerShipWorld;
import org.valkyrienskies.mod.common.ValkyrienSkiesMod;

public final class SlewingDriveTickLogic {
    /**
     * Parent id reported for a pseudo assembled in the world rather than on a ship. It is kept
     * apart from 0, which the methods here treat as "no id".
     */
    private static final long WORLD_PARENT_ID = -1L;

    private final SlewingDriveRuntime rt;
    private final Logger logger;

    private final SlewingDriveAssemblyLogic assemblyLogic;
    private final SlewingDriveBarrierLogic barrierLogic;
    private final SlewingDriveDisassemblyLogic disassemblyLogic;

    /**
     * Makes sure the torque-mode log line is written only once. resetAllRuntime clears it, so the
     * next run logs again.
     */
    private boolean loggedTorqueMode = false;

    public SlewingDriveTickLogic(SlewingDriveRuntime rt,
                                 Logger logger,
                                 SlewingDriveAssemblyLogic assemblyLogic,
                                 SlewingDriveBarrierLogic barrierLogic,
                                 SlewingDriveDisassemblyLogic disassemblyLogic) {
        this.rt = rt;
        this.logger = logger;
        this.assemblyLogic = assemblyLogic;
        this.barrierLogic = barrierLogic;
        this.disassemblyLogic = disassemblyLogic;
    }

    /**
     * Runs only for a ServerLevel. markChanged is called whenever runtime state may have changed.
     * Order per tick: shared housekeeping, the OFF-to-ACTIVE decision, rebind and retry, stab and
     * tracking inputs, spin input, idle disassembly, dispatch of the speed, then disassembly
     * progress.
     */
    public void serverTick(Level level, BlockPos pos, BlockState state, Runnable markChanged) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        // Incremented before the ACTIVE check, so it counts every call on a ServerLevel, including
        // calls that stop at that check.
        rt.serverTickCounter++;

        final Direction face = state.m_61143_(SlewingDriveBlock.FACING);

        if (!state.m_61143_(SlewingDriveBlock.ACTIVE)) {
            return;
        }

        // Failures are logged and swallowed so that a registry error does not stop the rest of the
        // tick.
        try {
            SlewingDriveRegistry.get().updateDriveRefForPseudo(serverLevel, rt.rememberedPseudoId, pos, face);
        } catch (Throwable t) {
            logger.info("SlewingDriveBE: drive identity update failed at {} err={}", pos, t.toString());
        }

        SlewingDriveAttachGate.tick(serverLevel);

        // Energy use runs before any assembly decision and is handed the assembly and disassembly
        // logic, so it may change their state before this tick reads it.
        SlewingDriveEnergyLogic.consumeEnergyActiveTick(serverLevel, pos, face, rt, assemblyLogic, disassemblyLogic);

        assemblyLogic.postAssemblyStaticRelease(serverLevel, pos, face, markChanged);

        barrierLogic.tickTimedBarrierCleanup(serverLevel, markChanged);

        long nowMs = System.currentTimeMillis();
        // While this window is open, redstone stab, GUI stab, redstone spin and the timed GUI spin
        // are all treated as absent further down.
        boolean ignoreInputs = nowMs < rt.ignoreInputsUntilMs;

        // This branch either shuts the block down completely or promotes it to ACTIVE. Both paths
        // return, so input handling waits for the next tick.
        if (rt.state == SlewingDriveRuntime.State.OFF) {
            boolean hasSpin = hasSpinSignalForActivation(serverLevel, pos, face);

            ServerShip pseudoNow = assemblyLogic.getPseudoForDisassembly(serverLevel);
            boolean hasRealPseudo = (pseudoNow != null);
            boolean hasMemory = (rt.rememberedPseudoId != 0L);

            // Shuts down only when nothing is left to keep: no spin signal, no live pseudo, no
            // remembered pseudo id and no assembly under way. Any one of these keeps the drive
            // running.
            if (!hasSpin && !hasRealPseudo && !hasMemory && !rt.assembling) {
                try {
                    if (state.m_61138_(SlewingDriveBlock.ACTIVE) && state.m_61143_(SlewingDriveBlock.ACTIVE)) {
                        serverLevel.m_7731_(pos, state.m_61124_(SlewingDriveBlock.ACTIVE, Boolean.FALSE), 2);
                    }
                } catch (Throwable ignored2) {}

                try {
                    long shipId = SlewingDriveRegistry.resolveShipIdAt(serverLevel, pos);
                    if (shipId != 0L) SlewingDriveRegistry.get().onDriveDeactivated(serverLevel, shipId, pos);
                } catch (Throwable ignored2) {}

                // false also drops the remembered pseudo and its anchors, because there is nothing
                // to rebind to.
                resetAllRuntime(false);
                markChanged.run();
                return;
            }

            // Activation counts as signal activity, so the idle timer starts now and not from an
            // old timestamp.
            rt.state = SlewingDriveRuntime.State.ACTIVE;
            markSignalActivity();
            rt.trackParentRotation = false;
            rt.manualStabOverride = null;

            rt.stabEnabled = false;

            long parentShipId = SlewingDriveRegistry.resolveShipIdAt(serverLevel, pos);
            if (parentShipId != 0L) {
                SlewingDriveRegistry.get().onDriveActivated(serverLevel, parentShipId, pos);
            }

            // A spin signal assembles a new pseudo. Without one, the drive only tries to reattach
            // to the pseudo it remembers.
            if (hasSpin) {
                rt.autoRetryAttempts = 0;
                assemblyLogic.assembleNow(serverLevel, pos, face, barrierLogic, markChanged);
            } else {
                assemblyLogic.tryRebindFromMemory(serverLevel, pos, face);
            }
            return;
        }

        // Recovery path for an ACTIVE drive that has lost its pseudo while neither assembling nor
        // disassembling.
        if (assemblyLogic.getPseudoForDisassembly(serverLevel) == null && !rt.assembling && !rt.disassemblyRequested) {
            assemblyLogic.tryRebindFromMemory(serverLevel, pos, face);

            // If a pseudo is remembered but still cannot be found after rebinding, the drive
            // disassembles instead of assembling a new one.
            if (assemblyLogic.getPseudoForDisassembly(serverLevel) == null && rt.rememberedPseudoId != 0L) {
                disassemblyLogic.beginDisassembly(serverLevel, pos, face);
                rt.autoRetryAttempts = 0;
            } else if (assemblyLogic.getPseudoForDisassembly(serverLevel) == null) {
                long now = System.currentTimeMillis();
                // Retries at most once per second. Attempts 1 to 5 call assembleNow, and the sixth
                // attempt switches the drive OFF instead. For example, if every try fails,
                // assembly runs about five times over five seconds before deactivation.
                if (now - rt.lastAutoRetryMs >= 1000L) {
                    rt.lastAutoRetryMs = now;
                    rt.autoRetryAttempts++;
                    if (rt.autoRetryAttempts <= 5) {
                        assemblyLogic.assembleNow(serverLevel, pos, face, barrierLogic, markChanged);
                    } else {
                        deactivateToOff(serverLevel, pos, markChanged);
                        return;
                    }
                }
            } else {
                // Any tick where a pseudo is present, or where assembly or disassembly is busy,
                // restores the full retry budget.
                rt.autoRetryAttempts = 0;
            }
        } else {
            rt.autoRetryAttempts = 0;
        }

        // The forced pose lasts a fixed number of ticks. On the tick the count reaches zero, the
        // pose is released on the pseudo's attachment if the pseudo still exists.
        if (rt.forcedPoseTicks > 0) {
            rt.forcedPoseTicks--;
            if (rt.forcedPoseTicks == 0) {
                ServerShip ss = assemblyLogic.getPseudoForDisassembly(serverLevel);
                if (ss != null) {
                    SlewingDriveAttachment att = SlewingDriveAttachment.getOrCreate(ss, serverLevel, pos, face);
                    att.setForcedPose(false, null);
                }
            }
        }

        // A redstone check that throws is treated as unpowered.
        boolean redstoneStab;
        try {
            redstoneStab = SlewingRedstoneUtil.isStabPowered(serverLevel, pos, face);
        } catch (Throwable t) {
            redstoneStab = false;
        }

        if (ignoreInputs) {
            redstoneStab = false;
        }

        // Redstone stab takes over from the GUI stab toggle
        if (redstoneStab && rt.guiStabEnabled) {
            // Clearing the GUI flag means stab does not stay on from an old GUI toggle once the
            // redstone signal drops.
            rt.guiStabEnabled = false;
        }

        // Stab is on when redstone asks for it, or when the GUI asks for it outside the ignore
        // window.
        boolean stabEffective = redstoneStab || (!ignoreInputs && rt.guiStabEnabled);
        // Acts only when the value changes, so the target is captured once per enable and not
        // every tick.
        if (stabEffective != rt.stabEnabled) {
            rt.stabEnabled = stabEffective;
            if (stabEffective) {
                ServerShip pseudo = assemblyLogic.getPseudoForDisassembly(serverLevel);
                if (pseudo != null) {
                    try {
                        // The pseudo's current world rotation becomes the hold target, so turning
                        // stab on holds the present orientation. If the pseudo is null here,
                        // buildCmdWithStabilization captures a target later, once a pseudo exists
                        // and the target is null.
                        rt.stabTargetRotationWorld = new Quaterniond(pseudo.getTransform().getShipToWorldRotation()).normalize();
                        logger.info("SlewingDrive: stab enabled at {} (redstoneStab={} guiStabEnabled={})",
                                pos, redstoneStab, rt.guiStabEnabled);
                    } catch (Throwable t) {
                        logger.info("SlewingDrive: stab enable target recapture failed at {} err={}", pos, t.toString());
                    }
                } else {
                    logger.info("SlewingDrive: stab enabled at {} but pseudo is null (redstoneStab={} guiStabEnabled={})",
                            pos, redstoneStab, rt.guiStabEnabled);
                }
            } else {
                logger.info("SlewingDrive: stab disabled at {} (redstoneStab={} guiStabEnabled={})",
                        pos, redstoneStab, rt.guiStabEnabled);
            }
        }

        // redstone stab always wins
        if (redstoneStab && rt.manualStabOverride != null) {
            rt.manualStabOverride = null;
        }

        // Tracking the parent's rotation follows only the manual override. Without an override the
        // desired value is false.
        boolean desiredTrack = (rt.manualStabOverride != null) ? rt.manualStabOverride : false;

        // A change must last 3 ticks in a row before it takes effect. Any tick where the desired
        // and current values agree resets the count.
        if (desiredTrack != rt.trackParentRotation) {
            rt.trackToggleDebounceTicks++;
            if (rt.trackToggleDebounceTicks >= 3) {
                rt.trackParentRotation = desiredTrack;
                rt.trackToggleDebounceTicks = 0;
            }
        } else {
            rt.trackToggleDebounceTicks = 0;
        }

        rt.prevOppPowered = redstoneStab;

        // Redstone spin comes first. The timed GUI direction is used only when redstone gives no
        // spin. For example, dir -1 with a configured maximum of 45 gives -45 deg/s.
        double spinSignal = ignoreInputs ? 0.0 : readSpinCommandScaled(serverLevel, pos, face);
        if (Math.abs(spinSignal) <= 1.0e-9) {
            int dir = ignoreInputs ? 0 : consumeManualSpinDir();
            if (dir != 0) {
                double maxSpeed = 45.0;
                try {
                    maxSpeed = ModConfigHandler.COMMON.slewingDriveMaxSpinDegPerSec.get();
                } catch (Throwable ignored2) {}
                spinSignal = dir * maxSpeed;
                markSignalActivity();
            }
        }

        boolean spinPowered = Math.abs(spinSignal) > 1.0e-9;
        // True only on the first powered tick after an unpowered one, so holding a signal does not
        // trigger assembly again.
        boolean spinRising = spinPowered && !rt.prevSpinPowered;
        rt.prevSpinPowered = spinPowered;

        if (spinPowered) {
            markSignalActivity();
        }

        if (spinRising && (assemblyLogic.getPseudoForDisassembly(serverLevel) == null) && !rt.assembling && !rt.disassemblyRequested) {
            assemblyLogic.assembleNow(serverLevel, pos, face, barrierLogic, markChanged);
        }

        handleIdleAutoDisassemblyWithCascade(serverLevel, pos, face, spinSignal);

        double cmdDegPerSec;
        // During disassembly, inputs are ignored and the pseudo is steered back toward the
        // rotation saved for disassembly. Without a pseudo or a saved rotation the speed is zero.
        if (rt.disassemblyRequested) {
            ServerShip srv = assemblyLogic.getPseudoForDisassembly(serverLevel);
            if (srv != null && rt.savedRotationWorld != null) {
                double maxSpeed = 45.0;
                try {
                    maxSpeed = ModConfigHandler.COMMON.slewingDriveMaxSpinDegPerSec.get();
                } catch (Throwable ignored2) {}
                cmdDegPerSec = SlewingDrivePoseUtil.computeAutoAlignSpin(serverLevel, srv, rt.savedRotationWorld, face, pos, maxSpeed);
            } else {
                cmdDegPerSec = 0.0;
            }
        } else {
            cmdDegPerSec = buildCmdWithStabilization(serverLevel, pos, face, spinSignal);
        }

        // Runs after the speed is built, so without a manual override tracking is off when the
        // attachment receives the flag.
        if (rt.manualStabOverride == null) {
            rt.trackParentRotation = false;
        }

        // Disassembly always uses the kinematic path. Otherwise the torque path is tried first,
        // and the kinematic path runs only when it returns false.
        if (rt.disassemblyRequested) {
            applyAngularCommandKinematic(serverLevel, cmdDegPerSec, face, pos);
        } else {
            if (!applyAngularCommandPhysicsIfAttached(serverLevel, cmdDegPerSec, face, pos)) {
                applyAngularCommandKinematic(serverLevel, cmdDegPerSec, face, pos);
            }
        }

        // Disassembly progress runs after this tick's alignment speed has been applied.
        if (rt.disassemblyRequested) {
            disassemblyLogic.processDisassembly(serverLevel, pos, face, markChanged);
        }

        markChanged.run();
    }

    /**
     * Switches the drive OFF once assembly retries run out. The registry and block updates are
     * best effort, and the runtime reset happens either way. Pseudo memory is kept when a pseudo
     * id is remembered, so a later activation can rebind to it.
     */
    private void deactivateToOff(ServerLevel level, BlockPos pos, Runnable markChanged) {
        try {
            long parentShipId = SlewingDriveRegistry.resolveShipIdAt(level, pos);
            if (parentShipId != 0L) SlewingDriveRegistry.get().onDriveDeactivated(level, parentShipId, pos);

            BlockState cur = level.m_8055_(pos);
            if (cur.m_61138_(SlewingDriveBlock.ACTIVE) && cur.m_61143_(SlewingDriveBlock.ACTIVE)) {
                level.m_7731_(pos, cur.m_61124_(SlewingDriveBlock.ACTIVE, Boolean.FALSE), 2);
            }
        } catch (Throwable ignored2) {}

        rt.state = SlewingDriveRuntime.State.OFF;

        rt.assembling = false;
        rt.attachedShip = null;

        rt.disassemblyRequested = false;

        boolean keepMemory = (rt.rememberedPseudoId != 0L);
        resetAllRuntime(keepMemory);

        markChanged.run();
    }

    /**
     * Returns the per-run runtime fields to idle values. With keepAssembleMemory true, the
     * remembered pseudo id, anchors and corner data survive for tryRebindFromMemory. With false,
     * they are cleared as well.
     */
    private void resetAllRuntime(boolean keepAssembleMemory) {
        rt.attachedShip = null;

        rt.disassemblyRequested = false;
        rt.disassemblyDeadlineMs = 0L;

        rt.prevOppPowered = false;
        rt.prevSpinPowered = false;
        // Set to now rather than 0, so the idle timer does not fire right after a reset.
        rt.lastSignalMs = System.currentTimeMillis();

        rt.assembledOnParent = false;
        rt.parentShipIdAtAssembly = 0L;

        rt.trackParentRotation = false;

        rt.parentFromPseudo = null;
        rt.parentFromPseudoRotationY = Rotation.NONE;

        rt.makeStaticDuringInit = false;
        rt.assemblyTimeMs = 0L;

        rt.assembling = false;

        rt.clearForcedPoseOnRelease = false;
        rt.forcedPoseTicks = 0;

        if (!keepAssembleMemory) {
            rt.rememberedPseudoId = 0L;
            rt.rememberedAnchorWorldSnap = null;
            rt.rememberedAnchorCorrectionWorld = null;
            rt.preferCurrentMappingDuringDisassembly = false;

            rt.liveParentIdForDisassembly = 0L;
            rt.originalWorldAnchor = null;
            rt.originalLocalAnchor = null;
            rt.shipAnchorLocal = null;
            rt.templateAnchorLocal = null;
            rt.cornerAssemble = null;
        }

        rt.lastRebindAttemptMs = 0L;
        rt.lastAutoRetryMs = 0L;
        rt.autoRetryAttempts = 0;

        rt.trackToggleDebounceTicks = 0;

        rt.savedCenterWorld = null;
        rt.savedRotationWorld = null;
        rt.manualStabOverride = null;

        rt.manualSpinDir = 0;
        rt.manualSpinUntilMs = 0L;

        // Drops any queued timed barrier clears, so barrier cleanup has nothing left from the
        // previous run.
        rt.pendingTimedBarrierClear.clear();
        rt.timedBarrierClearTicksLeft = 0;

        rt.stabEnabled = false;
        rt.stabTargetRotationWorld = null;

        rt.ignoreInputsUntilMs = 0L;
        rt.disassemblyNeedsResnap = false;

        loggedTorqueMode = false;
    }

    /**
     * Returns the manual spin unchanged when there is no pseudo or stab is off. With stab on,
     * input turns the held target instead of spinning the pseudo directly, and the result is the
     * auto-align speed toward that target with the configured maximum as the limit. Returns 0 if
     * the target cannot be captured.
     */
    private double buildCmdWithStabilization(ServerLevel level, BlockPos drivePos, Direction face, double manualSpinDegPerSec) {
        ServerShip pseudo = assemblyLogic.getPseudoForDisassembly(level);
        if (pseudo == null) return manualSpinDegPerSec;

        if (!rt.stabEnabled) return manualSpinDegPerSec;

        if (rt.stabTargetRotationWorld == null) {
            try {
                rt.stabTargetRotationWorld = new Quaterniond(pseudo.getTransform().getShipToWorldRotation()).normalize();
            } catch (Throwable t) {
                logger.info("SlewingDrive: stab target init failed at {} err={}", drivePos, t.toString());
                return 0.0;
            }
        }

        double maxSpeed = 45.0;
        try {
            maxSpeed = ModConfigHandler.COMMON.slewingDriveMaxSpinDegPerSec.get();
        } catch (Throwable ignored2) {}
        // A negative configured maximum becomes 0.
        maxSpeed = Math.max(0.0, maxSpeed);

        if (Math.abs(manualSpinDegPerSec) > 1.0e-9) {
            // For example, an input of 60 with a maximum of 45 is trimmed to 45 before it turns
            // the target.
            double trimmed = Math.max(-maxSpeed, Math.min(maxSpeed, manualSpinDegPerSec));
            rotateStabTargetByInput(level, drivePos, face, trimmed);
            return SlewingDrivePoseUtil.computeAutoAlignSpin(level, pseudo, rt.stabTargetRotationWorld, face, drivePos, maxSpeed);
        }

        return SlewingDrivePoseUtil.computeAutoAlignSpin(level, pseudo, rt.stabTargetRotationWorld, face, drivePos, maxSpeed);
    }

    /**
     * Turns the stab target about the drive face's world axis by the angle the input speed covers
     * in one tick. Multiplying on the left applies the turn in world space.
     */
    private void rotateStabTargetByInput(ServerLevel level, BlockPos drivePos, Direction face, double manualDegPerSec) {
        if (rt.stabTargetRotationWorld == null) return;

        try {
            // One server tick at 20 ticks per second. For example, 45 deg/s gives 2.25 degrees,
            // about 0.0393 rad, per tick.
            double dt = 0.05;

            double deltaRad = Math.toRadians(manualDegPerSec) * dt;

            Vector3d axisWorld = SlewingDrivePoseUtil.faceAxisWorld(level, drivePos, face);

            Quaterniond dq = new Quaterniond().fromAxisAngleRad(axisWorld.x, axisWorld.y, axisWorld.z, deltaRad).normalize();
            rt.stabTargetRotationWorld = new Quaterniond(dq).mul(rt.stabTargetRotationWorld).normalize();
        } catch (Throwable t) {
            logger.info("SlewingDrive: stab target rotate failed at {} err={}", drivePos, t.toString());
        }
    }

    /**
     * Returns true when torque mode takes the speed, so the caller skips the kinematic path.
     * Returns false when there is no pseudo, no parent id, no attachment, or an exception.
     */
    private boolean applyAngularCommandPhysicsIfAttached(ServerLevel level, double degPerSec, Direction face, BlockPos basePos) {
        try {
            ServerShip pseudo = assemblyLogic.getPseudoForDisassembly(level);
            if (pseudo == null) return false;

            long parentIdForCheck = resolveAttachedParentIdForPseudo(pseudo.getId());
            if (parentIdForCheck == 0L) return false;

            boolean attached = SlewingDriveAttachGate.isAttached(parentIdForCheck, pseudo.getId());

            // Without an attach-gate link, any VEntity on the pseudo still counts as attached.
            if (!attached) {
                int anyCount = countAnyVEntityIdsOfShip(pseudo.getId());
                if (anyCount <= 0) return false;
            }

            LoadedServerShip loadedPseudo = findLoadedServerShipById(pseudo.getId());
            // Still returns true: the pseudo counts as attached, so the kinematic path is skipped
            // this tick even though no speed is sent.
            if (loadedPseudo == null) {
                if (!loggedTorqueMode) {
                    loggedTorqueMode = true;
                    logger.info("SlewingDrive: torque mode active but LoadedServerShip not found pseudoId={} parentIdForCheck={} at {}",
                            pseudo.getId(), parentIdForCheck, basePos);
                }
                return true;
            }

            SlewingDriveTorqueAttachment att = SlewingDriveTorqueAttachment.getOrCreate(loadedPseudo);
            att.setSpinCommand(SlewingDrivePoseUtil.faceAxisWorld(level, basePos, face), degPerSec);

            if (!loggedTorqueMode) {
                loggedTorqueMode = true;
                logger.info("SlewingDrive: using torque mode pseudoId={} parentIdForCheck={} at {}", pseudo.getId(), parentIdForCheck, basePos);
            }
            return true;

        } catch (Throwable t) {
            logger.info("SlewingDrive: applyAngularCommandPhysicsIfAttached ex: {}", t.toString());
            return false;
        }
    }

    /**
     * Scans an array copy of the loaded ships one by one. Returns null for id 0, for a missing
     * ship world, or on any error.
     */
    private static LoadedServerShip findLoadedServerShipById(long shipId) {
        if (shipId == 0L) return null;
        try {
            ServerShipWorld serverShipWorld = ValkyrienSkiesMod.getApi().getServerShipWorld();
            if (serverShipWorld == null) return null;

            LoadedServerShip[] ships;
            try {
                ships = serverShipWorld.getLoadedShips().toArray(new LoadedServerShip[0]);
            } catch (Throwable ignored) {
                return null;
            }

            for (LoadedServerShip ls : ships) {
                if (ls != null && ls.getId() == shipId) return ls;
            }
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Sends the speed to the kinematic attachment along with the current tracking flag. During
     * disassembly, assembly or a forced pose it always applies. Otherwise it applies only when the
     * pseudo has no attach-gate link and no VEntity, or when the parent id resolves to 0.
     */
    private void applyAngularCommandKinematic(ServerLevel level, double degPerSec, Direction face, BlockPos basePos) {
        try {
            ServerShip srv = assemblyLogic.getPseudoForDisassembly(level);
            if (srv == null) return;

            boolean manualKinematicWindow = (rt.assembling || rt.forcedPoseTicks > 0);

            if (!rt.disassemblyRequested && !manualKinematicWindow) {
                long parentIdForCheck = resolveAttachedParentIdForPseudo(srv.getId());
                if (parentIdForCheck != 0L) {
                    boolean attachGate = SlewingDriveAttachGate.isAttached(parentIdForCheck, srv.getId());
                    int anyCount = countAnyVEntityIdsOfShip(srv.getId());
                    boolean allowAutoKinematic = (!attachGate) && (anyCount == 0);
                    if (!allowAutoKinematic) return;
                }
            }

            SlewingDriveAttachment att = SlewingDriveAttachment.getOrCreate(srv, level, basePos, face);
            att.updateCommand(level, basePos, face, degPerSec);

            att.setTrackParentRotation(rt.trackParentRotation);
        } catch (Throwable t) {
            logger.info("SlewingDrive: applyAngularCommandKinematic ex: {}", t.toString());
        }
    }

    /**
     * Returns 0 for pseudo id 0, and WORLD_PARENT_ID when the pseudo was not assembled on a
     * parent. Otherwise it returns the registry's parent, falling back to parentShipIdAtAssembly,
     * which may itself be 0, when the registry returns 0 or throws.
     */
    private long resolveAttachedParentIdForPseudo(long pseudoId) {
        if (pseudoId == 0L) return 0L;
        if (!rt.assembledOnParent) return WORLD_PARENT_ID;

        long parentId = 0L;
        try {
            parentId = SlewingDriveRegistry.get().getParentIdOf(pseudoId);
        } catch (Throwable ignored) {
            parentId = 0L;
        }
        if (parentId != 0L) return parentId;
        return rt.parentShipIdAtAssembly;
    }

    /**
     * Returns 0 for id 0, for a null id list, or when the manager call throws.
     */
    private int countAnyVEntityIdsOfShip(long pseudoId) {
        if (pseudoId == 0L) return 0;
        try {
            VEntityManager mgr = VEntityManager.Companion.getInstance();
            List<Integer> ids = mgr.getAllVEntitiesIdOfId(pseudoId);
            return ids == null ? 0 : ids.size();
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Any nonzero speed refreshes the idle timer. With no speed, a live pseudo and no disassembly
     * pending, disassembly starts once the idle time has passed. For example, a setting of 30
     * gives 30000 ms, and 0 or a negative value gives 1000 ms.
     */
    private void handleIdleAutoDisassemblyWithCascade(ServerLevel level, BlockPos basePos, Direction face, double spinCmd) {
        boolean anySignal = (spinCmd != 0.0);

        if (anySignal) {
            markSignalActivity();
            return;
        }

        if (assemblyLogic.getPseudoForDisassembly(level) == null || rt.disassemblyRequested) return;

        int idleSec = 30;
        try {
            idleSec = ModConfigHandler.COMMON.slewingDriveIdleAutoDisassembleSeconds.get();
        } catch (Throwable ignored) {}

        long idleMs = Math.max(1, idleSec) * 1000L;

        if (System.currentTimeMillis() - rt.lastSignalMs >= idleMs) {
            ServerShip pseudo = assemblyLogic.getPseudoForDisassembly(level);
            if (pseudo != null) {
                long localShipId = SlewingDriveRegistry.resolveShipIdAt(level, basePos);
                long rootId = SlewingDriveRegistry.get().findRootParentId(localShipId);
                // The registry may take over through a cascade starting at the root parent of the
                // ship under the drive. Only when it returns false does this drive begin its own
                // disassembly.
                boolean deferred = SlewingDriveRegistry.get().beginCascadeForBranch(level, rootId, pseudo.getId());
                if (!deferred) {
                    disassemblyLogic.beginDisassembly(level, basePos, face);
                }
            } else {
                // If the second lookup finds no pseudo, disassembly starts directly without the
                // cascade.
                disassemblyLogic.beginDisassembly(level, basePos, face);
            }
        }
    }

    private void markSignalActivity() {
        rt.lastSignalMs = System.currentTimeMillis();
    }

    /**
     * Returns the GUI spin direction until manualSpinUntilMs has passed, then clears it. Reading
     * does not clear it earlier, so the same direction repeats on every tick of the window.
     */
    private int consumeManualSpinDir() {
        if (rt.manualSpinDir == 0) return 0;
        long now = System.currentTimeMillis();
        if (now > rt.manualSpinUntilMs) {
            rt.manualSpinDir = 0;
            rt.manualSpinUntilMs = 0L;
            return 0;
        }
        return rt.manualSpinDir;
    }

    /**
     * Reads two pairs of opposite faces and keeps the pair with the larger absolute difference;
     * the control pair wins ties. The result is clamped to ±15 and scaled to maxSpeed. For
     * example, control 12 and 3 give 9, and second 0 and 15 give -15. Since |-15| > |9|, the
     * result is -1.0 × 45 = -45 deg/s with maxSpeed 45.
     */
    private double readSpinCommandScaled(ServerLevel level, BlockPos pos, Direction face) {
        double maxSpeed;
        try {
            maxSpeed = ModConfigHandler.COMMON.slewingDriveMaxSpinDegPerSec.get();
        } catch (Throwable t) {
            maxSpeed = 45.0;
        }

        final Direction.Axis axis = face.m_122434_();

        final ControlFaces controls = getControlFaces(face);
        int controlSignalA = getNeighborFaceSignal(level, pos, controls.rotA);
        int controlSignalB = getNeighborFaceSignal(level, pos, controls.rotB);
        int controlDiff = controlSignalA - controlSignalB;

        final Direction secondFaceA;
        final Direction secondFaceB;
        switch (axis) {
            case X -> {
                secondFaceA = Direction.UP;
                secondFaceB = Direction.DOWN;
            }
            case Y -> {
                secondFaceA = Direction.EAST;
                secondFaceB = Direction.WEST;
            }
            case Z -> {
                secondFaceA = Direction.UP;
                secondFaceB = Direction.DOWN;
            }
            default -> {
                secondFaceA = Direction.NORTH;
                secondFaceB = Direction.SOUTH;
            }
        }

        int secondSignalA = getNeighborFaceSignal(level, pos, secondFaceA);
        int secondSignalB = getNeighborFaceSignal(level, pos, secondFaceB);
        int secondDiff = secondSignalA - secondSignalB;

        int diff;
        if (Math.abs(controlDiff) >= Math.abs(secondDiff)) {
            diff = controlDiff;
        } else {
            diff = secondDiff;
        }

        // Any nonzero input refreshes the idle timer, even when both sides cancel out to a
        // difference of zero.
        if (controlSignalA > 0 || controlSignalB > 0 || secondSignalA > 0 || secondSignalB > 0) {
            markSignalActivity();
        }

        diff = Math.max(-15, Math.min(15, diff));
        if (diff == 0) return 0.0;

        // Returns no speed while there is no pseudo, but the faces have already been read for idle
        // activity.
        if (assemblyLogic.getPseudoForDisassembly(level) == null) {
            return 0.0;
        }

        return (diff / 15.0) * maxSpeed;
    }

    /**
     * Two opposite faces whose signal difference, A minus B, sets the spin direction and size.
     */
    private static class ControlFaces {
        final Direction rotA;
        final Direction rotB;
        ControlFaces(Direction a, Direction b) {
            this.rotA = a;
            this.rotB = b;
        }
    }

    /**
     * For a face on the X or Y axis the pair is north and south; on the Z axis it is east and
     * west.
     */
    private static ControlFaces getControlFaces(Direction face) {
        return switch (face.m_122434_()) {
            case X -> new ControlFaces(Direction.NORTH, Direction.SOUTH);
            case Y -> new ControlFaces(Direction.NORTH, Direction.SOUTH);
            case Z -> new ControlFaces(Direction.EAST, Direction.WEST);
        };
    }

    /**
     * Used only in the OFF branch, to decide whether activation should assemble.
     */
    private static boolean hasSpinSignalForActivation(ServerLevel level, BlockPos pos, Direction face) {
        return SlewingRedstoneUtil.hasSpinSignalForActivation(level, pos, face);
    }

    private static int getNeighborFaceSignal(ServerLevel level, BlockPos pos, Direction face) {
        return SlewingRedstoneUtil.getNeighborFaceSignal(level, pos, face);
    }
}
