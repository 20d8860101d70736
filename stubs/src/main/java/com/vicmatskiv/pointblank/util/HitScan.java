// Stand-in for Point Blank: only the members this mod calls.
package com.vicmatskiv.pointblank.util;

import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.HitResult;

/**
 * Returns null here, unlike Point Blank, which traces the crosshair ray.
 */
public class HitScan {
    public static HitResult getNearestObjectInCrosshair(Entity entity, float partialTick, double maxDistance, Predicate<Block> isBreakableBlock, Predicate<Block> isPassThroughBlock, List<BlockPos> blockPosToBreakOutput) {
        return null;
    }
}
