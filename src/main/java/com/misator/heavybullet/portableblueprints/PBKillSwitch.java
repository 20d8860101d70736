/*
 * Stops an in-progress Portable Blueprints build in three steps: it marks the owner as killed in
 * that dimension for a short time, drops queued block placements inside the given region, and
 * removes matching entries from the structure queue. Other code polls isOwnerKillActive to refuse
 * work while the deadline has not passed. The kill deadlines sit in a concurrent map keyed by
 * dimension and owner, and the two queues are reached through PBReflectionCache and
 * MixinBlueprintAccessor. Structure removal tries narrower matches first and widens only when
 * nothing was removed.
 */
package com.misator.heavybullet.portableblueprints;

import com.misator.heavybullet.mixin.portableblueprints.MixinBlueprintAccessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

/**
 * Stops block placement of a Portable Blueprints build.
 *
 * - Activates a time-limited per-owner kill flag.
 * - Purges pending scheduled placements inside the given region.
 * - Removes matching entries from the PB structure queue.
 *
 * SAFETY:
 * - If anchor is available, we first remove ONLY structure entries that match anchor+name.
 */
public final class PBKillSwitch {

    private PBKillSwitch() {}

    // How long the owner kill-switch stays active.
    private static final long OWNER_KILL_TTL_MS = 15_000L;

    /**
     * Maps each dimension and owner pair to the epoch millisecond at which its kill expires. A
     * later activation overwrites the earlier deadline, so it extends the kill instead of
     * stacking.
     */
    private static final ConcurrentHashMap<KillKey, Long> OWNER_KILL_UNTIL_MS = new ConcurrentHashMap<>();

    private record KillKey(ResourceLocation dimension, UUID owner) {}

    /** True while the kill-switch for this owner in this dimension has not expired. */
    public static boolean isOwnerKillActive(ServerLevel level, UUID owner) {
        // Expired entries are removed lazily here rather than by a timer. For example, a kill set
        // at t=1000 holds until 16000, and a check at exactly 16000 already returns false because
        // the test is until <= now.
        if (level == null || owner == null) return false;
        long now = System.currentTimeMillis();
        KillKey key = new KillKey(level.m_46472_().m_135782_(), owner);
        Long until = OWNER_KILL_UNTIL_MS.get(key);
        if (until == null) return false;
        if (until <= now) {
            // The two-argument remove deletes only if the stored deadline is still the one that
            // was read. A concurrent re-activation with a later deadline is therefore kept.
            OWNER_KILL_UNTIL_MS.remove(key, until);
            return false;
        }
        return true;
    }

    private static void activateOwnerKill(ServerLevel level, UUID owner) {
        if (level == null || owner == null) return;
        long now = System.currentTimeMillis();
        long until = now + OWNER_KILL_TTL_MS;
        OWNER_KILL_UNTIL_MS.put(new KillKey(level.m_46472_().m_135782_(), owner), until);
    }

    public static void cancelBuildFor(ServerLevel level,
                                     UUID owner,
                                     String blueprintName,
                                     BlockPos anchor,
                                     BlockPos regionMin,
                                     BlockPos regionMax) {
        cancelBuildFor(level, owner, blueprintName, anchor, regionMin, regionMax, null);
    }

    /**
     * Block placements in the region are always purged. Structure removal then stops at the first
     * pass that removes anything: anchor plus the given filters, then owner plus name, then name
     * alone. A null owner skips the kill flag.
     */
    public static void cancelBuildFor(ServerLevel level,
                                     UUID owner,
                                     String blueprintName,
                                     BlockPos anchor,
                                     BlockPos regionMin,
                                     BlockPos regionMax,
                                     String source) {
        if (level == null) return;

        // Activate owner-based kill-switch
        if (owner != null) {
            activateOwnerKill(level, owner);
        }

        // Purge any scheduled placements covering the region
        removeFromPlaceBlocks(level, regionMin, regionMax);

        // Prefer anchor-bound removal when we have it
        int removedStructStrict = removeFromStructureQueue(level, owner, blueprintName, anchor);
        // A null owner or name in this first pass matches any entry. Without an anchor, it is
        // effectively an owner plus name match.
        if (removedStructStrict != 0) return;

        // Fallback: remove by owner+name
        if (owner != null && blueprintName != null && !blueprintName.isBlank()) {
            int removedStructOwnerName = removeFromStructureQueue(level, owner, blueprintName, null);
            if (removedStructOwnerName != 0) return;
        }

        // Final fallback: remove by name only
        if (blueprintName != null && !blueprintName.isBlank()) {
            removeFromStructureQueue(level, null, blueprintName, null);
        }
    }

    /**
     * Does nothing when either corner is null. Only placements in this same level whose position
     * lies inside the inclusive box are removed.
     */
    private static void removeFromPlaceBlocks(ServerLevel level, BlockPos min, BlockPos max) {
        if (level == null || min == null || max == null) return;

        List<?> list = PBReflectionCache.getPlaceBlocksListOrNull();
        if (list == null || list.isEmpty()) return;

        // Normalize region
        int minX = Math.min(min.m_123341_(), max.m_123341_());
        int minY = Math.min(min.m_123342_(), max.m_123342_());
        int minZ = Math.min(min.m_123343_(), max.m_123343_());

        int maxX = Math.max(min.m_123341_(), max.m_123341_());
        int maxY = Math.max(min.m_123342_(), max.m_123342_());
        int maxZ = Math.max(min.m_123343_(), max.m_123343_());

        // Iterating a copy lets entries be removed from the live list without breaking the loop.
        List<?> snapshot = new ArrayList<>(list);

        for (Object pb : snapshot) {
            if (pb == null) continue;

            Object lvl = PBReflectionCache.getPlaceBlockServerLevelOrNull(pb);
            BlockPos bp = PBReflectionCache.getPlaceBlockPosOrNull(pb);

            if (!(lvl instanceof ServerLevel sl)) continue;
            if (bp == null) continue;
            if (!Objects.equals(sl, level)) continue;

            int x = bp.m_123341_();
            int y = bp.m_123342_();
            int z = bp.m_123343_();

            if (x < minX || x > maxX) continue;
            if (y < minY || y > maxY) continue;
            if (z < minZ || z > maxZ) continue;

            try {
                list.remove(pb);
            } catch (Throwable ignored) {
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static int removeFromStructureQueue(ServerLevel level, UUID owner, String bpName, BlockPos anchor) {
        if (level == null) return 0;

        List<Object> list;
        try {
            list = (List<Object>) (Object) MixinBlueprintAccessor.heavybullet$getStructureDaFare();
        } catch (Throwable ignored) {
            return 0;
        }

        if (list == null || list.isEmpty()) return 0;

        int removed = 0;
        List<Object> snapshot = new ArrayList<>(list);

        for (Object st : snapshot) {
            if (st == null) continue;

            Object lvl = PBReflectionCache.getStructureServerLevelOrNull(st);
            if (!(lvl instanceof ServerLevel sl)) continue;
            if (!Objects.equals(sl, level)) continue;

            Object bd = PBReflectionCache.getStructureBdOrNull(st);

            // Name must match when given
            String stName = PBReflectionCache.getStructureBdNameOrNull(bd);
            // A null name matches every entry, including entries whose own name is null.
            boolean nameOk = (bpName == null) || Objects.equals(bpName, stName);
            if (!nameOk) continue;

            // Owner is optional
            Object ownerObj = PBReflectionCache.getStructureOwnerOrNull(st);
            UUID stOwner = extractOwnerUuid(ownerObj);
            boolean ownerOk = (owner == null) || Objects.equals(owner, stOwner);
            if (!ownerOk) continue;

            // If anchor is available, skip entries with different anchor (do not nuke other builds with same name)
            if (anchor != null) {
                BlockPos stOffset = PBReflectionCache.getStructureBdOffsetOrNull(bd);
                // An entry without a readable offset still matches even when an anchor was given.
                if (stOffset != null && !Objects.equals(anchor, stOffset)) continue;
            }

            try {
                if (list.remove(st)) removed++;
            } catch (Throwable ignored) {
            }
        }

        return removed;
    }

    /**
     * Accepts a Player (using its UUID), a UUID, or a UUID string. Blank or unparsable strings and
     * any other type give null, which then matches only when no owner filter was given.
     */
    private static UUID extractOwnerUuid(Object ownerObj) {
        if (ownerObj == null) return null;

        if (ownerObj instanceof Player p) {
            try {
                return p.m_20148_();
            } catch (Throwable ignored) {
                return null;
            }
        }

        if (ownerObj instanceof UUID u) {
            return u;
        }

        if (ownerObj instanceof String s) {
            try {
                if (s.isBlank()) return null;
                return UUID.fromString(s);
            } catch (Throwable ignored) {
                return null;
            }
        }

        return null;
    }
}
