/*
 * Walks every block entry of a loaded blueprint data object and hands each one to a visitor as a
 * local offset plus a resolved BlockState. Entries from getBlocksData are visited before those
 * from getNotSolidBlocksData. Each entry's key is parsed into a position and normalized against
 * the offset. Its value is split into id and properties by PBBlueprintDataUtil and then resolved
 * through PBReflectionCache.
 */
package com.misator.heavybullet.portableblueprints;

import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Iterates Datas block entries and normalizes coordinates by removing the
 * BD offset from positions that look absolute.
 */
public final class PBBlueprintTraversal {

    private PBBlueprintTraversal() {
    }

    /**
     * Visit normalized local blocks and their resolved BlockState.
     */
    public static void forEachNormalizedBlock(Object blueprintDatas,
                                              @Nullable BlockPos bdOffset,
                                              BiConsumer<Vec3i, BlockState> visitor) {
        if (blueprintDatas == null || visitor == null) return;

        // Either lookup may give null, and visitMap skips a null or empty map, so a blueprint
        // lacking one section still has the other visited.
        Map<Integer, Map<String, String>> blocks = PBReflectionCache.getBlocksData(blueprintDatas);
        Map<Integer, Map<String, String>> notSolid = PBReflectionCache.getNotSolidBlocksData(blueprintDatas);

        visitMap(blocks, bdOffset, visitor);
        visitMap(notSolid, bdOffset, visitor);
    }

    private static void visitMap(@Nullable Map<Integer, Map<String, String>> data,
                                 @Nullable BlockPos bdOffset,
                                 BiConsumer<Vec3i, BlockState> visitor) {
        if (data == null || data.isEmpty()) return;

        // The outer Integer keys are ignored, and only the inner maps from position string to
        // block data are read.
        for (Map<String, String> inner : data.values()) {
            if (inner == null || inner.isEmpty()) continue;

            for (Map.Entry<String, String> e : inner.entrySet()) {
                String posStr = e.getKey();
                String blockData = e.getValue();
                // A bad entry is skipped and the walk goes on; the same holds for positions that
                // don't parse, missing ids and ids that don't resolve.
                if (posStr == null || posStr.isBlank() || blockData == null || blockData.isBlank()) continue;

                Vec3i localRaw = PBReflectionCache.vec3iFromString(posStr);
                if (localRaw == null) continue;

                // With a null offset the raw position is kept unchanged.
                Vec3i localNorm = PBBlueprintDataUtil.normalizeLocal(localRaw, bdOffset);

                String bid = PBBlueprintDataUtil.extractBid(blockData);
                if (bid == null || bid.isBlank()) continue;
                String propsStr = PBBlueprintDataUtil.extractProps(blockData);

                BlockState target = PBReflectionCache.resolveTargetState(bid, propsStr);
                if (target == null) continue;

                visitor.accept(localNorm, target);
            }
        }
    }
}
