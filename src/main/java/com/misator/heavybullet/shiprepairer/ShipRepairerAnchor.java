/*
 * Picks the position used as a repairer's blueprint anchor, trying in order the block entity's
 * current anchor, the ship's stable anchor from ShipRepairerUtils, the block entity's stored min
 * corner, and finally bePos itself.
 */
package com.misator.heavybullet.shiprepairer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class ShipRepairerAnchor {

    private ShipRepairerAnchor() {}

    public static BlockPos resolveStable(ServerLevel level, BlockPos bePos, ShipRepairerBlockEntity be) {
        if (be != null) {
            BlockPos a = be.getCurrentAnchor();
            if (a != null) return a;
        }

        if (level != null && bePos != null) {
            BlockPos a = ShipRepairerUtils.getShipAnchorStable(level, bePos);
            if (a != null) return a;
        }

        if (be != null) {
            BlockPos a = be.getStoredMin();
            if (a != null) return a;
        }

        return bePos;
    }
}
