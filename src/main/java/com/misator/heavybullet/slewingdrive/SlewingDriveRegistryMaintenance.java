/*
 * Runs the slewing-drive registry's heavy housekeeping passes over the maps held by
 * SlewingDriveRegistry: pseudoToDrive, driveBlockToPseudo, pseudoToParent, parentToChildren,
 * ships, standbyWanted and per-pseudo bookkeeping. refresh calls the passes in a fixed order.
 * First, parent links are rebuilt from what drive block entities remember. Then expired
 * reservations, dead ships and pseudo-ships whose drive block is gone are handled, and
 * parent/child sets are pruned against the parent mapping. Last, depth and child-count limits
 * trigger disassembly. Liveness comes from scanning every level's ship world, and
 * rescanDriveRefForPseudo walks a pseudo-ship's blocks to re-point a lost drive reference.
 */
package com.misator.heavybullet.slewingdrive;

import com.misator.heavybullet.ModBlocks;
import com.misator.heavybullet.config.ModConfigHandler;
import com.misator.heavybullet.slewingdrive.move.ShipBlockEnumerator;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.slf4j.Logger;
import org.valkyrienskies.core.api.ships.ServerShip;
import org.valkyrienskies.mod.common.VSGameUtilsKt;

final class SlewingDriveRegistryMaintenance {
    private final SlewingDriveRegistry reg;
    private final Logger logger;

    SlewingDriveRegistryMaintenance(SlewingDriveRegistry reg, Logger logger) {
        this.reg = reg;
        this.logger = logger;
    }

    /**
     * Relinking runs first so the pruning and limit passes after it see any links it re-creates.
     * Each pass swallows its own Throwable, so one failing pass does not skip the passes after it.
     */
    void refresh(ServerLevel level) {
        // Heavy ops only.
        try { restoreHierarchyFromLoadedDriveRefs(level); } catch (Throwable ignored) {}
        try { cleanupExpiredReservations(); } catch (Throwable ignored) {}
        try { cleanupMissingShips(level); } catch (Throwable ignored) {}
        try { cleanupPseudoWithoutDrives(level); } catch (Throwable ignored) {}
        try { pruneParentChildrenConsistency(); } catch (Throwable ignored) {}
        try { enforceLimits(level); } catch (Throwable ignored) {}
    }

    /**
     * Heavy fallback (cold path): if a pseudo-ship was moved to a new composite/root
     * (or other impossible-link cases) we can still fully recover hierarchy reliably
     * from the driveBE's persisted memory.
     *
     * We intentionally do NOT scan pseudoToParent here.
     */
    void restoreHierarchyFromLoadedDriveRefs(ServerLevel anyLevel) {
        if (anyLevel == null) return;
        if (reg.pseudoToDrive.isEmpty()) return;

        // Snapshot keys but touch only BlockEntities.
        List<Long> pseudos = new java.util.ArrayList<>();
        // Keys are copied first because the healing branch below removes and inserts pseudoToDrive
        // entries while the loop runs. Id 0 is skipped because 0 means "no ship" throughout this
        // class.
        for (Object o : new HashSet<>(reg.pseudoToDrive.keySet())) {
            if (!(o instanceof Long id)) continue;
            if (id == 0L) continue;
            pseudos.add(id);
        }
        if (pseudos.isEmpty()) return;

        for (long pseudoIdKey0 : pseudos) {
            SlewingDriveRegistry.DriveRef dr = reg.pseudoToDrive.get(pseudoIdKey0);
            if (dr == null || dr.block() == null || dr.face() == null) continue;

            // A BlockRef without a level falls back to the caller's level.
            ServerLevel lvl = dr.block().level();
            if (lvl == null) lvl = anyLevel;
            if (lvl == null) continue;

            BlockPos pos = dr.block().pos();
            Direction face = dr.face();
            // Positions that fail the level's m_46749_ check are skipped before any block entity
            // lookup.
            if (pos == null || !lvl.m_46749_(pos)) continue;

            BlockEntity beObj = lvl.m_7702_(pos);
            if (!(beObj instanceof SlewingDriveBlockEntity sbe)) continue;

            SlewingDriveBlockEntity.RegistryLinkSnapshot snap;
            // A snapshot read that throws is treated the same as having no snapshot.
            try { snap = sbe.readRegistryLinkSnapshotForRecovery(); } catch (Throwable t) { snap = null; }
            if (snap == null) continue;

            long rememberedPseudoId = snap.pseudoId();

            // Sanity: ensure remembered pseudo matches the mapping entry we're scanning.
            if (rememberedPseudoId == 0L) continue;
            long pseudoIdKey = pseudoIdKey0;
            // Example: the map holds the drive under key 7 but the block entity remembers 9. Entry
            // 7 is dropped, 9 is mapped to this drive in both directions, and the rest of this
            // iteration uses 9. If the heal throws, pseudoIdKey keeps the old key.
            if (rememberedPseudoId != pseudoIdKey0) {
                // If persistence says otherwise, treat remembered as authoritative and heal mapping.
                try {
                    reg.pseudoToDrive.remove(pseudoIdKey0);
                    SlewingDriveRegistry.BlockRef br = SlewingDriveRegistry.BlockRef.of(lvl, pos);
                    reg.pseudoToDrive.put(rememberedPseudoId, new SlewingDriveRegistry.DriveRef(br, face));
                    reg.driveBlockToPseudo.put(br, rememberedPseudoId);
                    pseudoIdKey = rememberedPseudoId;
                } catch (Throwable ignored) {}
            }

            // If already linked, skip.
            long alreadyParent = reg.getParentIdOf(pseudoIdKey);
            // Only pseudo-ships that currently have no parent are relinked, so an existing link is
            // never overwritten here.
            if (alreadyParent != 0L) continue;

            // A link is rebuilt only when the snapshot records assembly on a parent and names a
            // non-zero parent id.
            if (!snap.assembledOnParent()) continue;
            long parentIdAtAssembly = snap.parentIdAtAssembly();
            if (parentIdAtAssembly == 0L) continue;

            reg.ensureChildMapping(lvl, pseudoIdKey, 0L, parentIdAtAssembly, pos, face, "maintenance_restore_from_be_memory");
        }
    }

    /**
     * Drops reservations at least 5000 ms old by wall-clock time from every ship entry. Example:
     * reserved at 1000 and now 6000 gives 5000, so it is removed. A null timestamp reads as 0, so
     * it is always removed.
     */
    void cleanupExpiredReservations() {
        long now = System.currentTimeMillis();
        for (Object obj : reg.ships.values()) { SlewingDriveRegistry.ShipEntry e = (SlewingDriveRegistry.ShipEntry) obj;
            Iterator<Map.Entry<SlewingDriveRegistry.BlockRef, Long>> it = e.reservedActivationsMs.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<SlewingDriveRegistry.BlockRef, Long> en = it.next();
                long at = en.getValue() == null ? 0L : en.getValue();
                if (now - at >= 5000L) it.remove();
            }
        }
    }

    void cleanupMissingShips(ServerLevel level) {
        // The alive set spans all levels, so a ship in another dimension does not count as
        // missing.
        Set alive = getAliveShipIdsAnyLevel();

        // Remove stale ship entries
        {
            Iterator<Map.Entry<Long, SlewingDriveRegistry.ShipEntry>> it = reg.ships.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Long, SlewingDriveRegistry.ShipEntry> en = it.next();
                if (!alive.contains(en.getKey())) it.remove();
            }
        }

        // NOTE: Cheap fast-path — pseudoToParent only.
        // Full hierarchy recovery from driveBE memory is done in refresh() via restoreHierarchyFromLoadedDriveRefs().
        {
            Iterator<Map.Entry<Long, Long>> ip = reg.pseudoToParent.entrySet().iterator();
            while (ip.hasNext()) {
                Map.Entry<Long, Long> en = ip.next();
                long pseudoId = en.getKey();
                long parentId = en.getValue();

                // A dead pseudo-ship is unlinked from its parent link, standby flag, the parent's
                // child set and its drive ref. The reverse drive-block entry is removed only if it
                // still maps to this pseudo, so a block already re-mapped to another pseudo keeps
                // its mapping.
                if (!alive.contains(pseudoId)) {
                    ip.remove();
                    reg.standbyWanted.remove(pseudoId);
                    Set ch = reg.parentToChildren.get(parentId);
                    if (ch != null) ch.remove(pseudoId);

                    SlewingDriveRegistry.DriveRef dr = reg.pseudoToDrive.remove(pseudoId);
                    if (dr != null && dr.block() != null) {
                        Long mapped = reg.driveBlockToPseudo.get(dr.block());
                        if (mapped != null && mapped == pseudoId) reg.driveBlockToPseudo.remove(dr.block());
                    }

                    reg.driveRefUpdateInProgress.remove(pseudoId);
                    reg.lastReparentAttemptMs.remove(pseudoId);
                }
            }
        }
    }

    /**
     * For each linked pseudo-ship there are three outcomes. A drive block entity still at the
     * stored ref clears standby. Otherwise a block rescan is tried. If the rescan fails, the
     * pseudo-ship is put into standby once.
     */
    void cleanupPseudoWithoutDrives(ServerLevel level) {
        if (reg.pseudoToParent.isEmpty()) return;

        // Snapshot keys first. If the drive block entity is gone, try a rescan of the
        // pseudo-ship's blocks before putting the pseudo-ship into standby.

        for (Object o : new HashSet<>(reg.pseudoToParent.keySet())) {
            if (!(o instanceof Long pseudoObj)) continue;
            long pseudoId = pseudoObj;

            // cheap fast-path: if driveRef still points at a drive BE, clear standby
            SlewingDriveRegistry.DriveRef dr = reg.pseudoToDrive.get(pseudoId);
            boolean ok = false;
            if (dr != null && dr.block() != null) {
                ServerLevel lvl = dr.block().level();
                if (lvl != null) {
                    try {
                        net.minecraft.world.level.block.entity.BlockEntity be = lvl.m_7702_(dr.block().pos());
                        // Only a SlewingDriveBlockEntity at the stored position counts; a lookup
                        // that throws counts as missing.
                        ok = (be instanceof SlewingDriveBlockEntity);
                    } catch (Throwable ignored) {
                        ok = false;
                    }
                }
            }

            if (ok) {
                reg.standbyWanted.remove(pseudoId);
                continue;
            }

            // try recover drive ref (verified against the BE's pseudo id)
            boolean recovered = rescanDriveRefForPseudo(pseudoId, level);
            if (recovered) {
                // Recovered driveRef exists, no standby.
                continue;
            }

            // Set.add returns false when the id is already present, so the physical standby step
            // runs only on the first pass that finds the drive missing. Later passes do nothing
            // until the id leaves the set.
            if (reg.standbyWanted.add(pseudoId)) {
                long parentId = reg.getParentIdOf(pseudoId);
                try {
                    // Without a parent, the pseudo-ship is still flagged for standby, but no
                    // physical standby stage runs.
                    if (parentId != 0L) {
                        SlewingDriveShipControlUtil.enterStandbyChild(level, pseudoId, parentId);
                    }
                } catch (Throwable t) {
                    logger.info("SlewingDriveRegistry: standby enter physical stage failed pseudoId={} err={}", pseudoId, t.toString());
                }
            }
            // else: already standby -> do nothing
        }
    }


    /**
     * Walks parentToChildren and keeps a child only when pseudoToParent points back to this parent
     * and the child is alive. An empty alive set skips the liveness test, so an empty scan does
     * not prune every child. Parents left with an empty or null set are removed.
     */
    void pruneParentChildrenConsistency() {
        // Uses the same alive-ship set as cleanupMissingShips()
        Set alive = getAliveShipIdsAnyLevel();

        Iterator<Map.Entry<Long, Set<Long>>> it = reg.parentToChildren.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, Set<Long>> en = it.next();
            long parentId = en.getKey();
            Set ch = en.getValue();
            if (ch == null || ch.isEmpty()) {
                it.remove();
                continue;
            }

            Iterator ic = ch.iterator();
            while (ic.hasNext()) {
                long childId = (Long) ic.next();

                // If mapping is inconsistent OR child is not alive -> prune fully.
                Long mappedParent = reg.pseudoToParent.get(childId);
                // Example: parent 5 lists child 8 but pseudoToParent maps 8 to 6, so 8 is pruned
                // from 5's set together with its standby flag, drive ref and matching reverse
                // entry.
                boolean ok = (mappedParent != null && mappedParent == parentId) && (alive.isEmpty() || alive.contains(childId));

                if (!ok) {
                    ic.remove();
                    reg.standbyWanted.remove(childId);

                    SlewingDriveRegistry.DriveRef dr = reg.pseudoToDrive.remove(childId);
                    if (dr != null && dr.block() != null) {
                        Long mapped = reg.driveBlockToPseudo.get(dr.block());
                        if (mapped != null && mapped == childId) reg.driveBlockToPseudo.remove(dr.block());
                    }

                    reg.driveRefUpdateInProgress.remove(childId);
                    reg.lastReparentAttemptMs.remove(childId);
                }
            }

            if (ch.isEmpty()) {
                it.remove();
            }
        }
    }

    /**
     * Collects the ids from every level that provides a ship world. Ids added before a level's
     * enumeration throws are kept. With no running server the result is empty.
     */
    Set getAliveShipIdsAnyLevel() {
        java.util.Set<Long> out = new java.util.HashSet<>();
        MinecraftServer srv = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
        if (srv == null) return out;

        for (ServerLevel sl : srv.m_129785_()) {
            if (sl instanceof org.valkyrienskies.mod.common.IShipObjectWorldServerProvider provider) {
                org.valkyrienskies.core.internal.world.VsiServerShipWorld shipWorld = provider.getShipObjectWorld();
                if (shipWorld == null) continue;
                try {
                    for (ServerShip ss : shipWorld.getAllShips()) {
                        if (ss != null) out.add(ss.getId());
                    }
                } catch (Throwable ignored) {}
            }
        }
        return out;
    }

    void enforceLimits(ServerLevel level) {
        // Depth limit: configurable MAX levels (root=depth0)
        int maxDepth = 2;
        // If the config read fails, the depth limit stays at 2.
        try {
            maxDepth = (Integer) ModConfigHandler.COMMON.slewingDriveMaxChainDepth.get();
        } catch (Throwable ignored) {}

        // enforce max depth by disassembling pseudo-ships at too-deep levels
        List overDepth = new java.util.ArrayList<>();
        // Over-deep ids are collected first and disassembled afterwards, so the parent map is not
        // changed while its keys are being walked.
        for (Object o : new HashSet<>(reg.pseudoToParent.keySet())) {
            if (!(o instanceof Long pseudoObj)) continue;
            long pseudoId = pseudoObj;

            int d = reg.computeDepth(pseudoId); // self depth under real root (root=0)
            long rootId = reg.findRootParentId(pseudoId);
            boolean rootIsPseudo = reg.pseudoToDrive.containsKey(rootId) && !reg.pseudoToParent.containsKey(rootId);

            // depth counts pseudo/composite layers; real base root (ground) isn't counted
            int effectiveDepth = d + (rootIsPseudo ? 1 : 0);
            if (effectiveDepth > maxDepth) overDepth.add(pseudoId);
        }
        for (Object o : overDepth) {
            long pseudoId = (Long) o;
            long rootId = reg.findRootParentId(pseudoId);
            // When the registry does not defer the branch to a cascade from its root, the
            // pseudo-ship is disassembled directly.
            boolean deferred = reg.beginCascadeForBranch(level, rootId, pseudoId);
            if (!deferred) {
                reg.requestDisassemblyDirect(level, pseudoId);
            }
        }

        // children limit: configurable
        int limitRoot = 2;
        try {
            // Negative config values clamp to 0; a failed read falls back to 2.
            limitRoot = Math.max(0, ((Integer) com.misator.heavybullet.config.ModConfigHandler.COMMON.slewingDriveMaxActiveChildrenPerParent.get()).intValue());
        } catch (Throwable ignored) {
            limitRoot = 2;
        }
        int limitChild = 1;
        try {
            limitChild = Math.max(0, ((Integer) com.misator.heavybullet.config.ModConfigHandler.COMMON.slewingDriveMaxChildrenPerChild.get()).intValue());
        } catch (Throwable ignored) {
            limitChild = 1;
        }

        // Entries are copied because disassembly requests may change parentToChildren during the
        // loop.
        for (Object entryObj : new java.util.ArrayList<>(reg.parentToChildren.entrySet())) {
            Map.Entry entry = (Map.Entry) entryObj;
            long parentId = (Long) entry.getKey();
            Set kids = (Set) entry.getValue();
            if (kids == null || kids.isEmpty()) continue;

            int parentDepth = reg.computeDepth(parentId); // parent depth; root=0
            // Only a real root (effective depth 0) gets limitRoot; a pseudo root
            // (mapped drive but no parent) counts one level deeper and gets limitChild.
            boolean isRootPseudo = (!reg.pseudoToParent.containsKey(parentId) && reg.pseudoToDrive.containsKey(parentId));
            int effectiveParentDepth = parentDepth + (isRootPseudo ? 1 : 0);
            // Example: a parent at depth 0 with no drive is a real root and gets limitRoot. A
            // parentless parent that has a drive counts as depth 1 and gets limitChild.
            int limit = (effectiveParentDepth == 0) ? limitRoot : limitChild;
            if (limit < 0) limit = 0;

            if (kids.size() <= limit) continue;

            // disassemble extras (highest ids first)
            java.util.List<Long> list = new java.util.ArrayList<>(kids);
            // Sorting descending and cutting at limit keeps the limit highest ids and disassembles
            // the rest. Example: kids {3, 9, 5} with limit 1 sort to [9, 5, 3], so 9 stays and 5
            // and 3 are disassembled.
            list.sort(Comparator.comparingLong(Long::longValue).reversed());

            List excess = list.subList(Math.min(limit, list.size()), list.size());
            for (Object o : excess) {
                long childId = (Long) o;
                long rootId = reg.findRootParentId(childId);
                boolean deferred = reg.beginCascadeForBranch(level, rootId, childId);
                if (!deferred) {
                    reg.requestDisassemblyDirect(level, childId);
                }
            }
        }
    }

    /**
     * Rescans the blocks of the pseudo-ship for a slewing drive whose block entity reports
     * this pseudoId, and points driveRef (BlockPos/Face) at it.
     *
     * @return true if a drive was found and driveRef was updated.
     */
    boolean rescanDriveRefForPseudo(long pseudoId, ServerLevel anyLevel) {
        // Id 0 never matches a ship, so it is rejected before any level or ship lookup.
        if (pseudoId == 0L) return false;
        ServerLevel lvl = (anyLevel != null) ? anyLevel : findAnyLevel();
        if (lvl == null) return false;

        ServerShip pseudo = findShip(lvl, pseudoId);
        if (pseudo == null) return false;

        // One-element arrays let the lambda record the hit, since it can only capture effectively
        // final locals.
        final BlockPos[] foundPos = new BlockPos[1];
        final Direction[] foundFace = new Direction[1];
        try {
            ShipBlockEnumerator.forEachShipBlockState(lvl, pseudo, (bp, st) -> {
                // The first verified drive wins; later blocks are ignored, although the
                // enumeration itself keeps running.
                if (foundPos[0] != null) return;
                if (st == null) return;
                if (st.m_60734_() != ModBlocks.SLEWING_DRIVE.get()) return;

                // We don't trust stored pseudoId; instead verify via BE getter.
                try {
                    var be = lvl.m_7702_(bp);
                    if (!(be instanceof SlewingDriveBlockEntity sbe)) return;

                    long idFromBe = 0L;
                    try { idFromBe = sbe.getPseudoShipIdForRegistry(lvl); } catch (Throwable ignored) { idFromBe = 0L; }
                    // A drive block on this ship counts only if its block entity reports this
                    // exact pseudoId, so a drive belonging to another pseudo-ship is not adopted.
                    if (idFromBe != pseudoId) return;

                    Direction face = st.m_61143_(SlewingDriveBlock.FACING);
                    foundPos[0] = bp.m_7949_();
                    foundFace[0] = face;
                } catch (Throwable ignored) {}
            });
        } catch (Throwable t) {
            logger.info("SlewingDriveRegistry: rescanDriveRefForPseudo scan threw pseudoId={} err={}", pseudoId, t.toString());
        }

        // Both the position and the facing are needed to build a DriveRef.
        if (foundPos[0] == null || foundFace[0] == null) return false;

        // Writes the new ref in both directions, replacing any previous pseudoToDrive entry for
        // this id.
        SlewingDriveRegistry.BlockRef br = SlewingDriveRegistry.BlockRef.of(lvl, foundPos[0]);
        reg.pseudoToDrive.put(pseudoId, new SlewingDriveRegistry.DriveRef(br, foundFace[0]));
        reg.driveBlockToPseudo.put(br, pseudoId);
        return true;
    }

    /**
     * Returns the first level the server yields, or null when there is no server or the lookup
     * throws.
     */
    ServerLevel findAnyLevel() {
        try {
            MinecraftServer srv = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
            if (srv == null) return null;
            for (ServerLevel sl : srv.m_129785_()) {
                return sl;
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Linear search over all ships of the level's ship world. Returns null when the level has no
     * ship world, no id matches, or enumeration throws.
     */
    ServerShip findShip(ServerLevel level, long shipId) {
        if (level instanceof org.valkyrienskies.mod.common.IShipObjectWorldServerProvider provider) {
            org.valkyrienskies.core.internal.world.VsiServerShipWorld sow = provider.getShipObjectWorld();
            if (sow == null) return null;
            try {
                for (ServerShip ss : sow.getAllShips()) {
                    if (ss != null && ss.getId() == shipId) return ss;
                }
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * Returns 0 when no ship manages the position or the lookup throws, matching the "no ship"
     * value used above.
     */
    long resolveShipIdAt(ServerLevel level, BlockPos pos) {
        try {
            ServerShip s = VSGameUtilsKt.getShipObjectManagingPos(level, pos);
            return s == null ? 0L : s.getId();
        } catch (Throwable ignored) {
            return 0L;
        }
    }
}
