// Stand-in for Valkyrien Skies 2: only the members this mod calls.
package org.valkyrienskies.mod.api;

import net.minecraft.world.level.Level;
import org.joml.primitives.AABBd;
import org.valkyrienskies.core.api.ships.Ship;
import org.valkyrienskies.core.impl.game.ships.ShipObjectServerWorld;
import org.valkyrienskies.mod.common.VSGameUtilsKt;

public final class ValkyrienSkies {
    private ValkyrienSkies() {}

    public static Ship getShipById(Level level, long id) {
        return ShipObjectServerWorld.of(level).getAllShips().getById(id);
    }

    public static Iterable<Ship> getShipsIntersecting(Level level, double x, double y, double z) {
        return VSGameUtilsKt.getShipsIntersecting(level, new AABBd(x, y, z, x, y, z));
    }
}
