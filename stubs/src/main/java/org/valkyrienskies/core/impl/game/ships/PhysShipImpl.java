// Stand-in for Valkyrien Skies 2: only the members this mod calls.
package org.valkyrienskies.core.impl.game.ships;

import java.util.ArrayDeque;
import org.joml.Matrix3dc;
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

    public void applyInvariantForce(Vector3dc force) { invForces.add(new Vector3d(force)); }
    public void applyInvariantTorque(Vector3dc torque) { invTorques.add(new Vector3d(torque)); }

    void clearForces() {
        invForces.clear();
        invTorques.clear();
        invPosForces.clear();
        invPosPositions.clear();
        rotForces.clear();
        rotTorques.clear();
    }
}
