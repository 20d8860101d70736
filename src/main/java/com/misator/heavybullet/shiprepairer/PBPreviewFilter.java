/*
 * Works on the client, narrowing the blueprint Portable Blueprints is currently visualizing so
 * only entries not yet matched in the world remain. It rewrites the solid and non-solid maps,
 * recomputes obstacles from what is left, and asks for the preview to be prepared again. When the
 * anchor belongs to a Valkyrien Skies ship, the ship-to-world transform goes to the obstacle
 * computation.
 */
package com.misator.heavybullet.shiprepairer;

import com.misator.heavybullet.portableblueprints.PBBlueprintDataUtil;
import com.misator.heavybullet.portableblueprints.PBReflectionCache;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4dc;
import org.valkyrienskies.core.api.ships.Ship;
import org.valkyrienskies.mod.common.VSGameUtilsKt;

/**
 * Client-side filter for Portable Blueprints preview:
 * - Keeps only blocks whose target block is not yet present at the matching world position.
 * - Updates PBPreviewObstacles for the anchor from the filtered entries.
 *
 * The filtering is done per anchor.
 */
public class PBPreviewFilter {

    /**
     * Returns false when the anchor, the client level or the visualized blueprint is missing;
     * otherwise true, even if no entry was removed.
     */
    public static boolean tryFilterMissingOnly(BlockPos anchor) {
        if (anchor == null) return false;

        Minecraft mc = Minecraft.m_91087_();
        Level level = mc != null ? mc.f_91073_ : null;
        if (level == null) return false;

        Ship ship = VSGameUtilsKt.getShipManagingPos(level, anchor);
        // Null when no ship manages the anchor; only the obstacle computation uses this transform.
        Matrix4dc shipToWorld = ship != null ? ship.getTransform().getShipToWorld() : null;

        Object bd = PBReflectionCache.getVisualizeBlueprintDatasOrNull();
        if (bd == null) return false;

        BlockPos bdOffset = PBReflectionCache.getBlueprintOffset(bd);

        Map<Integer, Map<String, String>> solids = PBReflectionCache.getBlocksData(bd);
        Map<Integer, Map<String, String>> nonsolids = PBReflectionCache.getNotSolidBlocksData(bd);

        Map<Integer, Map<String, String>> filteredSolids = filterMap(level, anchor, shipToWorld, solids, bdOffset);
        Map<Integer, Map<String, String>> filteredNonSolids = filterMap(level, anchor, shipToWorld, nonsolids, bdOffset);

        // filterMap returns null only for null input, so a missing map is left unchanged; an empty
        // map is written back as the same map.
        if (filteredSolids != null) {
            PBReflectionCache.setBlocksData(bd, filteredSolids);
        }
        if (filteredNonSolids != null) {
            PBReflectionCache.setNotSolidBlocksData(bd, filteredNonSolids);
        }

        // Compute obstacles only for filtered missing entries.
        List<Vec3i> obstacles = PBPreviewObstacles.computeObstaclesLocal(level, anchor, bdOffset, filteredSolids, filteredNonSolids, shipToWorld);
        // Obstacles are stored per anchor, replacing any earlier list for it.
        PBPreviewObstacles.set(anchor, obstacles);

        // Make PB prepare its preview rendering again.
        PBReflectionCache.setRenderPreparedFalseIfSupported();

        return true;
    }

    private static Map<Integer, Map<String, String>> filterMap(Level level, BlockPos anchor, Matrix4dc shipToWorld,
                                                              Map<Integer, Map<String, String>> src,
                                                              BlockPos bdOffset) {
        // Layer order and entry order are kept by LinkedHashMap, and a layer with no missing
        // entries is left out of the result.
        if (src == null || src.isEmpty()) return src;

        Map<Integer, Map<String, String>> out = new LinkedHashMap<>();

        for (Map.Entry<Integer, Map<String, String>> layer : src.entrySet()) {
            Map<String, String> inner = layer.getValue();
            if (inner == null || inner.isEmpty()) continue;

            Map<String, String> kept = new LinkedHashMap<>();

            for (Map.Entry<String, String> e : inner.entrySet()) {
                String posStr = e.getKey();
                String blockData = e.getValue();
                // Skipped entries are dropped from the output, not kept: a blank position or data,
                // an unparsed position, a blank bid or an unresolved state all remove the entry
                // from the preview.
                if (posStr == null || posStr.isBlank()) continue;
                if (blockData == null || blockData.isBlank()) continue;

                // Parse local pos and normalize by BlueprintDatas.offset
                Vec3i raw = PBReflectionCache.vec3iFromString(posStr);
                if (raw == null) continue;

                Vec3i local = PBBlueprintDataUtil.normalizeLocal(raw, bdOffset);

                // Extract desired bid/props
                String bid = PBBlueprintDataUtil.extractBid(blockData);
                if (bid == null || bid.isBlank()) continue;

                String propsStr = PBBlueprintDataUtil.extractProps(blockData);
                BlockState targetState = PBReflectionCache.resolveTargetState(bid, propsStr);
                if (targetState == null) continue;

                // The world position comes from the anchor and normalized local offset; null is
                // passed as the transform here, not shipToWorld.
                BlockPos worldPos = PBPreviewObstacles.resolveWorldPos(anchor, local, null);

                BlockState current = level.m_8055_(worldPos);
                // An entry counts as placed when m_60734_ on the current state returns the same
                // object (==) as on the target state; a null current state counts as missing.
                boolean alreadyPlaced = current != null && current.m_60734_() == targetState.m_60734_();

                if (!alreadyPlaced) {
                    // Keep missing entry as-is
                    kept.put(posStr, blockData);
                }
            }

            if (!kept.isEmpty()) {
                out.put(layer.getKey(), kept);
            }
        }

        return out;
    }
}
