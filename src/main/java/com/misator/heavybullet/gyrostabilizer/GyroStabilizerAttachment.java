/*
 * Applies per-tick stabilizing torques and forces to a ship from gyro blocks, scaled by the ship's
 * mass and the diagonal of its inertia tensor. Callers report the number of active gyros through
 * setActiveGyroCount, and the next applyForces call uses that count and resets it to zero, so the
 * count must be reported again before every call. applyForces finds the ship's tilt from its
 * rotation and splits angular velocity into a yaw part and a pitch/roll part. It then applies a
 * corrective tilt torque, pitch/roll damping, yaw damping, horizontal drag and downward-speed
 * braking. The queued forces read by reflection decide when yaw damping is suppressed and when
 * horizontal drag applies.
 */
package com.misator.heavybullet.gyrostabilizer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantLock;

import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.valkyrienskies.core.api.ships.LoadedServerShip;
import org.valkyrienskies.core.api.ships.PhysShip;
import org.valkyrienskies.core.impl.game.ships.PhysShipImpl;

/**
 * Enhanced gyro attachment with mass-aware scaling for large ships.
 * Big ships are automatically detected and require more gyros to stabilize effectively.
 * 
 * MOMENT OF INERTIA INTEGRATION:
 * All torques and angular impulses are scaled by the moment of inertia (Ixx, Iyy, Izz)
 * to ensure that heavier, bulkier ships receive more rotational force while lighter
 * ships receive less. For ships above the mass threshold, the MOI is additionally
 * scaled by effectScale.
 */
public final class GyroStabilizerAttachment {
    /**
     * Static, so one lock guards the attachment lookup for every ship.
     */
    private static final ReentrantLock ATTACH_LOCK = new ReentrantLock();

    /**
     * Written by setActiveGyroCount and consumed (reset to zero) by applyForces, both under this
     * object's monitor.
     */
    private int activeGyroCount = 0;

    // Base gains and limits (tunable)
    private static final double BASE_ORIENTATION_KP = 36.0;
    private static final double BASE_ORIENTATION_KD = 18.0;
    private static final double BASE_ANGULAR_DAMP = 12.0;

    /**
     * Heavy ships get a scale from the gyro ratio, clamped into [MIN_EFFECT_SCALE,
     * MAX_EFFECT_SCALE]; ships at or below MASS_THRESHOLD always use the base scale.
     */
    private static final double BASE_EFFECT_SCALE = 1.0;
    private static final double MIN_EFFECT_SCALE = 0.0;
    private static final double MAX_EFFECT_SCALE = 1.5;

    // Baseline minimum orientation Kp for any mass
    private static final double BASELINE_MIN_ORIENTATION_KP = 16.0;

    // Mass-aware scaling
    private static final double MASS_THRESHOLD = 300_000.0;
    /**
     * Each extra gyro is needed per this much mass above MASS_THRESHOLD.
     */
    private static final double STABILIZER_PER_MASS = 1_000_000.0;
    private static final double EFFECT_EXPONENT = 2.5;

    // === Yaw Smartness ===
    private static final double YAW_SPEED_FULL = 0.55;
    /**
     * Minimum angular acceleration from queued yaw torque, in the direction of the current yaw
     * spin, that disables yaw damping.
     */
    private static final double YAW_INPUT_ALPHA_EPS = 0.02;
    private static final double YAW_DAMP_MAX_BASE = 3.2;

    // === Horizontal free drag ===
    private static final double HORIZ_LINEAR_DRAG_BASE = 0.22;
    /**
     * Horizontal speeds at or below this get no drag.
     */
    private static final double HORIZ_SPEED_EPS = 1e-3;

    // Reflection
    private static Field F_INV_FORCES = null;
    private static Field F_INV_TORQUES = null;
    private static Field F_INV_POS_FORCES = null;
    private static Field F_INV_POS_POSITIONS = null;
    private static Field F_ROT_FORCES = null;
    private static Field F_ROT_TORQUES = null;

    static {
        // If any field lookup fails, every handle is nulled together, so queue inference is all or
        // nothing.
        try {
            Class<?> physShipClass = PhysShipImpl.class;
            F_INV_FORCES = physShipClass.getDeclaredField("invForces");
            F_INV_FORCES.setAccessible(true);

            F_INV_TORQUES = physShipClass.getDeclaredField("invTorques");
            F_INV_TORQUES.setAccessible(true);

            F_INV_POS_FORCES = physShipClass.getDeclaredField("invPosForces");
            F_INV_POS_FORCES.setAccessible(true);

            F_INV_POS_POSITIONS = physShipClass.getDeclaredField("invPosPositions");
            F_INV_POS_POSITIONS.setAccessible(true);

            F_ROT_FORCES = physShipClass.getDeclaredField("rotForces");
            F_ROT_FORCES.setAccessible(true);

            F_ROT_TORQUES = physShipClass.getDeclaredField("rotTorques");
            F_ROT_TORQUES.setAccessible(true);
        } catch (Throwable ignored) {
            F_INV_FORCES = null;
            F_INV_TORQUES = null;
            F_INV_POS_FORCES = null;
            F_INV_POS_POSITIONS = null;
            F_ROT_FORCES = null;
            F_ROT_TORQUES = null;
        }
    }

    public synchronized void setActiveGyroCount(int count) {
        this.activeGyroCount = count;
    }

    /**
     * MOI-AWARE: All torques scaled by moment of inertia.
     * Big ships (higher MOI) get proportionally stronger stabilization torques.
     */
    public void applyForces(PhysShip physShip) {
        // Only PhysShipImpl exposes the mass, inertia and queues used here; other PhysShip types
        // get nothing.
        if (!(physShip instanceof PhysShipImpl impl)) return;

        int activeGyros;
        synchronized (this) {
            // Read and reset in one synchronized step so a count set concurrently is not lost
            // between the read and the reset.
            activeGyros = activeGyroCount;
            activeGyroCount = 0;
        }

        // No active gyros this tick means no forces at all, including drag and braking.
        if (activeGyros <= 0) return;

        Matrix3dc moiTensor = impl.getMomentOfInertia();
        // Only the diagonal entries are used; off-diagonal products of inertia are ignored.
        Vector3d moi = new Vector3d(moiTensor.m00(), moiTensor.m11(), moiTensor.m22());
        double mass = impl.getMass();

        double effectScale;
        double neededGyros;

        if (mass <= MASS_THRESHOLD) {
            effectScale = BASE_EFFECT_SCALE;
            neededGyros = 1.0;
        } else {
            // Example: mass 1,300,000 gives neededGyros = 1,000,000 / 1,000,000 + 1 = 2; one gyro
            // gives 0.5^2.5 ≈ 0.177, two give 1.0, three give 1.5^2.5 ≈ 2.76, which is capped at
            // 1.5.
            neededGyros = Math.max(1.0, (mass - MASS_THRESHOLD) / STABILIZER_PER_MASS + 1.0);
            effectScale = Math.min(MAX_EFFECT_SCALE,
                Math.max(MIN_EFFECT_SCALE, Math.pow((double) activeGyros / neededGyros, EFFECT_EXPONENT)));
        }

        Vector3dc vel = impl.getVelocity();
        Vector3dc omegaRead = impl.getAngularVelocity();

        // rot is set from the ship's rotation below; if that cannot be read it stays identity.
        Matrix3d rot = new Matrix3d().identity();

        Vector3d worldUp = new Vector3d(0, 1, 0);
        Vector3d shipUp = new Vector3d(0, 1, 0);
        // shipUp becomes the ship's local up in world space; if the rotation can't be read, shipUp
        // stays (0,1,0), the tilt angle is 0 and no tilt correction is applied.
        try {
            Object transform = impl.getTransform();
            if (transform != null) {
                Method getRotation = transform.getClass().getMethod("getShipToWorldRotation");
                Object rotationObj = getRotation.invoke(transform);
                if (rotationObj instanceof Quaterniond qd) {
                    qd.transform(shipUp);
                    rot.set(qd);
                } else if (rotationObj instanceof Quaterniondc qdc) {
                    qdc.transform(shipUp);
                    rot.set(qdc);
                }
            }
        } catch (Throwable e) {
            // Fallback
        }

        Vector3d axis = new Vector3d();
        // The cross product shipUp × worldUp is the axis about which rotating shipUp brings it
        // toward worldUp.
        shipUp.cross(worldUp, axis);
        double angle = shipUp.angle(worldUp);

        // Stiffens the controller as tilt grows: 1.0 when level, about 1.36 at 90° (π/2 gives
        // 0.5^2.6 ≈ 0.165, times 2.2), and 3.2 when upside down.
        double angleFactor = 1.0 + Math.pow(Math.abs(angle) / Math.PI, 2.6) * 2.2;

        // Kp never drops below the baseline even when effectScale is 0, but Kd has no floor.
        double orientationKp = Math.max(BASELINE_MIN_ORIENTATION_KP, BASE_ORIENTATION_KP * effectScale * angleFactor);
        double orientationKd = BASE_ORIENTATION_KD * effectScale * angleFactor;

        // MOI scaling - ships above the mass threshold get MOI scaled by effectScale
        Vector3d moiScale = new Vector3d(1.0, 1.0, 1.0);
        if (mass > MASS_THRESHOLD) {
            // For heavy ships, effectScale enters the tilt torque both through the gains and
            // through this MOI scale.
            moiScale.mul(effectScale);
        }

        Vector3d omega = new Vector3d(omegaRead.x(), omegaRead.y(), omegaRead.z());
        Vector3d yawAxis = new Vector3d(shipUp).normalize();
        double yawSpeed = omega.dot(yawAxis);
        Vector3d yawOmega = new Vector3d(yawAxis).mul(yawSpeed);
        // The pitch/roll part is the angular velocity with its component about the ship's up axis
        // removed.
        Vector3d pitchRollOmega = new Vector3d(omega).sub(yawOmega);

        // Queued forces/torques for input inference
        Vector3d queuedNetForce = new Vector3d();
        Vector3d queuedNetTorque = new Vector3d();
        // Computed before any torque is applied here, so the queues hold only what other code
        // queued this tick.
        boolean haveQueues = computeQueuedNetForceAndTorqueIfAvailable(impl, rot, queuedNetForce, queuedNetTorque);

        // === PITCH/ROLL STABILIZATION (MOI-scaled torques) ===
        if (axis.lengthSquared() > 1e-8 && angle > 1e-3) {
            axis.normalize();
            Vector3d proportionalTorque = new Vector3d(axis).mul(angle * orientationKp);
            // A PD controller: the torque along the tilt axis is proportional to the angle, minus
            // a term proportional to the pitch/roll rate, each scaled per axis by the inertia.
            proportionalTorque.mul(moi.x * moiScale.x, moi.y * moiScale.y, moi.z * moiScale.z);

            Vector3d derivativeTorque = new Vector3d(
                -pitchRollOmega.x * orientationKd * moi.x * moiScale.x,
                -pitchRollOmega.y * orientationKd * moi.y * moiScale.y,
                -pitchRollOmega.z * orientationKd * moi.z * moiScale.z
            );

            proportionalTorque.add(derivativeTorque);

            if (proportionalTorque.lengthSquared() > 0.0) {
                impl.applyInvariantTorque(proportionalTorque);
            }
        }

        // === PITCH/ROLL ANGULAR DAMPING (MOI-scaled) ===
        if (pitchRollOmega.lengthSquared() > 0.0) {
            double angularDamp = BASE_ANGULAR_DAMP * effectScale;
            Vector3d angularDampTorque;

            if (mass <= MASS_THRESHOLD) {
                // Ships up to the mass threshold
                angularDampTorque = new Vector3d(
                    -pitchRollOmega.x * moi.x * angularDamp,
                    -pitchRollOmega.y * moi.y * angularDamp,
                    -pitchRollOmega.z * moi.z * angularDamp
                );
            } else {
                // Heavier ships: extra effectScale factor on top of MOI
                angularDampTorque = new Vector3d(
                    -pitchRollOmega.x * moi.x * angularDamp * effectScale,
                    -pitchRollOmega.y * moi.y * angularDamp * effectScale,
                    -pitchRollOmega.z * moi.z * angularDamp * effectScale
                );
            }

            if (angularDampTorque.lengthSquared() > 0.0) {
                impl.applyInvariantTorque(angularDampTorque);
            }
        }

        // === YAW DAMP ===
        double Iyaw = yawAxis.x * yawAxis.x * moi.x
                + yawAxis.y * yawAxis.y * moi.y
                + yawAxis.z * yawAxis.z * moi.z;
        // Iyaw projects the diagonal inertia onto the yaw axis; if that comes out near zero, the
        // mean of the three diagonal entries is used instead.
        if (Iyaw < 1e-9) Iyaw = (moi.x + moi.y + moi.z) / 3.0;

        double absYaw = Math.abs(yawSpeed);
        double speedScale = Math.min(1.0, absYaw / YAW_SPEED_FULL);
        // Smoothstep
        speedScale = speedScale * speedScale * (3.0 - 2.0 * speedScale);

        boolean blockDamp = false;
        if (haveQueues) {
            double tauYaw = queuedNetTorque.dot(yawAxis);
            double alphaExt = tauYaw / Iyaw;
            // When queued torque is spinning the ship further in its current yaw direction, the
            // damping is dropped so it does not fight that input.
            if (Math.signum(yawSpeed) * alphaExt > YAW_INPUT_ALPHA_EPS) {
                blockDamp = true;
            }
        }

        // Example: effectScale 0.25 gives 3.2·√0.25 = 1.6; scales above 1 don't raise the cap.
        double yawDampMax = YAW_DAMP_MAX_BASE * Math.sqrt(Math.min(1.0, effectScale));
        double yawDamp = (blockDamp) ? 0.0 : yawDampMax * speedScale;
        if (yawDamp > 0.0) {
            Vector3d yawTorque = new Vector3d(yawAxis).mul(-yawSpeed * yawDamp * Iyaw);
            impl.applyInvariantTorque(yawTorque);
        }

        // === HORIZONTAL DRAG ===
        Vector3d horizVel = new Vector3d(vel.x(), 0, vel.z());
        double horizSpeed = horizVel.length();
        if (horizSpeed > HORIZ_SPEED_EPS) {
            boolean allowHorizDrag = false;
            // Without readable queues there is never horizontal drag.
            if (haveQueues) {
                Vector3d vHat = new Vector3d(horizVel).normalize();
                double fAlong = queuedNetForce.dot(vHat);
                // Drag only assists queued force that already opposes the horizontal motion.
                if (fAlong < 0.0) allowHorizDrag = true;
            }

            if (allowHorizDrag) {
                // The coefficient is 0.22 times effectScale clamped to [0.25, 1], so it ranges
                // from 0.055 to 0.22, and the force is −mass·coeff·horizVel.
                double coeff = HORIZ_LINEAR_DRAG_BASE * Math.max(0.25, Math.min(1.0, effectScale));
                Vector3d dragForce = new Vector3d(horizVel).mul(-mass * coeff);
                impl.applyInvariantForce(dragForce);
            }
        }

        // === VERTICAL BRAKING ===
        if (vel.y() < -0.02) {
            // Example: vy = −1, mass 1000 and effectScale 1 give an upward force of 1·1000·0.32 =
            // 320; with effectScale 0 there is no braking.
            double upForce = (-vel.y()) * mass * 0.32 * effectScale;
            impl.applyInvariantForce(new Vector3d(0, upForce, 0));
        }
    }

    /**
     * Build net queued force/torque in world space via reflection.
     */
    private static boolean computeQueuedNetForceAndTorqueIfAvailable(PhysShipImpl impl,
                                                                     Matrix3d rot,
                                                                     Vector3d outForce,
                                                                     Vector3d outTorque) {
        // Returns false with both outputs zeroed if any reflected field is missing.
        if (F_INV_FORCES == null || F_INV_TORQUES == null
                || F_INV_POS_FORCES == null || F_INV_POS_POSITIONS == null
                || F_ROT_FORCES == null || F_ROT_TORQUES == null) {
            outForce.zero();
            outTorque.zero();
            return false;
        }
        try {
            @SuppressWarnings("unchecked")
            ArrayDeque<Vector3dc> invForces = (ArrayDeque<Vector3dc>) F_INV_FORCES.get(impl);
            @SuppressWarnings("unchecked")
            ArrayDeque<Vector3dc> invTorques = (ArrayDeque<Vector3dc>) F_INV_TORQUES.get(impl);
            @SuppressWarnings("unchecked")
            ArrayDeque<Vector3dc> invPosForces = (ArrayDeque<Vector3dc>) F_INV_POS_FORCES.get(impl);
            @SuppressWarnings("unchecked")
            ArrayDeque<Vector3dc> invPosPositions = (ArrayDeque<Vector3dc>) F_INV_POS_POSITIONS.get(impl);
            @SuppressWarnings("unchecked")
            ArrayDeque<Vector3dc> rotForces = (ArrayDeque<Vector3dc>) F_ROT_FORCES.get(impl);
            @SuppressWarnings("unchecked")
            ArrayDeque<Vector3dc> rotTorques = (ArrayDeque<Vector3dc>) F_ROT_TORQUES.get(impl);

            outForce.zero();
            outTorque.zero();

            if (invForces != null && !invForces.isEmpty()) {
                for (Vector3dc f : invForces) outForce.add(f.x(), f.y(), f.z());
            }

            if (invTorques != null && !invTorques.isEmpty()) {
                for (Vector3dc t : invTorques) outTorque.add(t.x(), t.y(), t.z());
            }

            if (invPosForces != null && invPosPositions != null && !invPosForces.isEmpty() && !invPosPositions.isEmpty()) {
                Iterator<Vector3dc> itF = invPosForces.iterator();
                Iterator<Vector3dc> itR = invPosPositions.iterator();
                // Forces and positions are paired in iteration order; extra entries in the longer
                // queue are skipped. Each pair adds its force and the torque r × f.
                while (itF.hasNext() && itR.hasNext()) {
                    Vector3dc f = itF.next();
                    Vector3dc r = itR.next();
                    outForce.add(f.x(), f.y(), f.z());
                    double tx = r.y() * f.z() - r.z() * f.y();
                    double ty = r.z() * f.x() - r.x() * f.z();
                    double tz = r.x() * f.y() - r.y() * f.x();
                    outTorque.add(tx, ty, tz);
                }
            }

            if (rotForces != null && !rotForces.isEmpty()) {
                for (Vector3dc fl : rotForces) {
                    // Ship-local forces are rotated into world space by rot, which is identity
                    // when the ship's rotation could not be read.
                    Vector3d fw = new Vector3d(fl.x(), fl.y(), fl.z()).mul(rot);
                    outForce.add(fw);
                }
            }

            if (rotTorques != null && !rotTorques.isEmpty()) {
                for (Vector3dc tl : rotTorques) {
                    Vector3d tw = new Vector3d(tl.x(), tl.y(), tl.z()).mul(rot);
                    outTorque.add(tw);
                }
            }

            // True only when all six queues were read without error.
            return true;
        } catch (Throwable ex) {
            outForce.zero();
            outTorque.zero();
            return false;
        }
    }

    /**
     * The check and the set happen under the shared lock, so two callers going through this method
     * can't attach two instances to the same ship.
     */
    public static GyroStabilizerAttachment getOrCreate(LoadedServerShip ship) {
        ATTACH_LOCK.lock();
        try {
            GyroStabilizerAttachment attachment = ship.getAttachment(GyroStabilizerAttachment.class);
            if (attachment == null) {
                attachment = new GyroStabilizerAttachment();
                ship.setAttachment(GyroStabilizerAttachment.class, attachment);
            }
            return attachment;
        } finally {
            ATTACH_LOCK.unlock();
        }
    }

    public static GyroStabilizerAttachment getAttachment(LoadedServerShip ship) {
        ATTACH_LOCK.lock();
        try {
            return ship.getAttachment(GyroStabilizerAttachment.class);
        } finally {
            ATTACH_LOCK.unlock();
        }
    }
}
