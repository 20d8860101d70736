/*
 * Holds the active build boxes shared across threads, keyed by dimension, owner UUID and slot 0 or
 * 1, each linked to a backpack position. register stores a box with its corners sorted and
 * replaces any earlier box under the same key. unregister removes it. find returns the owner and
 * backpack position of a box that contains a given block in the same dimension, or null if none
 * does.
 */
package com.misator.heavybullet.backpack.dockyard;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

public final class DockyardActiveBuildRegions {
    private DockyardActiveBuildRegions() {}

    public record Ctx(UUID owner, BlockPos backpackPos) {}

    private record Key(ResourceLocation dim, UUID owner, int slot) {}
    private record Region(BlockPos min, BlockPos max, BlockPos backpackPos) {}

    private static final Map<Key, Region> REGIONS = new ConcurrentHashMap<>();

    public static void register(ServerLevel level, UUID owner, int slotIndex, BlockPos regionMin, BlockPos regionMax, BlockPos backpackPos) {
        if (level == null || owner == null) return;
        // Other slot indices are ignored without error, so each owner has at most two boxes per
        // dimension.
        if (slotIndex < 0 || slotIndex > 1) return;
        if (regionMin == null || regionMax == null || backpackPos == null) return;
        // normalize bounds
        BlockPos min = new BlockPos(Math.min(regionMin.m_123341_(), regionMax.m_123341_()),
                Math.min(regionMin.m_123342_(), regionMax.m_123342_()),
                Math.min(regionMin.m_123343_(), regionMax.m_123343_()));
        BlockPos max = new BlockPos(Math.max(regionMin.m_123341_(), regionMax.m_123341_()),
                Math.max(regionMin.m_123342_(), regionMax.m_123342_()),
                Math.max(regionMin.m_123343_(), regionMax.m_123343_()));

        // A second register under the same dimension, owner and slot overwrites the first box.
        REGIONS.put(new Key(level.m_46472_().m_135782_(), owner, slotIndex), new Region(min, max, backpackPos));
    }

    public static void unregister(ServerLevel level, UUID owner, int slotIndex) {
        if (level == null || owner == null) return;
        if (slotIndex < 0 || slotIndex > 1) return;
        REGIONS.remove(new Key(level.m_46472_().m_135782_(), owner, slotIndex));
    }

    @Nullable
    public static Ctx find(ServerLevel level, BlockPos placingPos) {
        if (level == null || placingPos == null) return null;
        int x = placingPos.m_123341_();
        int y = placingPos.m_123342_();
        int z = placingPos.m_123343_();
        ResourceLocation dim = level.m_46472_().m_135782_();

        // linear scan over all regions in this dimension; first containing region wins
        for (Map.Entry<Key, Region> e : REGIONS.entrySet()) {
            Key k = e.getKey();
            if (k == null || !dim.equals(k.dim)) continue;
            Region r = e.getValue();
            if (r == null) continue;
            BlockPos min = r.min, max = r.max;
            // Bounds are inclusive on both ends, so a block exactly at min or max is inside.
            if (x < min.m_123341_() || x > max.m_123341_()) continue;
            if (y < min.m_123342_() || y > max.m_123342_()) continue;
            if (z < min.m_123343_() || z > max.m_123343_()) continue;
            return new Ctx(k.owner, r.backpackPos);
        }
        return null;
    }
}
