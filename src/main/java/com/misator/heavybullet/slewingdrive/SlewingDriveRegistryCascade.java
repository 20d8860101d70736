/*
 * Takes apart a branch of the pseudo-ship tree from its leaves toward its root, one layer at a
 * time. beginCascadeForBranch splits the branch's descendants into layers so that no node comes
 * before its children, then appends the branch root as the last layer. It asks the drive block of
 * every pseudo ship in the first layer to disassemble. Each time a pseudo ship is unregistered,
 * onUnregisterPseudo removes it from the layer's awaiting set; once that set is empty the next
 * layer is launched. A cascade's state is keyed by root id and branch root id and is dropped when
 * its layers run out.
 */
package com.misator.heavybullet.slewingdrive;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.slf4j.Logger;

/** Cascade (leaf→root) disassembly orchestration. */
final class SlewingDriveRegistryCascade {

    // Logical per-branch cascade state.
    private static final class BranchKey {
        /**
         * Identifies a cascade by the tree's root parent id together with the branch root being
         * taken apart.
         */
        final long rootId;
        final long branchRootId;

        BranchKey(long rootId, long branchRootId) {
            this.rootId = rootId;
            this.branchRootId = branchRootId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof BranchKey that)) return false;
            return this.rootId == that.rootId && this.branchRootId == that.branchRootId;
        }

        @Override
        public int hashCode() {
            return Objects.hash(rootId, branchRootId);
        }
    }

    private static final class CascadeState {

        final BranchKey key;
        /**
         * Head layer is the one currently being disassembled. It is removed only when that layer
         * finishes.
         */
        final Deque<List<Long>> layers = new ArrayDeque<>();
        /**
         * Ids from the head layer whose disassembly was requested but which have not yet been
         * unregistered.
         */
        final Set<Long> awaiting = new HashSet<>();
        /**
         * Set once layers are filled, so later begin calls for the same key leave the running
         * cascade untouched.
         */
        boolean started = false;

        CascadeState(BranchKey key) {
            this.key = key;
        }
    }

    // Tracks all active cascades per branch.
    private final Map<BranchKey, CascadeState> cascadeByBranch = new ConcurrentHashMap<>();

    private final SlewingDriveRegistry reg;
    private final SlewingDriveRegistryMaintenance maintenance;
    private final Logger logger;

    SlewingDriveRegistryCascade(SlewingDriveRegistry reg, SlewingDriveRegistryMaintenance maintenance, Logger logger) {
        this.reg = reg;
        this.maintenance = maintenance;
        this.logger = logger;
    }

    boolean isCascadeRunningForRoot(long rootId) {
        // Id 0 is treated as no ship throughout this class. Otherwise the scan is linear over all
        // active branch keys.
        if (rootId == 0L) return false;
        for (BranchKey key : cascadeByBranch.keySet()) {
            if (key.rootId == rootId) return true;
        }
        return false;
    }

    void onUnregisterPseudo(long pseudoId) {
        if (pseudoId == 0L) return;

        // Remove from waiting sets for all active cascades.
        List<BranchKey> readyKeys = new ArrayList<>();
        // Iterates over a copy of the entries. Ready keys are advanced only after the loop,
        // because advancing can remove map entries. One pseudo id may be awaited by several
        // cascades.
        for (Map.Entry<BranchKey, CascadeState> e : new ArrayList<>(cascadeByBranch.entrySet())) {
            CascadeState cs = e.getValue();
            if (cs == null) continue;

            if (cs.awaiting.remove(pseudoId)) {
                if (cs.awaiting.isEmpty()) readyKeys.add(e.getKey());
            }
        }

        for (BranchKey k : readyKeys) proceedCascadeLayer(k);
    }

    /**
     * Starts a leaf→root cascade for a specific branch root.
     *
     * @return true if the cascade was started or is already running (deferred disassembly), false if the arguments are invalid.
     */
    boolean beginCascadeForBranch(ServerLevel level, long rootParentId, long branchRootId) {
        if (level == null || rootParentId == 0L || branchRootId == 0L) return false;

        // Refreshes the registry first so that the descendant set and the children lookups below
        // reflect current links.
        reg.refresh(level);

        Set<Long> subtree = reg.collectAllDescendants(branchRootId);
        Deque<List<Long>> layers = buildLayersLeafToRoot(subtree);

        // Include branch root as final layer to disassemble last.
        layers.addLast(List.of(branchRootId));

        BranchKey key = new BranchKey(rootParentId, branchRootId);
        CascadeState cs = cascadeByBranch.get(key);
        if (cs == null) {
            CascadeState created = new CascadeState(key);
            // putIfAbsent resolves a race between two callers creating state for the same key;
            // both end up with the same state object.
            CascadeState prev = cascadeByBranch.putIfAbsent(key, created);
            cs = prev != null ? prev : created;
        }

        if (cs.started) {
            logger.info("SlewingDriveRegistryCascade: beginCascadeForBranch already started rootId={} branchRootId={}",
                    rootParentId, branchRootId);
            return true;
        }

        // Layers are copied into the state as immutable lists, replacing any leftovers, before the
        // first layer is launched.
        cs.layers.clear();
        for (List<Long> layer : layers) cs.layers.addLast(List.copyOf(layer));
        cs.started = true;

        launchCascadeLayer(level, key);
        return true;
    }

    /** Disassemble all branch roots under the given parent, respecting per-branch drive layers. */
    void requestDisassemblyOfAllBranches(ServerLevel level, long parentId) {
        if (level == null || parentId == 0L) return;

        reg.refresh(level);

        Set<Long> kids = new HashSet<>(reg.getChildren(parentId));
        if (kids.isEmpty()) return;

        long rootId = reg.findRootParentId(parentId);
        for (long childId : kids) {
            // beginCascadeForBranch returns false only for a null level or a zero id, and only
            // then is the child disassembled directly.
            boolean deferred = beginCascadeForBranch(level, rootId, childId);
            if (!deferred) {
                requestDisassemblyDirect(level, childId, "packing_guard");
            }
        }
    }

    private Deque<List<Long>> buildLayersLeafToRoot(Set<Long> subtree) {
        Deque<List<Long>> out = new ArrayDeque<>();
        Set<Long> remaining = new HashSet<>(subtree);
        if (remaining.isEmpty()) return out;

        // Example: with children B→C and B→D in the subtree {B, C, D}, the first pass yields [C,
        // D] and the second yields [B].
        while (!remaining.isEmpty()) {
            List<Long> leaves = new ArrayList<>();

            for (long n : remaining) {
                // A node is in this layer if none of its children are still present in `remaining`.
                boolean hasChildInside = false;
                var kids = reg.getChildren(n);
                if (kids != null && !kids.isEmpty()) {
                    for (Object o : kids) {
                        if (!(o instanceof Long ch)) continue;
                        if (remaining.contains(ch)) {
                            hasChildInside = true;
                            break;
                        }
                    }
                }
                if (!hasChildInside) leaves.add(n);
            }

            // If every remaining node still has a child inside, as in a cycle, no layer can be
            // formed. Those nodes are dropped from the result.
            if (leaves.isEmpty()) {
                // Safety fallback to avoid infinite loop on bad data.
                break;
            }

            out.addLast(List.copyOf(leaves));
            remaining.removeAll(leaves);
        }

        return out;
    }

    private void launchCascadeLayer(ServerLevel level, BranchKey key) {
        CascadeState cs = cascadeByBranch.get(key);
        if (cs == null) return;

        if (cs.layers.isEmpty()) {
            cascadeByBranch.remove(key);
            return;
        }

        List<Long> layer = cs.layers.peekFirst();
        // The awaiting set is filled before any request is made, so an unregister arriving during
        // the loop is already matched.
        cs.awaiting.clear();
        cs.awaiting.addAll(layer);

        for (long pseudoId : layer) {
            boolean ok = requestDisassemblyToPseudoDrive(level, pseudoId, false);
            // A false result means no drive block could be asked, so that id is not awaited. A
            // true result means only that the request was made.
            if (!ok) {
                // If we could not even request, do not block the cascade forever.
                cs.awaiting.remove(pseudoId);
            }
        }

        // When nothing in the layer could be requested, the next layer starts at once. This
        // recursion continues until a layer has something to wait for or the layers run out.
        if (cs.awaiting.isEmpty()) {
            // Nothing queued successfully; advance immediately.
            proceedCascadeLayer(key);
        }
    }

    private boolean requestDisassemblyToPseudoDrive(ServerLevel fallbackLevel, long pseudoId, boolean allowRescan) {
        SlewingDriveRegistry.DriveRef dr = reg.pseudoToDrive.get(pseudoId);
        if (dr == null || dr.block() == null) {
            // A missing drive reference gets exactly one rescan and retry. allowRescan=true on the
            // retry stops further recursion.
            if (!allowRescan && maintenance.rescanDriveRefForPseudo(pseudoId, fallbackLevel)) {
                return requestDisassemblyToPseudoDrive(fallbackLevel, pseudoId, true);
            }
            return false;
        }

        ServerLevel lvl = dr.block() == null ? null : dr.block().level();
        // Prefers the level recorded with the drive reference and falls back to the caller's
        // level.
        if (lvl == null) lvl = fallbackLevel;
        if (lvl == null) return false;

        BlockPos pos = dr.block().pos();
        try {
            BlockEntity be = lvl.m_7702_(pos);
            if (be instanceof SlewingDriveBlockEntity sbe) {
                sbe.requestDisassemblyFromRegistry(lvl);
                return true;
            }
        } catch (Throwable t) {
            logger.info("SlewingDriveRegistryCascade: requestDisassemblyToPseudoDrive getBlockEntity failed pseudoId={} drivePos={} err={}",
                    pseudoId, pos, t.toString());
        }

        // The drive reference exists but its block entity is missing or of another type, so the
        // reference may be stale. One rescan is attempted, as above.
        if (!allowRescan && maintenance.rescanDriveRefForPseudo(pseudoId, lvl)) {
            return requestDisassemblyToPseudoDrive(fallbackLevel, pseudoId, true);
        }

        return false;
    }

    private void proceedCascadeLayer(BranchKey key) {
        CascadeState cs = cascadeByBranch.get(key);
        if (cs == null) return;

        // Drops the layer that just finished. If the deque is already empty, launchCascadeLayer
        // then removes the cascade.
        if (!cs.layers.isEmpty()) cs.layers.removeFirst();

        // Unregister callbacks carry no level, so any loaded level is looked up to continue.
        // Without one the cascade is abandoned.
        ServerLevel any = maintenance.findAnyLevel();
        if (any != null) {
            launchCascadeLayer(any, key);
        } else {
            logger.info("SlewingDriveRegistryCascade: cascade aborted (no any level) rootId={} branchRootId={}",
                    key.rootId, key.branchRootId);
            cascadeByBranch.remove(key);
        }
    }

    void requestDisassemblyDirect(ServerLevel fallbackLevel, long pseudoId) {
        requestDisassemblyToPseudoDrive(fallbackLevel, pseudoId, false);
    }

    void requestDisassemblyDirect(ServerLevel fallbackLevel, long pseudoId, String reason) {
        // The reason is currently unused.
        requestDisassemblyDirect(fallbackLevel, pseudoId);
    }
}
