/*
 * Lets a caller take one item from the first ShipRepairerBlockEntity among the given positions. It
 * returns (true, centre of that block) on success, and (false, Vec3.f_82478_) when that repairer
 * cannot supply the item. It returns null for missing inputs, when no repairer is among the
 * positions, or when anything throws.
 */
package com.misator.heavybullet.shiprepairer;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Tuple;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

public class ShipRepairerPBHooks {

    /**
     * Only the first repairer found is tried; if it fails, the method returns at once without
     * checking later positions.
     */
    public static Tuple<Boolean, Vec3> tryConsumeFromRepairer(
            ServerLevel level, List<BlockPos> positions, Item target) {
        try {
            if (level == null || positions == null || positions.isEmpty()) return null;
            if (target == null) return null;

            for (BlockPos pos : positions) {
                if (pos == null) continue;
                BlockEntity be = level.m_7702_(pos);
                if (be instanceof ShipRepairerBlockEntity sbe) {
                    boolean ok = sbe.tryConsumeOneItemFromStorage(target);
                    if (!ok) {
                        return new Tuple<>(false, Vec3.f_82478_);
                    }
                    // Gives the block centre; for example, pos (3,64,-2) becomes (3.5,64.5,-1.5).
                    Vec3 at = new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5);
                    return new Tuple<>(true, at);
                }
            }
            return null;
        } catch (Throwable t) {
            return null;
        }
    }
}
