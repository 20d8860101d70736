/*
 * Counts the blueprint blocks that differ from the world: it loads the owner's named blueprint,
 * walks its normalized blocks, maps each one onto a world position from the anchor, and compares
 * it with the block state currently there.
 */
package com.misator.heavybullet.shiprepairer;

import com.misator.heavybullet.portableblueprints.PBBlueprintDataUtil;
import com.misator.heavybullet.portableblueprints.PBBlueprintDatasLoader;
import com.misator.heavybullet.portableblueprints.PBBlueprintTraversal;
import com.misator.heavybullet.portableblueprints.PBReflectionCache;
import com.misator.heavybullet.util.BlockStateUtil;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

public class ShipRepairerWorldDiff {

    /**
     * Counts how many blocks in the blueprint DO NOT match the current world at anchor.
     */
    public static int countPreviewMissing(ServerLevel level, UUID owner, String blueprintName, BlockPos anchor) {
        // A result of 0 also comes from any null or blank input and from a blueprint that fails to
        // load, so 0 does not prove that everything matches.
        if (level == null || owner == null || blueprintName == null || blueprintName.isBlank() || anchor == null) return 0;
        Object bd = PBBlueprintDatasLoader.loadDatasBestEffort(level, owner, blueprintName);
        if (bd == null) return 0;

        BlockPos bdOffset = PBReflectionCache.getBlueprintOffset(bd);
        // The count is kept in a single-element array because the lambda cannot assign a captured
        // local variable.
        int[] count = new int[] { 0 };

        PBBlueprintTraversal.forEachNormalizedBlock(bd, bdOffset, (localNorm, targetState) -> {
            // Entries without a target state, or without a world position, are skipped and never
            // counted as missing.
            if (targetState == null) return;

            BlockPos worldPos = PBBlueprintDataUtil.resolveWorldPos(anchor, localNorm);
            if (worldPos == null) return;

            BlockState current = level.m_8055_(worldPos);
            // The comparison uses equalIgnoringPowered, so differences that helper ignores are not
            // counted.
            if (!BlockStateUtil.equalIgnoringPowered(current, targetState)) {
                count[0]++;
            }
        });

        return count[0];
    }

}
