// Stand-in for Valkyrien Skies 2: only the members this mod calls.
package org.valkyrienskies.core.internal.world;

import org.joml.Vector3ic;
import org.valkyrienskies.core.api.ships.ServerShip;
import org.valkyrienskies.core.api.world.ServerShipWorld;
import org.valkyrienskies.core.internal.ships.VsiQueryableShipData;

public interface VsiServerShipWorld extends ServerShipWorld {
    VsiQueryableShipData<ServerShip> getAllShips();
    ServerShip createNewShipAtBlock(Vector3ic blockPosInWorld, boolean createShipObjectImmediately, double scaling, String dimensionId);
    void deleteShip(ServerShip ship);
}
