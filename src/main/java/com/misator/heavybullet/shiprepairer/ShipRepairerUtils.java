/*
 * Finds an anchor block position for the ship that carries a given machine position. The stable
 * anchor adds the offset stored in the ship's saved blueprint entry to the machine position, and
 * otherwise falls back to the minimum corner of the ship's AABB; both methods return null when no
 * loaded ship manages the position.
 */
package com.misator.heavybullet.shiprepairer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.joml.primitives.AABBic;
import org.valkyrienskies.core.api.ships.LoadedServerShip;
import org.valkyrienskies.mod.common.VSGameUtilsKt;

public class ShipRepairerUtils {
    public static BlockPos getShipAnchorMin(ServerLevel level, BlockPos machine) {
        LoadedServerShip ship = VSGameUtilsKt.getShipObjectManagingPos(level, machine);
        if (ship == null) return null;
        AABBic aabb = ship.getShipAABB();
        if (aabb == null) return null;
        return new BlockPos(aabb.minX(), aabb.minY(), aabb.minZ());
    }

    public static BlockPos getShipAnchorStable(ServerLevel level, BlockPos machine) {
        LoadedServerShip ship = VSGameUtilsKt.getShipObjectManagingPos(level, machine);
        if (ship == null) return null;

        // Example: machine at (10, 64, 10) with a stored offset of (-3, -2, -5) gives an anchor of
        // (7, 62, 5); with no entry or offset, the AABB minimum is used and may itself be null.
        ShipBlueprintSavedData.Entry e = ShipBlueprintSavedData.get(level).getForShip(level, ship.getId());
        BlockPos offsetLocal = (e == null) ? null : e.anchorOffsetLocal();
        if (offsetLocal == null) {
            return getShipAnchorMin(level, machine);
        }

        return new BlockPos(
                machine.m_123341_() + offsetLocal.m_123341_(),
                machine.m_123342_() + offsetLocal.m_123342_(),
                machine.m_123343_() + offsetLocal.m_123343_()
        );
    }
}
