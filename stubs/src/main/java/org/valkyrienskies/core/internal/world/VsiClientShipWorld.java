// Stand-in for Valkyrien Skies 2: only the members this mod calls.
package org.valkyrienskies.core.internal.world;

import org.valkyrienskies.core.api.ships.Ship;
import org.valkyrienskies.core.internal.ships.VsiQueryableShipData;

public interface VsiClientShipWorld {
    VsiQueryableShipData<? extends Ship> getAllShips();
}
