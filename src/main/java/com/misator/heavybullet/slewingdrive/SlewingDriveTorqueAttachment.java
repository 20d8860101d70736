/*
 * Keeps one controller per ship that, on each physics tick, applies torque about a commanded world
 * axis to spin the ship or to resist its rotation. Callers set the axis and speed with
 * setSpinCommand, which must be refreshed within a short time-to-live; applyForces then picks
 * MOTOR while a live non-zero command exists, otherwise HOLD or FRICTION depending on configured
 * scales. HOLD estimates the outside torque by reading the physics ship's pending force and torque
 * queues through reflection, and it can only start when those queues can be read. Every mode's
 * torque is turned into an angular acceleration, limited in how fast it changes between ticks and
 * in size, then queued as an invariant world torque. The command fields are volatile because they
 * are written by setSpinCommand and read by applyForces, while the controller state fields are
 * only touched inside applyForces and clearCommand.
 */
package com.misator.heavybullet.slewingdrive;

import com.misator.heavybullet.config.ModConfigHandler;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantLock;

import org.joml.Matrix3dc;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.valkyrienskies.core.api.ships.LoadedServerShip;
import org.valkyrienskies.core.api.ships.PhysShip;
import org.valkyrienskies.core.impl.game.ships.PhysShipImpl;

public final class SlewingDriveTorqueAttachment {

    /**
     * One lock shared by every ship, so that getOrCreate's check-then-attach cannot create two
     * attachments for the same ship.
     */
    private static final ReentrantLock ATTACH_LOCK = new ReentrantLock();
    private static final double EPS = 1.0e-9;

    // Motor / safety
    private static final double OMEGA_NORM_EPS = 0.2;
    /**
     * Largest change of applied angular acceleration per second; at 60 ticks per second this
     * allows about 83.3 rad/s² of change per tick.
     */
    private static final double JERK_MAX_ALPHA = 5000.0;

    // Angular speed below which coulomb friction and hold burn are skipped
    private static final double FRICTION_OMEGA_DEADBAND = 0.05;

    /**
     * A spin command counts as live only for this long after its last setSpinCommand call, so the
     * caller has to resend it more often than this.
     */
    private static final long CMD_TTL_MS = 150L;
    /**
     * Commands with a magnitude at or below this are handled as no spin command, which sends
     * applyForces into HOLD or FRICTION.
     */
    private static final double CMD_EPS_DEG_PER_SEC = 1e-9;

    // Base torque unit for COMMON scalers
    private static final double TORQUE_BASE = 1000.0;

    // Friction model coefficients
    private static final double FRICTION_DAMP_KD = 1.0;               // viscous
    /**
     * The coulomb term equals this fraction of the friction torque cap, and at 1.0 it is the full
     * cap.
     */
    private static final double FRICTION_COULOMB_FRACTION = 1.0;      // coulomb of base torque

    // Axis hold / ext-torque compensation (raw torque tuning; scaled later)
    private static final double HOLD_DAMP_KD_DEFAULT = 1.5;              // damper gain
    /**
     * Zero by default, so the extra HOLD braking stays off unless the config value is raised.
     */
    private static final double HOLD_BURN_ANG_ACCEL_DEFAULT = 0.0;        // anti-rotation assist
    /**
     * HOLD exits at this multiple of its entry speed; with an entry speed of 0.12 rad/s it stays
     * on until |omega| reaches 0.216 rad/s, which stops it flipping on and off near the threshold.
     */
    private static final double HOLD_EXIT_MULT = 1.8;                      // hysteresis multiplier

    // Minimum enter omega for HOLD to avoid "phantom HOLD" when configured too low
    private static final double HOLD_ENTER_FLOOR = 0.03;                   // rad/s

    // tauExtEstimated: smooth tracking + rate limit (stability)
    private static final double HOLD_TAUEXT_TRACK_RATE = 6.0;              // 1/s
    /**
     * Caps how fast the outside torque estimate may move: at dt = 1/60 it can change by at most
     * 2500 per tick.
     */
    private static final double HOLD_TAUEXT_TRACK_RATE_LIMIT = 150000.0;   // N*m/s
    /**
     * The outside torque estimate is clamped to the hold cap times this, and never tighter than
     * ±1.
     */
    private static final double HOLD_TAUEXT_EST_CLAMP_MULT = 1.25;         // clamp = cap * this

    /**
     * Command fields are written by setSpinCommand and read by applyForces; the volatile keyword
     * makes each single write visible to the other thread.
     */
    private volatile boolean hasCmd = false;
    private volatile double cmdDegPerSec = 0.0;
    private volatile Vector3d cmdAxisWorld = null;
    private volatile long cmdUntilMs = 0L;

    /**
     * Angular acceleration applied last tick, which is the base for the jerk limit; clearCommand
     * resets it to zero.
     */
    private double prevAlphaApplied = 0.0;

    // lastAppliedTorqueAlong: torque this attachment applied last tick along axis
    private double lastAppliedTorqueAlong = 0.0;

    // HOLD state (hysteresis)
    private boolean holdActive = false;

    // External-torque estimate for HOLD compensation (smoothed + clamped)
    private double tauExtEst = 0.0;

    /**
     * Total rotation about the drive axis measured from the ship's real angular velocity, not the
     * commanded speed; only applyForces adds to it.
     */
    private volatile double driveAngleAccumRadForRender = 0.0;

    /**
     * Returns the running total in radians, which is never wrapped and may grow past 2π.
     */
    public double getDriveAngleAccumRadForRender() {
        return driveAngleAccumRadForRender;
    }

    // queued force streams (field names are taken from Valkyrien Skies core)
    private static Field F_INV_FORCES = null;
    private static Field F_INV_TORQUES = null;
    private static Field F_INV_POS_FORCES = null;
    private static Field F_INV_POS_POSITIONS = null;
    private static Field F_ROT_FORCES = null;
    private static Field F_ROT_TORQUES = null;

    static {
        try {
            Class<?> c = PhysShipImpl.class;

            // Looks up the queue fields on the physics ship class; if any one lookup fails, the
            // catch below nulls all six, so queue reading is all or nothing.
            F_INV_FORCES = c.getDeclaredField("invForces");
            F_INV_FORCES.setAccessible(true);

            F_INV_TORQUES = c.getDeclaredField("invTorques");
            F_INV_TORQUES.setAccessible(true);

            F_INV_POS_FORCES = c.getDeclaredField("invPosForces");
            F_INV_POS_FORCES.setAccessible(true);

            F_INV_POS_POSITIONS = c.getDeclaredField("invPosPositions");
            F_INV_POS_POSITIONS.setAccessible(true);

            F_ROT_FORCES = c.getDeclaredField("rotForces");
            F_ROT_FORCES.setAccessible(true);

            F_ROT_TORQUES = c.getDeclaredField("rotTorques");
            F_ROT_TORQUES.setAccessible(true);
        } catch (Throwable ignored) {
            // if reflection fails - we still work in safe fallback
            F_INV_FORCES = null;
            F_INV_TORQUES = null;
            F_INV_POS_FORCES = null;
            F_INV_POS_POSITIONS = null;
            F_ROT_FORCES = null;
            F_ROT_TORQUES = null;
        }
    }

    /**
     * Stores a normalized copy of the axis and the speed in degrees per second, and restarts the
     * time-to-live. A null or near-zero axis clears hasCmd but leaves the previous axis stored, so
     * applyForces can still brake about it.
     */
    public void setSpinCommand(Vector3dc axisWorld, double degPerSec) {
        if (axisWorld == null || axisWorld.lengthSquared() < 1e-16) {
            this.hasCmd = false;
            this.cmdDegPerSec = 0.0;
            this.cmdUntilMs = System.currentTimeMillis() + CMD_TTL_MS;
            return;
        }
        Vector3d a = new Vector3d(axisWorld);
        if (a.lengthSquared() < 1e-16) {
            this.hasCmd = false;
            this.cmdDegPerSec = 0.0;
            this.cmdUntilMs = System.currentTimeMillis() + CMD_TTL_MS;
            return;
        }
        a.normalize();
        // NaN or infinite speed becomes 0, which then falls below CMD_EPS_DEG_PER_SEC and is
        // handled as no spin command.
        if (!Double.isFinite(degPerSec)) degPerSec = 0.0;
        this.cmdAxisWorld = a;
        this.cmdDegPerSec = degPerSec;
        this.hasCmd = true;
        this.cmdUntilMs = System.currentTimeMillis() + CMD_TTL_MS;
    }

    /**
     * Drops the axis and also resets all controller state (jerk base, hold flag, torque estimate),
     * so the next command starts from rest rather than from last tick's output.
     */
    public void clearCommand() {
        this.hasCmd = false;
        this.cmdDegPerSec = 0.0;
        this.cmdAxisWorld = null;
        this.cmdUntilMs = 0L;
        this.prevAlphaApplied = 0.0;
        this.lastAppliedTorqueAlong = 0.0;
        this.holdActive = false;
        this.tauExtEst = 0.0;
    }

    @SuppressWarnings("null")
    public void applyForces(PhysShip physShip, double dtRaw) {
        // Only the concrete physics ship type exposes the angular velocity, inertia and queues
        // this method needs; any other PhysShip gets no torque.
        if (!(physShip instanceof PhysShipImpl impl)) return;

        long nowMs = System.currentTimeMillis();
        double dt = dtRaw;
        // A missing, non-finite or non-positive step falls back to 1/60 s so the rate limits and
        // the burn term never divide by zero or run backwards.
        if (!Double.isFinite(dt) || dt <= 0.0) dt = 1.0 / 60.0;

        // A cmdUntilMs of 0 is taken as no expiry; clearCommand sets 0 together with hasCmd =
        // false, so that case never yields a live command.
        boolean cmdAlive = hasCmd && (cmdUntilMs == 0L || nowMs <= cmdUntilMs);

        Vector3d axisWorld = cmdAxisWorld;
        // With no axis ever set, or after clearCommand, there is nothing to act about, so state is
        // reset and no torque is applied this tick.
        if (axisWorld == null || axisWorld.lengthSquared() < 1e-16) {
            clearCommand();
            return;
        }

        Vector3d axisHat = new Vector3d(axisWorld).normalize();

        Vector3dc omegaR = impl.getAngularVelocity();
        // Signed spin rate about the drive axis, the dot product of the world angular velocity
        // with the unit axis.
        double omegaAlong = axisHat.x * omegaR.x() + axisHat.y * omegaR.y() + axisHat.z * omegaR.z();

        /* =========================
           HUD accumulator update
           ========================= */
        if (Double.isFinite(omegaAlong) && Double.isFinite(dt)) {
            driveAngleAccumRadForRender += omegaAlong * dt;
        }

        // ---- Read config ----
        double maxAngAccel = 3.0;

        int rawSpinScale = 100;
        int rawFrictionScale = 0;
        int rawHoldScale = 0;

        double holdEnableOmegaCfg = 0.12;
        double holdDampKd = HOLD_DAMP_KD_DEFAULT;
        double holdBurnAngAccel = HOLD_BURN_ANG_ACCEL_DEFAULT;

        try {
            // Each config value overwrites its default in order; if a read throws, that value and
            // all later ones keep the defaults set above.
            maxAngAccel = Math.max(0.0, ModConfigHandler.COMMON.slewingDriveMaxMotorAngAccel.get());

            rawSpinScale = ModConfigHandler.COMMON.slewingDriveSpinTorqueScale.get();
            rawFrictionScale = ModConfigHandler.COMMON.slewingDriveAxisFrictionScale.get();
            rawHoldScale = ModConfigHandler.COMMON.slewingDriveAxisHoldTorqueScale.get();

            holdEnableOmegaCfg = Math.max(0.0, ModConfigHandler.COMMON.slewingDriveHoldEnableOmega.get());
            holdDampKd = Math.max(0.0, ModConfigHandler.COMMON.slewingDriveHoldDampKd.get());
            holdBurnAngAccel = Math.max(0.0, ModConfigHandler.COMMON.slewingDriveHoldBurnAngAccel.get());
        } catch (Throwable ignored) {
        }

        // Config scales are percentages: 100 gives 1.0 and 250 gives 2.5, and negative values
        // become 0.
        double motorScale = Math.max(0.0, rawSpinScale / 100.0);
        double frictionScale = Math.max(0.0, rawFrictionScale / 100.0);
        double holdScale = Math.max(0.0, rawHoldScale / 100.0);

        // The motor gain grows only with the square root of the scale: at 400% the torque cap is
        // 4x but the gain inside tanh is 2x.
        double strength = Math.sqrt(Math.max(0.0, motorScale));

        boolean hasSpinCmd = cmdAlive && Math.abs(cmdDegPerSec) > CMD_EPS_DEG_PER_SEC;

        // ---- MOI along axis ----
        Matrix3dc moiT = impl.getMomentOfInertia();
        Vector3d moi = new Vector3d(moiT.m00(), moiT.m11(), moiT.m22());

        // Projects only the diagonal of the inertia tensor onto the axis; for axis (0,1,0) this is
        // just m11.
        double Iaxis = axisHat.x * axisHat.x * moi.x
                + axisHat.y * axisHat.y * moi.y
                + axisHat.z * axisHat.z * moi.z;

        // A near-zero projection falls back to the average diagonal value, then to EPS, so the
        // later divisions by Iaxis stay finite.
        if (Iaxis < EPS) Iaxis = (moi.x + moi.y + moi.z) / 3.0;
        if (Iaxis < EPS) Iaxis = EPS;

        // ---- Base torque limits ----
        double tauMaxMotor = TORQUE_BASE * motorScale;
        double tauMaxFriction = TORQUE_BASE * frictionScale;
        double tauMaxHold = TORQUE_BASE * holdScale;

        // ---- Mode decision ----
        boolean haveQueues;
        Vector3d queuedTorque;
        double tauQueuedAlong = 0.0;

        double torqueDesired;
        String mode;

        if (hasSpinCmd) {
            // MOTOR
            mode = "MOTOR";
            // Entering MOTOR drops any HOLD state, so a later HOLD entry starts its outside-torque
            // estimate from zero.
            holdActive = false;
            tauExtEst = 0.0;

            double targetOmega = cmdDegPerSec * Math.PI / 180.0;
            double absTarget = Math.abs(targetOmega);
            double absOmega = Math.abs(omegaAlong);

            double overspeedFrac;
            if (absTarget > EPS) {
                overspeedFrac = Math.max(0.0, (absOmega - absTarget) / absTarget); // 0.2 => +20%
            } else {
                // Covers tiny commands whose radian rate falls below EPS: any motion counts as
                // overspeed, 0.2 rad/s giving a fraction of 1.
                overspeedFrac = absOmega / OMEGA_NORM_EPS;
            }

            // Normalizes the speed error by the target plus 0.2 rad/s. For 90°/s the target is
            // about 1.571 rad/s; from rest the error is 1.571, uDrive at 100% is 0.887, and tanh
            // gives about 0.71 of the 1000 cap, so about 710.
            double denom = absTarget + OMEGA_NORM_EPS;
            double omegaErr = targetOmega - omegaAlong;

            double uDrive = strength * (omegaErr / denom);

            double uBrake = 0.0;
            if (overspeedFrac > 0.0) {
                // The brake always pushes against the present rotation direction, at most 5 gain
                // units. Target 1.0 and omega 1.2 give a fraction of 0.2, brakeN 0.6 and uDrive
                // -0.167, so u is about -0.767.
                double s = Math.signum(omegaAlong);
                if (s == 0.0) s = 1.0;

                double k = 3.0;
                double brakeN = Math.min(5.0, overspeedFrac * k);
                uBrake = -s * strength * brakeN;
            }

            double u = uDrive + uBrake;

            // tanh bounds the motor torque to ±tauMaxMotor however large u gets.
            torqueDesired = tauMaxMotor * Math.tanh(u);

            // Clamps the torque to what maxAngAccel allows: with Iaxis 100 and a limit of 3, the
            // 710 from above becomes 300.
            if (maxAngAccel > 0.0) {
                double alphaFromTorque = torqueDesired / Iaxis;
                if (alphaFromTorque > maxAngAccel) torqueDesired = maxAngAccel * Iaxis;
                else if (alphaFromTorque < -maxAngAccel) torqueDesired = -maxAngAccel * Iaxis;
            }

        } else {
            // no spin command -> choose HOLD or FRICTION

            // If hold not possible -> allow friction if friction exists.
            boolean canDoFriction = frictionScale > 0.0;
            boolean canDoHold = holdScale > 0.0 && holdEnableOmegaCfg > 0.0;

            // With both friction and hold scales at zero and no live command, the drive applies
            // nothing except the jerk-limited ramp-down below.
            if (!canDoFriction && !canDoHold) {
                holdActive = false;
                tauExtEst = 0.0;
                mode = "NONE";
                torqueDesired = 0.0;
            } else {
                // compute queued torque for external torque estimate
                Vector3d queuedForce = new Vector3d();
                queuedTorque = new Vector3d();
                // The queues hold this tick's torques so far. This drive's own torque is queued
                // later, so the queued sum along the axis is taken as the outside torque.
                haveQueues = computeQueuedNetForceAndTorqueIfAvailable(impl, queuedForce, queuedTorque);

                // If the queues cannot be read, tauQueuedAlong stays 0 and HOLD cannot start.
                if (haveQueues) {
                    tauQueuedAlong = queuedTorque.x * axisHat.x + queuedTorque.y * axisHat.y + queuedTorque.z * axisHat.z;
                }

                // estimate external torque along axis:
                // external ~= queued
                double tauExtAlong = tauQueuedAlong;

                double absW = Math.abs(omegaAlong);

                if (canDoHold) {
                    // update HOLD activation with hysteresis (only if queue query works)
                    double holdEnterOmega = Math.max(HOLD_ENTER_FLOOR, Math.max(FRICTION_OMEGA_DEADBAND, holdEnableOmegaCfg));
                    double holdExitOmega = holdEnterOmega * HOLD_EXIT_MULT;

                    if (!holdActive) {
                        // HOLD needs readable queues to enter, and it also ends once they become
                        // unreadable.
                        if (haveQueues && absW <= holdEnterOmega) holdActive = true;
                    } else {
                        // exit only if queues are unavailable OR clearly moving
                        if (!haveQueues || absW >= holdExitOmega) holdActive = false;
                    }
                } else {
                    holdActive = false;
                }

                if (holdActive && canDoHold) {
                    // ===== HOLD =====
                    mode = "HOLD";

                    // stable smooth tracking of torqueAlong
                    if (dt > 0.0) {
                        // First-order tracking toward the queued torque: at dt = 1/60, k = 0.1, so
                        // the estimate moves 10% of the gap per tick, then the rate limit bounds
                        // that step.
                        double k = Math.min(1.0, HOLD_TAUEXT_TRACK_RATE * dt);
                        double target = tauExtEst + (tauExtAlong - tauExtEst) * k;

                        double maxDelta = HOLD_TAUEXT_TRACK_RATE_LIMIT * dt;
                        double lo = tauExtEst - maxDelta;
                        double hi = tauExtEst + maxDelta;

                        if (target < lo) target = lo;
                        else if (target > hi) target = hi;

                        tauExtEst = target;
                    } else {
                        tauExtEst = tauExtAlong;
                    }

                    // sanity clamp on estimate
                    if (tauMaxHold > 0.0) {
                        // With the default hold cap of 0, this clamp is skipped, like the capacity
                        // clamp below.
                        double lim = Math.max(1.0, tauMaxHold * HOLD_TAUEXT_EST_CLAMP_MULT);
                        if (tauExtEst > lim) tauExtEst = lim;
                        else if (tauExtEst < -lim) tauExtEst = -lim;
                    }

                    // cancel external torque (negative compensation)
                    // plus damp omega
                    double tauHold = (-tauExtEst) - holdDampKd * omegaAlong * Iaxis;

                    // optional extra braking while still rotating above the deadband
                    if (holdBurnAngAccel > 0.0 && dt > 0.0) {
                        // Burn only acts above the deadband; the step is shortened to -omega/dt
                        // when that is smaller, so one tick cannot push the spin past zero.
                        if (absW > FRICTION_OMEGA_DEADBAND) {
                            double s = Math.signum(omegaAlong);
                            if (s == 0.0) s = 1.0;

                            double alphaBurn = -s * holdBurnAngAccel;
                            double alphaToZero = -omegaAlong / dt;
                            if (Math.abs(alphaBurn) > Math.abs(alphaToZero)) alphaBurn = alphaToZero;

                            tauHold += alphaBurn * Iaxis;
                        }
                    }

                    // clamp to hold capacity
                    if (tauMaxHold > 0.0) {
                        // The hold torque is bounded by the hold cap before the acceleration
                        // limit, so the cap rules first.
                        if (tauHold > tauMaxHold) tauHold = tauMaxHold;
                        else if (tauHold < -tauMaxHold) tauHold = -tauMaxHold;
                    }

                    torqueDesired = tauHold;

                    // angular-accel limiter as a last safety net
                    if (maxAngAccel > 0.0) {
                        double alphaFromTorque = torqueDesired / Iaxis;
                        if (alphaFromTorque > maxAngAccel) torqueDesired = maxAngAccel * Iaxis;
                        else if (alphaFromTorque < -maxAngAccel) torqueDesired = -maxAngAccel * Iaxis;
                    }

                } else {
                    // ===== FRICTION =====
                    if (canDoFriction) {
                        mode = "FRICTION";
                        tauExtEst = 0.0;

                        // Viscous term grows with spin rate and inertia; at omega 0.5 rad/s and
                        // Iaxis 100 it is -50.
                        double tauVisc = (-FRICTION_DAMP_KD) * omegaAlong * Iaxis;
                        double tauCoulomb = 0.0;

                        // Inside the deadband only viscous damping acts, so the constant coulomb
                        // torque does not chatter around zero speed.
                        if (absW > FRICTION_OMEGA_DEADBAND) {
                            double s = Math.signum(omegaAlong);
                            if (s == 0.0) s = 1.0;
                            double coulombMag = Math.max(0.0, tauMaxFriction * FRICTION_COULOMB_FRACTION);
                            tauCoulomb = -s * coulombMag;
                        }

                        torqueDesired = tauVisc + tauCoulomb;

                        // The sum is clamped to the friction cap; since the coulomb part already
                        // equals that cap, above the deadband the total sits at the cap.
                        if (tauMaxFriction > 0.0) {
                            if (torqueDesired > tauMaxFriction) torqueDesired = tauMaxFriction;
                            else if (torqueDesired < -tauMaxFriction) torqueDesired = -tauMaxFriction;
                        }

                        if (maxAngAccel > 0.0) {
                            double alphaFromTorque = torqueDesired / Iaxis;
                            if (alphaFromTorque > maxAngAccel) torqueDesired = maxAngAccel * Iaxis;
                            else if (alphaFromTorque < -maxAngAccel) torqueDesired = -maxAngAccel * Iaxis;
                        }

                    } else {
                        mode = "NONE";
                        torqueDesired = 0.0;
                        tauExtEst = 0.0;
                    }
                }
            }
        }

        // ---- Convert desired torque -> desired alpha ----
        double alphaDesired = torqueDesired / Iaxis;

        // ---- Alpha jerk limit ----
        double alphaApplied = alphaDesired;
        if (dt > 0.0) {
            // The applied acceleration may move only maxDeltaAlpha away from last tick's value, so
            // even a switch to zero torque ramps down over several ticks.
            double maxDeltaAlpha = JERK_MAX_ALPHA * dt;
            double lo = prevAlphaApplied - maxDeltaAlpha;
            double hi = prevAlphaApplied + maxDeltaAlpha;
            if (alphaApplied < lo) alphaApplied = lo;
            else if (alphaApplied > hi) alphaApplied = hi;
        }

        // ---- cap alpha by maxAngAccel ----
        if (maxAngAccel > 0.0) {
            // The final cap holds even while the jerk limit is still ramping down from a larger
            // earlier value.
            if (alphaApplied > maxAngAccel) alphaApplied = maxAngAccel;
            else if (alphaApplied < -maxAngAccel) alphaApplied = -maxAngAccel;
        }

        // Stored after both limits, so the next tick's jerk window is centred on what was really
        // applied.
        prevAlphaApplied = alphaApplied;

        // Derived from the jerk-limited alpha, so it can be smaller than torqueDesired.
        double torqueApplied = alphaApplied * Iaxis;

        // Skips queueing when the result is NaN, infinite or negligibly small.
        if (Double.isFinite(torqueApplied) && Math.abs(torqueApplied) > EPS) {
            Vector3d tWorld = new Vector3d(axisHat).mul(torqueApplied);
            // Queues the torque along the unit axis in world space, so its direction does not turn
            // with the ship.
            impl.applyInvariantTorque(tWorld);
        }

        // Save what we applied along axis for the next tick (for external torque estimate)
        lastAppliedTorqueAlong = torqueApplied;
    }

    /**
     * Tries to compute net queued force + torque around CoM from VS internal queues.
     * If the reflection fails for some reason,
     * returns false and leaves outputs as zeros.
     */
    private static boolean computeQueuedNetForceAndTorqueIfAvailable(PhysShipImpl impl, Vector3d outForce, Vector3d outTorque) {
        // Outputs are zeroed first, so they read as zero on each early false return.
        outForce.zero();
        outTorque.zero();

        // Any field that failed lookup in the static block makes the whole query report
        // unavailable.
        if (F_INV_FORCES == null || F_INV_TORQUES == null || F_INV_POS_FORCES == null || F_INV_POS_POSITIONS == null
                || F_ROT_FORCES == null || F_ROT_TORQUES == null) {
            return false;
        }

        try {
            @SuppressWarnings("unchecked")
            ArrayDeque<Object> invForces = (ArrayDeque<Object>) F_INV_FORCES.get(impl);
            @SuppressWarnings("unchecked")
            ArrayDeque<Object> invTorques = (ArrayDeque<Object>) F_INV_TORQUES.get(impl);
            @SuppressWarnings("unchecked")
            ArrayDeque<Object> invPosForces = (ArrayDeque<Object>) F_INV_POS_FORCES.get(impl);
            @SuppressWarnings("unchecked")
            ArrayDeque<Object> invPosPositions = (ArrayDeque<Object>) F_INV_POS_POSITIONS.get(impl);
            @SuppressWarnings("unchecked")
            ArrayDeque<Object> rotForces = (ArrayDeque<Object>) F_ROT_FORCES.get(impl);
            @SuppressWarnings("unchecked")
            ArrayDeque<Object> rotTorques = (ArrayDeque<Object>) F_ROT_TORQUES.get(impl);

            // invariant queue: direct force/torque
            if (invForces != null && !invForces.isEmpty()) {
                // Elements that are not vectors are skipped rather than failing the sum.
                for (Object o : invForces) {
                    if (o instanceof Vector3dc f) outForce.add(f.x(), f.y(), f.z());
                }
            }
            if (invTorques != null && !invTorques.isEmpty()) {
                for (Object o : invTorques) {
                    if (o instanceof Vector3dc t) outTorque.add(t.x(), t.y(), t.z());
                }
            }

            // invariant position queue: added as force + torque r x F
            if (invPosForces != null && invPosPositions != null && !invPosForces.isEmpty() && !invPosPositions.isEmpty()) {
                // forces and positions are walked pairwise
                Iterator<Object> itF = invPosForces.iterator();
                Iterator<Object> itR = invPosPositions.iterator();

                // Forces and positions are matched by queue order; if one queue is longer, its
                // extra entries are ignored.
                while (itF.hasNext() && itR.hasNext()) {
                    Object of = itF.next();
                    Object or = itR.next();
                    // A pair with a non-vector element is skipped as a whole, and both iterators
                    // have already moved past it, so later pairs stay aligned.
                    if (!(of instanceof Vector3dc f) || !(or instanceof Vector3dc r)) continue;

                    // add force
                    outForce.add(f.x(), f.y(), f.z());

                    // add torque = r x F
                    double tx = r.y() * f.z() - r.z() * f.y();
                    // Torque is r × F using the queued position exactly as stored.
                    double ty = r.z() * f.x() - r.x() * f.z();
                    double tz = r.x() * f.y() - r.y() * f.x();
                    outTorque.add(tx, ty, tz);
                }
            }

            // rotated queue: local force/torque are rotated into world space before adding
            if (rotForces != null && !rotForces.isEmpty()) {
                for (Object o : rotForces) {
                    // Each local force is copied before being rotated by the ship-to-world
                    // rotation, so the queued vector itself is not changed.
                    if (o instanceof Vector3dc fl) outForce.add(impl.getTransform().getShipToWorldRotation().transform(new Vector3d(fl)));
                }
            }
            if (rotTorques != null && !rotTorques.isEmpty()) {
                for (Object o : rotTorques) {
                    if (o instanceof Vector3dc tl) outTorque.add(impl.getTransform().getShipToWorldRotation().transform(new Vector3d(tl)));
                }
            }

            // True means the sums reflect the queues as read now; entries added after this call
            // are not included.
            return true;
        } catch (Throwable ignored) {
            // On any failure, such as a queue of another type, partial sums are dropped so the
            // caller never sees half a total.
            outForce.zero();
            outTorque.zero();
            return false;
        }
    }

    public void applyForces(PhysShip physShip) {
        // Uses a fixed 1/60 s step.
        applyForces(physShip, 1.0 / 60.0);
    }

    public static SlewingDriveTorqueAttachment getOrCreate(LoadedServerShip ship) {
        // The attachment lookup and the set happen under one lock, so two threads calling here for
        // one ship get the same instance.
        ATTACH_LOCK.lock();
        try {
            SlewingDriveTorqueAttachment att = ship.getAttachment(SlewingDriveTorqueAttachment.class);
            if (att == null) {
                att = new SlewingDriveTorqueAttachment();
                ship.setAttachment(att);
            }
            return att;
        } finally {
            ATTACH_LOCK.unlock();
        }
    }
}
