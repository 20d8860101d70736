// Stand-in for VMod: only the members this mod calls.
package net.spaceeye.vmod.utils.vs;

import net.spaceeye.vmod.utils.Vector3d;
import org.valkyrienskies.core.api.ships.Ship;
import org.valkyrienskies.core.api.ships.properties.ShipTransform;

public final class VSShipPosTransformsKt {
    private VSShipPosTransformsKt() {}

    public static Vector3d posWorldToShip(Ship ship, Vector3d pos, ShipTransform transform) {
        ShipTransform t = transform != null ? transform : ship.getTransform();
        org.joml.Vector3d r = t.getWorldToShip().transformPosition(new org.joml.Vector3d(pos.x, pos.y, pos.z));
        return new Vector3d(r.x, r.y, r.z);
    }
}
