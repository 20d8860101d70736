package com.misator.heavybullet.slewingdrive;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.spaceeye.vmod.vEntityManaging.ServerLevelExtensionFnsKt;
import net.spaceeye.vmod.vEntityManaging.extensions.Strippable;
import net.spaceeye.vmod.vEntityManaging.types.constraints.DisabledCollisionConstraint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server-side collision gating helper.
 *
 * <p>Collisions between ships are disabled with a {@link DisabledCollisionConstraint}
 * created via {@code ServerLevelExtensionFnsKt.makeVEntity}
 * and removed via {@code ServerLevelExtensionFnsKt.removeVEntity}.
 *
 * <ul>
 *   <li>{@link #disableBetweenPseudoAndRootTree} (ref-counted)</li>
 *   <li>{@link #forgetPseudo} (ref-counted cleanup)</li>
 *   <li>{@link #forceRestoreAllConstraintsTouchingShip(ServerLevel, long, String)} removes recorded vEntityIds and allows re-apply.</li>
 * </ul>
 */
public final class SlewingDriveCollisionGate {

    private static final Logger logger = LoggerFactory.getLogger(SlewingDriveCollisionGate.class);

    private SlewingDriveCollisionGate() {}

    // -------------------------------------------------------------------------
    // Ref counting and constraint bookkeeping
    // -------------------------------------------------------------------------

    /** shipId pair (a<b) -> refcount */
    private static final Map<PairKey, Integer> refCount = new HashMap<>();

    /** pseudoId -> set of pair keys that pseudo currently contributes */
    private static final Map<Long, Set<PairKey>> pseudoToPairs = new HashMap<>();

    /**
     * shipId pair -> set of VEntity ids (usually one per pair) so we can remove them.
     *
     * <p>Even if there are multiple pseudoIds for the same pair, the pair has a single constraint.
     */
    private static final Map<PairKey, Set<Integer>> pairToVEntityIds = new HashMap<>();

    // -------------------------------------------------------------------------
    // Deferred removal
    // -------------------------------------------------------------------------

    private record PendingRemove(long dimKey, int vEntityId, String reason) {}

    /**
     * One queue for all dimensions, guarded by the class lock. Each entry carries a dimKey so a
     * level's tick removes only its own entries.
     */
    private static final ArrayDeque<PendingRemove> pendingRemoveQueue = new ArrayDeque<>();

    /**
     * The key is the hashCode of the dimension's ResourceLocation, or 0 when that is unavailable.
     */
    private static long dimKey(ServerLevel level) {
        if (level == null) return 0L;
        try {
            ResourceLocation id = level.m_46472_().m_135782_();
            return id.hashCode();
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    private static synchronized void enqueueRemove(ServerLevel level, int vEntityId, String reason) {
        if (level == null) return;
        // Id 0 is treated as "no entity" throughout this class and is never queued.
        if (vEntityId == 0) return;
        pendingRemoveQueue.addLast(new PendingRemove(dimKey(level), vEntityId, reason));
    }

    /**
     * Process deferred removals queued for this level.
     */
    public static void tick(ServerLevel level) {
        if (level == null) return;
        final long dk = dimKey(level);

        // Bound the per-tick work to avoid lag spikes.
        int budget = 128;

        while (true) {
            PendingRemove pr;
            synchronized (SlewingDriveCollisionGate.class) {
                if (pendingRemoveQueue.isEmpty()) return;
                PendingRemove peek = pendingRemoveQueue.peekFirst();
                if (peek == null) {
                    pendingRemoveQueue.removeFirst();
                    continue;
                }
                if (peek.dimKey() != dk) {
                    // Not for this dimension; leave it for that tick.
                    return;
                }
                pr = pendingRemoveQueue.removeFirst();
                budget--;
            }

            try {
                ServerLevelExtensionFnsKt.removeVEntity(level, pr.vEntityId());
            } catch (Throwable t) {
                logger.info(
                        "SlewingDriveCollisionGate: deferred removeVEntity failed vEntityId={} reason={} err={}",
                        pr.vEntityId(),
                        pr.reason() == null ? "" : pr.reason(),
                        t.toString()
                );
            }

            if (budget <= 0) return;
        }
    }

    /**
     * Make sure collisions between {@code pseudoId} and the entire root-tree are disabled.
     *
     * @param rootTreeIds ship ids in root-tree at activation time
     */
    public static synchronized void disableBetweenPseudoAndRootTree(ServerLevel level, long pseudoId, Set<Long> rootTreeIds) {
        if (level == null) return;
        if (pseudoId == 0L) return;
        if (rootTreeIds == null || rootTreeIds.isEmpty()) return;

        for (long otherId : rootTreeIds) {
            if (otherId == 0L) continue;
            if (otherId == pseudoId) continue;

            // PairKey orders the ids, so (9, 5) and (5, 9) share one count and one constraint.
            PairKey key = PairKey.of(pseudoId, otherId);
            // Remember that this pseudo contributed to this pair (ref counting); count each pseudo once.
            if (!pseudoToPairs.computeIfAbsent(pseudoId, k -> new HashSet<>()).add(key)) continue;

            int before = refCount.getOrDefault(key, 0);
            int after = before + 1;
            refCount.put(key, after);

            // If already present (before>0), no need to create a second constraint.
            if (before != 0) continue;

            // Create the constraint for a new pair.
            DisabledCollisionConstraint c = new DisabledCollisionConstraint(key.a(), key.b());
            c.addExtension(new Strippable());

            // The constraint's id arrives through this callback, and null or 0 is not recorded.
            // Without a recorded id, the pair stays counted but forgetPseudo has nothing to queue.
            Function1<Integer, Unit> onDone = vEntityId -> {
                if (vEntityId != null && vEntityId != 0) {
                    pairToVEntityIds.computeIfAbsent(key, k -> new HashSet<>()).add(vEntityId);
                }
                return Unit.INSTANCE;
            };

            try {
                ServerLevelExtensionFnsKt.makeVEntity(level, c, onDone);
            } catch (Throwable t) {
                // Roll back ref-count on failure.
                refCount.remove(key);
                Set<PairKey> set = pseudoToPairs.get(pseudoId);
                if (set != null) {
                    set.remove(key);
                    if (set.isEmpty()) pseudoToPairs.remove(pseudoId);
                }
                logger.info(
                        "SlewingDriveCollisionGate: makeVEntity(DisabledCollisionConstraint) failed a={} b={} pseudoId={} err={}",
                        key.a(),
                        key.b(),
                        pseudoId,
                        t.toString()
                );
            }
        }
    }

    /**
     * Remove all collision-disable pairs that involve {@code pseudoId}.
     */
    public static synchronized void forgetPseudo(ServerLevel level, long pseudoId) {
        if (level == null) return;
        if (pseudoId == 0L) return;

        Set<PairKey> keys = pseudoToPairs.remove(pseudoId);
        if (keys == null || keys.isEmpty()) return;

        for (PairKey key : keys) {
            int cnt = refCount.getOrDefault(key, 0);
            // A non-positive count is stale. It is dropped without queuing any constraint removal.
            if (cnt <= 0) {
                refCount.remove(key);
                continue;
            }
            int next = cnt - 1;
            if (next > 0) {
                refCount.put(key, next);
                continue;
            }

            // Refcount hit zero -> remove constraint(s).
            refCount.remove(key);
            Set<Integer> ids = pairToVEntityIds.get(key);
            if (ids == null || ids.isEmpty()) continue;

            // Defer actual removal to tick().
            for (Integer vEntityId : ids) {
                if (vEntityId == null || vEntityId == 0) continue;
                enqueueRemove(level, vEntityId, "forgetPseudo");
            }
            ids.clear();
            pairToVEntityIds.remove(key);
        }
    }

    /**
     * Hard-remove ALL constraints for the given ship pair.
     */
    public static synchronized void forceRemoveAllConstraintsForPair(ServerLevel level, long a, long b, String reason) {
        if (level == null) return;
        if (a == 0L || b == 0L) return;

        final PairKey key = PairKey.of(a, b);

        // Drop refcount immediately.
        refCount.remove(key);

        // Drop all pseudo->pair links that referenced this pair.
        Iterator<Map.Entry<Long, Set<PairKey>>> it = pseudoToPairs.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, Set<PairKey>> e = it.next();
            if (e == null) {
                it.remove();
                continue;
            }
            Set<PairKey> set = e.getValue();
            if (set == null) {
                it.remove();
                continue;
            }
            set.remove(key);
            if (set.isEmpty()) it.remove();
        }

        Set<Integer> ids = pairToVEntityIds.remove(key);
        if (ids == null || ids.isEmpty()) return;

        for (Integer vEntityId : ids) {
            if (vEntityId == null || vEntityId == 0) continue;
            enqueueRemove(level, vEntityId, reason == null ? "forceRemove" : "forceRemove:" + reason);
        }
    }

    /**
     * Records an id without touching refCount. forgetPseudo queues it only once some count for the
     * pair reaches zero, while the force methods remove it regardless.
     */
    static synchronized void registerPairConstraintVEntity(long a, long b, int vEntityId) {
        if (a == 0L || b == 0L) return;
        if (vEntityId == 0) return;
        pairToVEntityIds.computeIfAbsent(PairKey.of(a, b), k -> new HashSet<>()).add(vEntityId);
    }

    /**
     * Remove any recorded collision-disable constraints that touch the given ship id,
     * together with their ref counts and pseudo links, so they can be re-applied.
     */
    public static synchronized void forceRestoreAllConstraintsTouchingShip(ServerLevel level, long shipId, String reason) {
        if (level == null) return;
        if (shipId == 0L) return;

        // Remove recorded constraint vEntities.
        Iterator<Map.Entry<PairKey, Set<Integer>>> it = pairToVEntityIds.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<PairKey, Set<Integer>> e = it.next();
            if (e == null) {
                it.remove();
                continue;
            }
            PairKey key = e.getKey();
            Set<Integer> ids = e.getValue();
            if (key == null || ids == null || ids.isEmpty()) {
                it.remove();
                continue;
            }

            if (!key.touches(shipId)) continue;

            for (Integer vEntityId : ids) {
                if (vEntityId == null || vEntityId == 0) continue;
                enqueueRemove(level, vEntityId, reason == null ? "forceRestoreAll" : "forceRestoreAll:" + reason);
            }
            ids.clear();
            it.remove();

            // Also cleanup refcount so next activation can re-add.
            refCount.remove(key);
        }

        // Drop refcount entries that touch the ship (they may still exist without vEntityIds).
        Iterator<Map.Entry<PairKey, Integer>> itRef = refCount.entrySet().iterator();
        while (itRef.hasNext()) {
            Map.Entry<PairKey, Integer> e = itRef.next();
            if (e == null) {
                itRef.remove();
                continue;
            }
            PairKey k = e.getKey();
            if (k != null && k.touches(shipId)) itRef.remove();
        }

        // Drop pseudo->pairs links.
        Iterator<Map.Entry<Long, Set<PairKey>>> it2 = pseudoToPairs.entrySet().iterator();
        while (it2.hasNext()) {
            Map.Entry<Long, Set<PairKey>> e = it2.next();
            if (e == null) {
                it2.remove();
                continue;
            }
            Set<PairKey> set = e.getValue();
            if (set == null) {
                it2.remove();
                continue;
            }
            set.removeIf(k -> k != null && k.touches(shipId));
            if (set.isEmpty()) it2.remove();
        }
    }

    /**
     * Built through of(), so a <= b always holds.
     */
    private record PairKey(long a, long b) {
        static PairKey of(long x, long y) {
            long lo = Math.min(x, y);
            long hi = Math.max(x, y);
            return new PairKey(lo, hi);
        }

        boolean touches(long shipId) {
            return a == shipId || b == shipId;
        }
    }
}
