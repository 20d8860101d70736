package com.misator.heavybullet.pointblank;

import com.mojang.logging.LogUtils;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;

import org.slf4j.Logger;

/**
 * Thread-safe registry associating trajectory instances with entity IDs.
 * - Stores entity id -> WeakReference to trajectory instance.
 * - Stores trajectory instance -> entity id in a WeakHashMap.
 *
 * Trajectory instances are not compiled against, so they are stored as Object here.
 */
public final class TrajectorySyncRegistry {
    /**
     * Trajectories are held only weakly in both maps, so a binding never keeps a trajectory alive
     * on its own.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    // Map trajectory -> entity id (lookup by trajectory). WeakHashMap used to avoid leaking trajectories.
    private static final Map<Object, Integer> TRAJ_TO_EID = new WeakHashMap<>();

    // Map entity id -> WeakReference<trajectory>, for queries by entity.
    private static final ConcurrentHashMap<Integer, WeakReference<Object>> EID_TO_TRAJ = new ConcurrentHashMap<>();

    private TrajectorySyncRegistry() {}

    /**
     * Bind a trajectory instance and an Entity.
     * @param trajectoryInstance trajectory object
     * @param entity entity bound to the trajectory
     */
    public static void bind(Object trajectoryInstance, Entity entity) {
        if (trajectoryInstance == null || entity == null) return;
        int eid = entity.m_19879_();
        // WeakHashMap is not thread-safe, so every read and write of TRAJ_TO_EID must hold this
        // lock.
        synchronized (TRAJ_TO_EID) {
            TRAJ_TO_EID.put(trajectoryInstance, eid);
        }
        // Binding the same entity id again replaces its reference. The earlier trajectory still
        // maps to that id until it is collected.
        EID_TO_TRAJ.put(eid, new WeakReference<>(trajectoryInstance));
    }

    /**
     * Get associated entity id for a trajectory instance.
     * Returns null if not bound.
     */
    public static Integer getEntityIdByTrajectory(Object trajectoryInstance) {
        if (trajectoryInstance == null) return null;
        synchronized (TRAJ_TO_EID) {
            return TRAJ_TO_EID.get(trajectoryInstance);
        }
    }

    /**
     * Get trajectory instance by entity id (if present).
     */
    public static Object getTrajectoryByEntityId(int entityId) {
        WeakReference<Object> ref = EID_TO_TRAJ.get(entityId);
        // Returns null when the id was never bound or when the trajectory has been
        // garbage-collected.
        return ref == null ? null : ref.get();
    }

    /**
     * Remove the entity id -> trajectory association.
     */
    public static void removeByEntityId(int entityId) {
        // Only the entity-side entry is dropped. The trajectory-to-id entry stays until its key is
        // collected.
        EID_TO_TRAJ.remove(entityId);
    }
}
