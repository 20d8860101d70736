// Stand-in for Valkyrien Skies 2: only the members this mod calls.
package org.valkyrienskies.core.impl.game.ships;

import java.util.ArrayDeque;
import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.valkyrienskies.core.api.ships.PhysShip;
import org.valkyrienskies.core.api.ships.properties.ShipTransform;

public final class PhysShipImpl implements PhysShip {
    private final ShipData ship;
    private final Vector3d velocity = new Vector3d();
    private final Vector3d angularVelocity = new Vector3d();
    private final ArrayDeque<Vector3dc> invForces = new ArrayDeque<>();
    private final ArrayDeque<Vector3dc> invTorques = new ArrayDeque<>();
    private final ArrayDeque<Vector3dc> invPosForces = new ArrayDeque<>();
    private final ArrayDeque<Vector3dc> invPosPositions = new ArrayDeque<>();
    private final ArrayDeque<Vector3dc> rotForces = new ArrayDeque<>();
    private final ArrayDeque<Vector3dc> rotTorques = new ArrayDeque<>();

    PhysShipImpl(ShipData ship) {
        this.ship = ship;
    }

    public ShipTransform getTransform() { return ship.getTransform(); }
    public double getMass() { return ship.mass(); }
    public Matrix3dc getMomentOfInertia() { return ship.momentOfInertia; }
    public Vector3dc getVelocity() { return velocity; }
    public Vector3dc getAngularVelocity() { return angularVelocity; }

    /**
     * Forces queued here are only ever cleared and never move the ship in this stub, unlike
     * Valkyrien Skies, where an invariant force accelerates the ship's centre of mass.
     */
    public void applyInvariantForce(Vector3dc force) { invForces.add(new Vector3d(force)); }
    public void applyInvariantTorque(Vector3dc torque) { invTorques.add(new Vector3d(torque)); }

    // Turns the queued world-frame torques into angular velocity (world inertia R I R^T) and rotates the ship about its
    // centre of mass by it; a static ship or one moved by a transform provider is left to those.
    void integrateRotation(double dt) {
        if (ship.isStatic() || ship.getTransformProvider() != null) return;
        ShipTransform t = ship.getTransform();
        Matrix3d rot = new Matrix3d().set(t.getShipToWorldRotation());
        Vector3d tau = new Vector3d();
        for (Vector3dc q : invTorques) tau.add(q);
        Matrix3d inertia = new Matrix3d(ship.momentOfInertia);
        if (inertia.determinant() > 1e-12) angularVelocity.add(rot.transform(inertia.invert().transform(rot.transformTranspose(tau))).mul(dt));
        double angle = angularVelocity.length() * dt;
        if (angle < 1e-12) return;
        Quaterniond q = new Quaterniond().rotateAxis(angle, new Vector3d(angularVelocity).normalize()).mul(t.getShipToWorldRotation()).normalize();
        ship.unsafeSetTransform(ShipTransformImpl.Companion.create(t.getPositionInWorld(), t.getPositionInShip(), q, t.getShipToWorldScaling()));
    }

    void clearForces() {
        invForces.clear();
        invTorques.clear();
        invPosForces.clear();
        invPosPositions.clear();
        rotForces.clear();
        rotTorques.clear();
    }
}
