// Stand-in for Valkyrien Skies 2: only the members this mod calls.
package org.valkyrienskies.core.api.world;

import java.util.Collection;
import org.valkyrienskies.core.api.ships.LoadedServerShip;

public interface ServerShipWorld {
    Collection<LoadedServerShip> getLoadedShips();
}
