// Stand-in for Valkyrien Skies 2: only the members this mod calls.
package org.valkyrienskies.core.internal.ships;

import org.valkyrienskies.core.api.bodies.properties.BodyTransform;
import org.valkyrienskies.core.api.ships.ServerShip;

public interface VsiServerShip extends ServerShip {
    void setKinematicTarget(BodyTransform target);
}
