// Stand-in for Valkyrien Skies 2: only the members this mod calls.
package org.valkyrienskies.core.api.ships;

import org.joml.Vector3dc;
import org.valkyrienskies.core.api.ships.properties.ShipTransform;

public interface ServerShipTransformProvider {
    NextTransformAndVelocityData provideNextTransformAndVelocity(ShipTransform prevShipTransform, ShipTransform shipTransform);

    final class NextTransformAndVelocityData {
        public final ShipTransform nextTransform;
        public final Vector3dc nextVel;
        public final Vector3dc nextOmega;

        public NextTransformAndVelocityData(ShipTransform nextTransform, Vector3dc nextVel, Vector3dc nextOmega) {
            this.nextTransform = nextTransform;
            this.nextVel = nextVel;
            this.nextOmega = nextOmega;
        }
    }
}
