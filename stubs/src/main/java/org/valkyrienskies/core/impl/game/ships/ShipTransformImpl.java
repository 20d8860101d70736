// Stand-in for Valkyrien Skies 2: only the members this mod calls.
package org.valkyrienskies.core.impl.game.ships;

import org.joml.Matrix4d;
import org.joml.Matrix4dc;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.valkyrienskies.core.api.ships.properties.ShipTransform;

public final class ShipTransformImpl implements ShipTransform {
    public static final Companion Companion = new Companion();
    private final Vector3d positionInWorld;
    private final Vector3d positionInShip;
    private final Quaterniond rotation;
    private final Vector3d scaling;
    private final Matrix4d shipToWorld;
    private final Matrix4d worldToShip;

    private ShipTransformImpl(Vector3dc positionInWorld, Vector3dc positionInShip, Quaterniondc rotation, Vector3dc scaling) {
        this.positionInWorld = new Vector3d(positionInWorld);
        this.positionInShip = new Vector3d(positionInShip);
        this.rotation = new Quaterniond(rotation);
        this.scaling = new Vector3d(scaling);
        shipToWorld = new Matrix4d().translate(positionInWorld).rotate(rotation).scale(scaling).translate(-positionInShip.x(), -positionInShip.y(), -positionInShip.z());
        worldToShip = shipToWorld.invert(new Matrix4d());
    }

    public Vector3dc getPositionInWorld() { return positionInWorld; }
    public Vector3dc getPositionInShip() { return positionInShip; }
    public Quaterniondc getShipToWorldRotation() { return rotation; }
    public Vector3dc getShipToWorldScaling() { return scaling; }
    public Matrix4dc getShipToWorld() { return shipToWorld; }
    public Matrix4dc getWorldToShip() { return worldToShip; }
    public Builder toBuilder() { return new Builder(this); }

    public static final class Companion {
        private Companion() {}

        public ShipTransformImpl create(Vector3dc positionInWorld, Vector3dc positionInShip, Quaterniondc rotation, Vector3dc scaling) {
            return new ShipTransformImpl(positionInWorld, positionInShip, rotation, scaling);
        }
    }
}
