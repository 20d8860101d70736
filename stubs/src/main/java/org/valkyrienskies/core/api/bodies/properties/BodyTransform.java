// Stand-in for Valkyrien Skies 2: only the members this mod calls.
package org.valkyrienskies.core.api.bodies.properties;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.valkyrienskies.core.api.ships.properties.ShipTransform;
import org.valkyrienskies.core.impl.game.ships.ShipTransformImpl;

public interface BodyTransform {
    Builder toBuilder();

    final class Builder {
        private final Vector3d position;
        private final Vector3d positionInModel;
        private final Quaterniond rotation;
        private final Vector3d scaling;

        public Builder(ShipTransform from) {
            position = new Vector3d(from.getPositionInWorld());
            positionInModel = new Vector3d(from.getPositionInShip());
            rotation = new Quaterniond(from.getShipToWorldRotation());
            scaling = new Vector3d(from.getShipToWorldScaling());
        }

        public Builder position(Vector3dc v) { position.set(v); return this; }
        public Builder positionInModel(Vector3dc v) { positionInModel.set(v); return this; }
        public Builder rotation(Quaterniondc q) { rotation.set(q); return this; }
        public Builder scaling(Vector3dc v) { scaling.set(v); return this; }

        public BodyTransform build() {
            return ShipTransformImpl.Companion.create(position, positionInModel, rotation, scaling);
        }
    }
}
