// Stand-in for Valkyrien Skies 2: only the members this mod calls.
package org.valkyrienskies.mod.common;

import net.minecraft.world.level.Level;
import org.valkyrienskies.core.impl.game.ships.ShipObjectServerWorld;
import org.valkyrienskies.core.internal.world.VsiServerShipWorld;

public interface IShipObjectWorldServerProvider {
    default VsiServerShipWorld getShipObjectWorld() {
        return ShipObjectServerWorld.of((Level) this);
    }
}
