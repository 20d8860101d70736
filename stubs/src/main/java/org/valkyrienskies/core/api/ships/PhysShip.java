// Stand-in for Valkyrien Skies 2: only the members this mod calls.
package org.valkyrienskies.core.api.ships;

import org.joml.Vector3dc;

public interface PhysShip {
    void applyInvariantForce(Vector3dc force);
    void applyInvariantTorque(Vector3dc torque);
}
