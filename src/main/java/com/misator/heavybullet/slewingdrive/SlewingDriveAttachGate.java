/*
 * Queues and completes the attachment of a pseudo-ship to a parent ship, identified by a pair of
 * ship ids. attach, attachNoBarriers and onTimedBarriersCleared record a PendingAttach in the
 * shared pending map. tick, run for each level, picks up entries whose cooldown has passed and
 * asks vmod through makeVEntity for two ConnectionConstraints. Their ids arrive through callbacks,
 * and finalizeAttach then moves the pair into attachVEntityIds and clears the pseudo-ship's
 * kinematic state. Both maps are guarded by the class lock; detach and detachPseudoAnyParent
 * remove entries and their constraints from either map.
 */
package com.misator.heavybullet.slewingdrive;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.spaceeye.vmod.utils.vs.VSShipPosTransformsKt;
import net.spaceeye.vmod.vEntityManaging.ServerLevelExtensionFnsKt;

import org.joml.Vector3d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.valkyrienskies.core.api.ships.ServerShip;
import org.valkyrienskies.core.internal.ships.VsiServerShip;
import org.valkyrienskies.core.internal.world.VsiServerShipWorld;
import org.valkyrienskies.mod.common.IShipObjectWorldServerProvider;

/**
 * Attaches a pseudo-ship to its parent ship with two FREE_ORIENTATION ConnectionConstraints
 * (a hinge-like pair along the drive face axis), once the pending barriers have cleared.
 *
 * After the constraint ids are confirmed, the drive's kinematic attachment, the pseudo-ship's
 * transform provider and its kinematic target are cleared.
 */
public final class SlewingDriveAttachGate {

    private static final Logger logger = LoggerFactory.getLogger(SlewingDriveAttachGate.class);

    /**
     * Cooldown after barriers clear before the attach may start.
     */
    private static final long DELAY_AFTER_BARRIERS_CLEARED_MS = 200L;

    /** Sentinel meaning: attach point is the SERVER WORLD frame (no ship parent). */
    private static final long WORLD_PARENT_ID = -1L;

    /**
     * Finalized attachments, holding both constraint ids for each pair. Only finalizeAttach adds
     * to this map, and only after both ids have arrived. While a pair is present, attach calls for
     * it are ignored and tick skips it.
     */
    private static final Map<Key, AttachIds> attachVEntityIds = new HashMap<>();
    /**
     * Attachments not yet finalized. An entry goes from queued to cleared (allowAtMs set) to
     * started to ids filled. acceptId and finalizeAttach compare the stored object by identity, so
     * a replaced or removed entry is treated as stale.
     */
    private static final Map<Key, PendingAttach> pending = new HashMap<>();

    private SlewingDriveAttachGate() {}

    /**
     * Returns true only after finalizeAttach has run for this exact pair. It is false for pending
     * pairs, for world-parent attaches (which never reach attachVEntityIds) and for zero ids.
     */
    public static synchronized boolean isAttached(long parentShipId, long pseudoShipId) {
        if (parentShipId == 0L || pseudoShipId == 0L) return false;
        return attachVEntityIds.containsKey(new Key(parentShipId, pseudoShipId));
    }

    public static synchronized void attach(
            ServerLevel level,
            long parentShipId,
            long pseudoShipId,
            BlockPos drivePos,
            Direction face
    ) {
        // A null argument or a zero id makes the call a no-op.
        if (level == null || parentShipId == 0L || pseudoShipId == 0L || drivePos == null || face == null) return;

        Key key = new Key(parentShipId, pseudoShipId);
        if (attachVEntityIds.containsKey(key)) return;

        ResourceKey dim = level.m_46472_();
        PendingAttach prev = pending.get(key);
        // An entry that has already started creating constraints is kept. Any other earlier
        // pending entry is replaced. The new entry starts uncleared with allowAtMs 0,
        // so it waits for onTimedBarriersCleared again, but it keeps the earlier entry's
        // dimension.
        if (prev != null && prev.started) return;
        if (prev != null && prev.dim != null) dim = prev.dim;

        pending.put(key, new PendingAttach(dim, parentShipId, pseudoShipId, drivePos, face));
    }

    /**
     * Same guards as attach, but the entry becomes eligible in tick 200 ms later without waiting
     * for onTimedBarriersCleared. It always uses this level's key rather than an earlier entry's.
     */
    public static synchronized void attachNoBarriers(
            ServerLevel level,
            long parentShipId,
            long pseudoShipId,
            BlockPos drivePos,
            Direction face
    ) {
        if (level == null || parentShipId == 0L || pseudoShipId == 0L || drivePos == null || face == null) return;

        Key key = new Key(parentShipId, pseudoShipId);
        if (attachVEntityIds.containsKey(key)) return;
        // An entry that has already started creating constraints is kept.
        PendingAttach prev = pending.get(key);
        if (prev != null && prev.started) return;

        // No barrier waiting: mark as cleared; the attach is allowed after the cooldown.
        PendingAttach pa = new PendingAttach(level.m_46472_(), parentShipId, pseudoShipId, drivePos, face);
        pa.barriersCleared = true;
        // For example, a call at t=5000 ms lets tick start the attach at or after t=5200.
        pa.allowAtMs = System.currentTimeMillis() + DELAY_AFTER_BARRIERS_CLEARED_MS;
        pending.put(key, pa);
    }

    /**
     * Only marks an existing pending entry; with no entry the call does nothing. Calling it again
     * moves allowAtMs later, restarting the 200 ms cooldown.
     */
    public static synchronized void onTimedBarriersCleared(ServerLevel level, long parentShipId, long pseudoShipId) {
        if (level == null || parentShipId == 0L || pseudoShipId == 0L) return;

        Key key = new Key(parentShipId, pseudoShipId);
        PendingAttach pa = pending.get(key);
        if (pa == null) return;

        pa.barriersCleared = true;
        pa.allowAtMs = System.currentTimeMillis() + DELAY_AFTER_BARRIERS_CLEARED_MS;
    }

    public static void tick(ServerLevel level) {
        if (level == null) return;

        // One timestamp serves the whole pass, so every entry is tested against the same moment.
        final long now = System.currentTimeMillis();

        Key[] keys;
        PendingAttach[] vals;

        synchronized (SlewingDriveAttachGate.class) {
            if (pending.isEmpty()) return;

            // The first pass only counts eligible entries, so the arrays below can be sized
            // exactly.
            int n = 0;
            for (Map.Entry<Key, PendingAttach> e : pending.entrySet()) {
                PendingAttach pa = e.getValue();
                if (pa == null) continue;
                if (pa.dim != level.m_46472_()) continue;
                // Eligible means cleared with a nonzero allowAtMs that has been reached. With
                // allowAtMs=1200, a tick at now=1150 skips the entry and a tick at now=1200 takes
                // it.
                if (!pa.barriersCleared || pa.allowAtMs == 0L || now < pa.allowAtMs) continue;
                if (attachVEntityIds.containsKey(e.getKey())) continue;
                n++;
            }
            if (n == 0) return;

            // The second pass applies the same filters while still holding the lock, so it finds
            // the same n entries. The break stops it once the arrays are full.
            keys = new Key[n];
            vals = new PendingAttach[n];
            int fill = 0;
            for (Map.Entry<Key, PendingAttach> e : pending.entrySet()) {
                PendingAttach pa = e.getValue();
                if (pa == null) continue;
                if (pa.dim != level.m_46472_()) continue;
                if (!pa.barriersCleared || pa.allowAtMs == 0L || now < pa.allowAtMs) continue;
                if (attachVEntityIds.containsKey(e.getKey())) continue;
                keys[fill] = e.getKey();
                vals[fill] = pa;
                fill++;
                if (fill >= n) break;
            }
        }

        // Ship lookups and makeVEntity run without the class lock; the helpers below take it again
        // for each state change.
        for (int i = 0; i < keys.length; i++) {
            Key k = keys[i];
            PendingAttach pa = vals[i];
            if (k == null || pa == null) continue;

            // An entry that was already started skips creation and only waits for its ids. A start
            // that fails resets started, so the entry stays pending and is tried again on the next
            // tick.
            boolean started = pa.started;
            if (!started) {
                started = tryStartCreateHingeLikePair(level, k, pa);
            }
            if (started && pa.idsReady()) {
                finalizeAttach(level, k, pa);
            }
        }
    }

    /**
     * Each clearing step has its own try, so a failure in one still lets the later steps run.
     */
    private static void preClearKinematicForWorldAttach(ServerShip pseudo, PendingAttach pa) {
        if (pseudo == null || pa == null) return;
        try {
            SlewingDriveAttachment.detachIfMatches(pseudo, pa.drivePos);
        } catch (Throwable ignored) {}
        try {
            if (pseudo.getTransformProvider() != null) {
                pseudo.setTransformProvider(null);
            }
        } catch (Throwable ignored) {}
        try {
            if (pseudo instanceof VsiServerShip) {
                ((VsiServerShip) pseudo).setKinematicTarget(null);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Returns true when constraint creation was submitted, or the pair is already started or
     * attached. Returns false when a ship lookup fails or makeVEntity throws; both of these reset
     * started so tick can retry.
     */
    private static boolean tryStartCreateHingeLikePair(ServerLevel level, Key key, PendingAttach pa) {
        if (level == null || key == null || pa == null) return false;

        // Setting started under the lock means only one caller goes on to create constraints for
        // this entry.
        synchronized (SlewingDriveAttachGate.class) {
            if (attachVEntityIds.containsKey(key)) return true;
            if (pa.started) return true;
            pa.started = true;
        }

        boolean parentIsWorld = (pa.parentId == WORLD_PARENT_ID);

        ServerShip parent = null;
        if (!parentIsWorld) {
            parent = findServerShipById(level, pa.parentId);
        }
        ServerShip pseudo = findServerShipById(level, pa.pseudoId);
        // A missing parent (unless the parent is the world) or a missing pseudo-ship logs and
        // releases the claim.
        if ((!parentIsWorld && parent == null) || pseudo == null) {
            logger.info("SlewingDriveAttachGate: ship lookup failed parentId={} pseudoId={} parentIsWorld={} dim={}",
                pa.parentId, pa.pseudoId, parentIsWorld, level.m_46472_().m_135782_());
            synchronized (SlewingDriveAttachGate.class) {
                pa.started = false;
            }
            return false;
        }

        // For a world parent, the pseudo-ship's kinematic state is cleared and the entry is
        // dropped. Nothing goes into attachVEntityIds, so finalizeAttach and onFreeFreeAttached
        // never run for this pair.
        if (parentIsWorld) {
            preClearKinematicForWorldAttach(pseudo, pa);
            synchronized (SlewingDriveAttachGate.class) {
                // World parent: no constraints are created, the pending entry is dropped.
                pending.remove(key);
            }
            return true;
        }

        // The anchor is the block given by m_121945_ on drivePos with face, in the parent ship's
        // local coordinates.
        BlockPos neighbor = pa.drivePos.m_121945_(pa.face);
        // The anchor is the block centre, e.g. a position of (4,70,-2) gives (4.5,70.5,-1.5).
        Vector3d neighborCenterLocal = new Vector3d(neighbor.m_123341_() + 0.5, neighbor.m_123342_() + 0.5, neighbor.m_123343_() + 0.5);

        Vector3d rA;
        try {
            Vector3d tmp = new Vector3d();
            // rA is the anchor centre in world space, from the parent's current ship-to-world
            // transform.
            parent.getTransform().getShipToWorld().transformPosition(neighborCenterLocal, tmp);
            rA = tmp;
        } catch (Throwable ignored) {
            // If the transform throws, the ship-local centre is used unchanged as rA.
            rA = neighborCenterLocal;
        }

        Vector3d axisWorldJ = SlewingDrivePoseUtil.faceAxisWorld(level, pa.drivePos, pa.face);
        net.spaceeye.vmod.utils.Vector3d wAxis = new net.spaceeye.vmod.utils.Vector3d(axisWorldJ).snormalize();
        // rB is offset from rA by the face axis. With rA=(100,70,20) and wAxis=(0,1,0),
        // rB=(100,71,20).
        Vector3d rB = new Vector3d(rA.x + wAxis.x, rA.y + wAxis.y, rA.z + wAxis.z);

        // Two FREE_ORIENTATION connections at points rA and rB along the face axis form a hinge.
        net.spaceeye.vmod.utils.Vector3d dummyDir = new net.spaceeye.vmod.utils.Vector3d(Integer.valueOf(1), Integer.valueOf(0), Integer.valueOf(0));
        org.joml.Quaterniond dummyRot = new org.joml.Quaterniond();

        // Both world points are expressed in each ship's local frame at the current pose. Each
        // constraint therefore joins the same point on the parent and on the pseudo-ship.
        net.spaceeye.vmod.utils.Vector3d sPosParentA = VSShipPosTransformsKt.posWorldToShip(parent, new net.spaceeye.vmod.utils.Vector3d(rA), null);
        net.spaceeye.vmod.utils.Vector3d sPosParentB = VSShipPosTransformsKt.posWorldToShip(parent, new net.spaceeye.vmod.utils.Vector3d(rB), null);
        net.spaceeye.vmod.utils.Vector3d sPosPseudoA = VSShipPosTransformsKt.posWorldToShip(pseudo, new net.spaceeye.vmod.utils.Vector3d(rA), null);
        net.spaceeye.vmod.utils.Vector3d sPosPseudoB = VSShipPosTransformsKt.posWorldToShip(pseudo, new net.spaceeye.vmod.utils.Vector3d(rB), null);

        net.spaceeye.vmod.vEntityManaging.types.constraints.ConnectionConstraint cA =
                new net.spaceeye.vmod.vEntityManaging.types.constraints.ConnectionConstraint(
                        sPosParentA, sPosPseudoA,
                        dummyDir, dummyDir,
                        dummyRot, dummyRot,
                        pa.parentId, pa.pseudoId,
                        -1f, -1f, -1f, 0f,
                        net.spaceeye.vmod.vEntityManaging.types.constraints.ConnectionConstraint.ConnectionModes.FREE_ORIENTATION
                );
        cA.addExtension(new net.spaceeye.vmod.vEntityManaging.extensions.Strippable());

        net.spaceeye.vmod.vEntityManaging.types.constraints.ConnectionConstraint cB =
                new net.spaceeye.vmod.vEntityManaging.types.constraints.ConnectionConstraint(
                        sPosParentB, sPosPseudoB,
                        dummyDir, dummyDir,
                        dummyRot, dummyRot,
                        pa.parentId, pa.pseudoId,
                        -1f, -1f, -1f, 0f,
                        net.spaceeye.vmod.vEntityManaging.types.constraints.ConnectionConstraint.ConnectionModes.FREE_ORIENTATION
                );
        cB.addExtension(new net.spaceeye.vmod.vEntityManaging.extensions.Strippable());

        // The callbacks may run after this method returns. A null id is ignored, so that half
        // never counts as ready.
        Function1<Integer, Unit> cbA = id -> {
            if (id != null) acceptId(level, key, pa, id, true);
            return Unit.INSTANCE;
        };
        Function1<Integer, Unit> cbB = id -> {
            if (id != null) acceptId(level, key, pa, id, false);
            return Unit.INSTANCE;
        };

        // Returning true only means both requests were submitted; the ids arrive later through cbA
        // and cbB.
        try {
            net.spaceeye.vmod.vEntityManaging.ServerLevelExtensionFnsKt.makeVEntity(level, cA, cbA);
            net.spaceeye.vmod.vEntityManaging.ServerLevelExtensionFnsKt.makeVEntity(level, cB, cbB);
            return true;
        } catch (Throwable t) {
            synchronized (SlewingDriveAttachGate.class) {
                pa.started = false;
            }
            logger.info("SlewingDriveAttachGate: makeVEntity(FREE+FREE) failed parentId={} pseudoId={} err={}",
                    pa.parentId, pa.pseudoId, t.toString());
            return false;
        }
    }

    /**
     * Stores a delivered constraint id, or removes the constraint when its entry is no longer pending.
     */
    private static void acceptId(ServerLevel level, Key key, PendingAttach pa, int id, boolean first) {
        synchronized (SlewingDriveAttachGate.class) {
            // The id is stored only if this exact PendingAttach is still the pending entry for the
            // key. If it was detached or replaced in the meantime, the new constraint is removed
            // instead.
            if (pending.get(key) == pa) {
                if (first) pa.idA = id; else pa.idB = id;
                return;
            }
        }
        // Removal happens after the lock has been released.
        removeQuietly(level, id);
    }

    /**
     * Logs failures instead of throwing, so the detach paths always reach their remaining
     * removals.
     */
    private static void removeQuietly(ServerLevel level, int id) {
        try {
            ServerLevelExtensionFnsKt.removeVEntity(level, id);
        } catch (Throwable t) {
            logger.info("SlewingDriveAttachGate: removeVEntity failed vEntityId={} err={}", id, t.toString());
        }
    }

    private static void finalizeAttach(ServerLevel level, Key key, PendingAttach pa) {
        if (level == null || key == null || pa == null) return;
        int idA = pa.idA;
        int idB = pa.idB;
        // tick calls this only after idsReady, and the check is repeated here on local copies of
        // the volatile fields.
        if (idA == 0 || idB == 0) return;

        // The pair is recorded only if no one else finalized it and the entry was not detached or
        // replaced since the ids arrived.
        synchronized (SlewingDriveAttachGate.class) {
            if (attachVEntityIds.containsKey(key)) return;
            if (pending.get(key) != pa) return;
            attachVEntityIds.put(key, new AttachIds(idA, idB));
            pending.remove(key);
        }

        // After the constraints take over, the pseudo-ship keeps no kinematic pole, transform
        // provider or kinematic target. Each step has its own try so the others still run.
        if (pa.parentId != WORLD_PARENT_ID) {
            try {
                ServerShip pseudo = findServerShipById(level, pa.pseudoId);
                if (pseudo != null) {
                    // Drive must NOT keep a kinematic pole after attach.
                    try {
                        SlewingDriveAttachment.detachIfMatches(pseudo, pa.drivePos);
                    } catch (Throwable ignored) {
                    }

                    // Clear any transform provider and kinematic target still holding the pseudo-ship.
                    try {
                        if (pseudo.getTransformProvider() != null) pseudo.setTransformProvider(null);
                    } catch (Throwable ignored) {
                    }
                    try {
                        if (pseudo instanceof VsiServerShip) ((VsiServerShip) pseudo).setKinematicTarget(null);
                    } catch (Throwable ignored) {
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        try {
            // Runs for every finalized pair; a failure here is only logged and the attachment
            // stays recorded.
            SlewingDriveShipControlUtil.onFreeFreeAttached(level, pa.parentId, pa.pseudoId);
        } catch (Throwable t) {
            logger.info("SlewingDriveAttachGate: onFreeFreeAttached failed pseudoId={} err={}",
                    pa.pseudoId, t.toString());
        }
    }

    /**
     * Removes the two VEntity constraints created in tryStartCreateHingeLikePair().
     */
    public static synchronized void detach(ServerLevel level, long parentShipId, long pseudoShipId) {
        // Zero ids or a null level make the call a no-op. It handles both an attach still in
        // progress and a finalized one.
        if (level == null || parentShipId == 0L || pseudoShipId == 0L) return;
        Key key = new Key(parentShipId, pseudoShipId);

        // Remove any pending attempt, with constraints it has already created.
        PendingAttach pa = pending.remove(key);
        // Only a started entry can have constraints, and only its nonzero ids are removed. An id
        // delivered after this point is removed by acceptId, because the entry is no longer
        // pending.
        if (pa != null && pa.started) {
            if (pa.idA != 0) removeQuietly(level, pa.idA);
            if (pa.idB != 0) removeQuietly(level, pa.idB);
        }

        // A pair that was never finalized stops here.
        AttachIds ids = attachVEntityIds.remove(key);
        if (ids == null) return;

        try {
            ServerLevelExtensionFnsKt.removeVEntity(level, ids.idA);
        } catch (Throwable t) {
            logger.info("SlewingDriveAttachGate: removeVEntity(A) failed parentId={} pseudoId={} vEntityId={} err={}",
                    parentShipId, pseudoShipId, ids.idA, t.toString());
        }
        try {
            ServerLevelExtensionFnsKt.removeVEntity(level, ids.idB);
        } catch (Throwable t) {
            logger.info("SlewingDriveAttachGate: removeVEntity(B) failed parentId={} pseudoId={} vEntityId={} err={}",
                    parentShipId, pseudoShipId, ids.idB, t.toString());
        }
    }

    /**
     * Same as {@link #detach(ServerLevel, long, long)} but removes VEntities for this pseudo regardless of parentShipId.
     */
    public static synchronized void detachPseudoAnyParent(ServerLevel level, long pseudoShipId) {
        // Ignores the parent id and matches on the pseudo-ship id alone.
        if (level == null || pseudoShipId == 0L) return;

        Key foundLive = null;
        AttachIds ids = null;
        // Only the first matching finalized entry, in HashMap iteration order, is removed.
        for (Map.Entry<Key, AttachIds> e : attachVEntityIds.entrySet()) {
            if (e.getKey().pseudoId == pseudoShipId) {
                foundLive = e.getKey();
                ids = e.getValue();
                break;
            }
        }
        if (foundLive != null && ids != null) {
            attachVEntityIds.remove(foundLive);
            try {
                ServerLevelExtensionFnsKt.removeVEntity(level, ids.idA);
            } catch (Throwable t) {
                logger.info("SlewingDriveAttachGate: removeVEntity(detachPseudoAnyParent A) failed pseudoId={} vEntityId={} err={}",
                        pseudoShipId, ids.idA, t.toString());
            }
            try {
                ServerLevelExtensionFnsKt.removeVEntity(level, ids.idB);
            } catch (Throwable t) {
                logger.info("SlewingDriveAttachGate: removeVEntity(detachPseudoAnyParent B) failed pseudoId={} vEntityId={} err={}",
                        pseudoShipId, ids.idB, t.toString());
            }
        }

        // Likewise only the first matching pending entry is removed, together with any constraint
        // ids it already holds.
        Iterator<Map.Entry<Key, PendingAttach>> it = pending.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Key, PendingAttach> e = it.next();
            Key k = e.getKey();
            if (k != null && k.pseudoId == pseudoShipId) {
                PendingAttach pa = e.getValue();
                it.remove();
                // Constraints it has already created are removed with it.
                if (pa != null && pa.started) {
                    if (pa.idA != 0) removeQuietly(level, pa.idA);
                    if (pa.idB != 0) removeQuietly(level, pa.idB);
                }
                break;
            }
        }
    }

    /**
     * Scans every ship in the ship world for a matching id. Returns null if the level is not an
     * IShipObjectWorldServerProvider, if the world is null, if nothing matches, or if iteration
     * throws.
     */
    private static ServerShip findServerShipById(ServerLevel level, long id) {
        if (!(level instanceof IShipObjectWorldServerProvider)) return null;
        IShipObjectWorldServerProvider provider = (IShipObjectWorldServerProvider) level;
        VsiServerShipWorld shipWorld = provider.getShipObjectWorld();
        if (shipWorld == null) return null;
        try {
            for (Object o : shipWorld.getAllShips()) {
                ServerShip ss = (ServerShip) o;
                if (ss != null && ss.getId() == id) return ss;
            }
        } catch (Throwable ignored) {
            return null;
        }
        return null;
    }

    /**
     * Value key for (parentId, pseudoId). equals and hashCode use both ids, so the same
     * pseudo-ship under different parents gives different keys.
     */
    private static final class Key {
        final long parentId;
        final long pseudoId;

        Key(long parentId, long pseudoId) {
            this.parentId = parentId;
            this.pseudoId = pseudoId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Key)) return false;
            Key k = (Key) o;
            return parentId == k.parentId && pseudoId == k.pseudoId;
        }

        @Override
        public int hashCode() {
            // For parentId=2 and pseudoId=5, x=67 and the upper half is zero, so the hash is 67.
            long x = (parentId * 31L) + pseudoId;
            return (int) (x ^ (x >>> 32));
        }
    }

    /**
     * Mutable flags are changed under the class lock; the constructor fields identify the attach
     * and never change.
     */
    private static final class PendingAttach {
        final ResourceKey dim;
        final long parentId;
        final long pseudoId;
        final BlockPos drivePos;
        final Direction face;

        boolean barriersCleared = false;
        /**
         * 0 means not yet cleared; tick treats 0 as ineligible.
         */
        long allowAtMs = 0L;
        boolean started = false;

        /**
         * 0 means no id delivered yet. These are written under the lock but read by idsReady and
         * finalizeAttach without it.
         */
        volatile int idA = 0;
        volatile int idB = 0;

        PendingAttach(ResourceKey dim, long parentId, long pseudoId, BlockPos drivePos, Direction face) {
            this.dim = dim;
            this.parentId = parentId;
            this.pseudoId = pseudoId;
            // Stores the result of m_7949_ on drivePos rather than the argument itself.
            this.drivePos = drivePos.m_7949_();
            this.face = face;
        }

        /**
         * True only when both constraint callbacks have delivered nonzero ids.
         */
        boolean idsReady() {
            return idA != 0 && idB != 0;
        }
    }

    /**
     * Holds the two constraint ids of a finalized attachment, used by both detach paths.
     */
    private static final class AttachIds {
        final int idA;
        final int idB;

        AttachIds(int idA, int idB) {
            this.idA = idA;
            this.idB = idB;
        }
    }
}
