// Stand-in for Valkyrien Skies 2: only the members this mod calls.
package org.valkyrienskies.mod.api;

import java.util.ArrayList;
import java.util.List;
import org.valkyrienskies.core.api.events.ListenableEvent;
import org.valkyrienskies.core.api.events.PhysTickEvent;
import org.valkyrienskies.core.api.ships.LoadedServerShip;
import org.valkyrienskies.core.api.world.ServerShipWorld;
import org.valkyrienskies.core.impl.game.ships.ShipObjectServerWorld;

public final class VsApi {
    private final ListenableEvent<PhysTickEvent> physTickEvent = new ListenableEvent<>();

    public ListenableEvent<PhysTickEvent> getPhysTickEvent() { return physTickEvent; }

    public ServerShipWorld getServerShipWorld() {
        return () -> {
            List<LoadedServerShip> out = new ArrayList<>();
            for (ShipObjectServerWorld w : ShipObjectServerWorld.all()) out.addAll(w.getLoadedShips());
            return out;
        };
    }
}
