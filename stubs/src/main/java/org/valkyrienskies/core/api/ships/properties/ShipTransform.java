// Stand-in for Valkyrien Skies 2: only the members this mod calls.
package org.valkyrienskies.core.api.ships.properties;

import org.joml.Matrix4dc;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.valkyrienskies.core.api.bodies.properties.BodyTransform;

public interface ShipTransform extends BodyTransform {
    Vector3dc getPositionInWorld();
    Vector3dc getPositionInShip();
    Quaterniondc getShipToWorldRotation();
    Vector3dc getShipToWorldScaling();
    Matrix4dc getShipToWorld();
    Matrix4dc getWorldToShip();

    default Vector3d transformDirectionNoScalingFromShipToWorld(Vector3dc direction, Vector3d dest) {
        return getShipToWorldRotation().transform(direction, dest);
    }
}
