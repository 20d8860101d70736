/*
 * Holds, on the client, the obstacle positions found for one blueprint preview anchor, and
 * computes them from blueprint block maps. computeObstaclesLocal turns each usable entry into a
 * normalized local offset, reads the block at anchor + local and keeps the offsets whose current
 * block blocks placement. set stores such a list under an anchor and getFor hands it back only for
 * that same anchor. The anchor key and list are shared static state that all callers see.
 */
package com.misator.heavybullet.shiprepairer;

import com.misator.heavybullet.portableblueprints.PBBlueprintDataUtil;
import com.misator.heavybullet.portableblueprints.PBReflectionCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4dc;
import org.joml.Vector3d;

/**
 * Client-side container for obstacle local positions detected by PortableBlueprints preview.
 */
public final class PBPreviewObstacles {
    private PBPreviewObstacles() {}

    /**
     * Only one anchor's obstacles are held at a time; set replaces both the anchor key and the
     * list, and set and getFor are synchronized so getFor never sees a half-updated pair.
     */
    private static volatile long currentAnchorLong = 0L;
    private static final List<Vec3i> LOCALS = new CopyOnWriteArrayList<>();

    public static synchronized void set(BlockPos anchor, List<Vec3i> locals) {
        // A null anchor is stored as 0L, so a later getFor(null) matches it and returns the stored
        // list.
        currentAnchorLong = anchor == null ? 0L : anchor.m_121878_();
        // Clearing comes first, so a null or empty argument leaves no offsets from the previous
        // anchor behind.
        LOCALS.clear();
        if (locals != null && !locals.isEmpty()) {
            LOCALS.addAll(locals);
        }
    }

    public static synchronized List<Vec3i> getFor(BlockPos anchor) {
        long a = anchor == null ? 0L : anchor.m_121878_();
        // A different anchor gets an immutable empty list; a match gets a fresh ArrayList copy, so
        // callers can change it without touching the stored offsets.
        if (a != currentAnchorLong) return List.of();
        return new ArrayList<>(LOCALS);
    }

    /**
     * Compute list of local obstacles by checking world blocks at anchor + local.
     *
     * - Prima normalizza offset JSON e local (origine corretta).
     * - Poi legge i blocchi in anchor + local (coordinate shipyard se l'anchor è su una ship).
     */
    public static List<Vec3i> computeObstaclesLocal(
            Level level,
            BlockPos anchor,
            BlockPos bdOffset,
            Map<Integer, Map<String, String>> solids,
            Map<Integer, Map<String, String>> nonsolids,
            Matrix4dc shipToWorld
    ) {
        if (level == null || anchor == null) return List.of();
        List<Vec3i> out = new ArrayList<>();
        // Solids are scanned before nonsolids, so offsets come out in that order. An offset
        // present in both maps can be added twice.
        List<Map<Integer, Map<String, String>>> sources = List.of(solids, nonsolids);

        for (Map<Integer, Map<String, String>> src : sources) {
            if (src == null || src.isEmpty()) continue;
            for (var byY : src.entrySet()) {
                Map<String, String> inner = byY.getValue();
                if (inner == null || inner.isEmpty()) continue;
                for (var e : inner.entrySet()) {
                    String posStr = e.getKey();
                    String blockData = e.getValue();
                    // Entries without a position key or block data are skipped rather than counted
                    // as obstacles.
                    if (posStr == null || posStr.isBlank() || blockData == null || blockData.isBlank()) continue;

                    Vec3i raw = PBReflectionCache.vec3iFromString(posStr);
                    if (raw == null) continue;

                    // The offset is normalized against bdOffset before it is added to the anchor.
                    Vec3i local = PBBlueprintDataUtil.normalizeLocal(raw, bdOffset);

                    String bid = PBBlueprintDataUtil.extractBid(blockData);
                    if (bid == null || bid.isBlank()) continue;

                    String propsStr = PBBlueprintDataUtil.extractProps(blockData);
                    BlockState targetState = PBReflectionCache.resolveTargetState(bid, propsStr);
                    // A block id that cannot be resolved to a state is skipped, so it never yields
                    // an obstacle.
                    if (targetState == null) continue;

                    // With a null matrix the position is the plain integer sum, e.g. anchor
                    // (10,64,10) + local (1,0,-2) = (11,64,8).
                    BlockPos worldPos = resolveWorldPos(anchor, local, null);
                    BlockState current = level.m_8055_(worldPos);

                    // Only non-air blocks count, and only the block type is compared, so the same
                    // block in a different state is not an obstacle.
                    boolean obstacle = current != null && !current.m_60795_()
                            && current.m_60734_() != targetState.m_60734_();

                    // Replaceable blocks are not obstacles
                    if (obstacle && PBReflectionCache.isReplaceable(current)) obstacle = false;

                    // The normalized local offset is stored, not the world position, matching what
                    // set and getFor hold.
                    if (obstacle) out.add(local);
                }
            }
        }
        return out;
    }

    public static BlockPos resolveWorldPos(BlockPos anchor, Vec3i local, Matrix4dc shipToWorld) {
        int sx = anchor.m_123341_() + local.m_123341_();
        int sy = anchor.m_123342_() + local.m_123342_();
        int sz = anchor.m_123343_() + local.m_123343_();
        // Without a matrix the summed coordinates are returned as they are.
        if (shipToWorld == null) return new BlockPos(sx, sy, sz);
        try {
            Vector3d w = shipToWorld.transformPosition(new Vector3d(sx, sy, sz), new Vector3d());
            // The transformed double coordinates are turned back into a block position.
            return BlockPos.m_274561_(w.x, w.y, w.z);
        } catch (Throwable ignored) {
            // If the transform throws, the untransformed sum is used instead.
            return new BlockPos(sx, sy, sz);
        }
    }
}
