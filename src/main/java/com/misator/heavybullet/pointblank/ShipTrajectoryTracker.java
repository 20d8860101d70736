package com.misator.heavybullet.pointblank;

import com.mojang.logging.LogUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4dc;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.slf4j.Logger;
import org.valkyrienskies.core.api.ships.Ship;
import org.valkyrienskies.mod.common.IShipObjectWorldServerProvider;

/**
 * We monitors the lifespan of the projectile and returns a new target point if the ship carrying the projectile moves.
 *
 * If the target is known in the local (L) coordinates of the ship, it is transformed to world space with the current ship transform.
 * Otherwise the initial world target is shifted by how far the anchor (L) has moved in world space since tracking started:
 * deltaFull = anchorWorldNow - anchorWorld0, new target = target0 + deltaFull.
 * If that gives no valid point, only the ship's translation is used:
 * deltaTrans = shipPosNow - shipPos0, new target = target0 + deltaTrans.
 *
 */
public final class ShipTrajectoryTracker {
    private static final Logger LOGGER = LogUtils.getLogger();

    public static final class Ctx {
        /**
         * Weak, so a context never keeps a level alive. Updates return null once the level is
         * gone.
         */
        final WeakReference<Level> levelRef; // ServerLevel
        final long shipId;
        final Vector3d localAnchorL;               // startup hit in (L)
        /**
         * These may be filled in after construction: the target at registration, the two baselines
         * on the first update that needs them.
         */
        volatile Vector3d initialTargetWorld;     // Initial target point in global coordinates at the time of shooting
        volatile Vector3d initialTargetLocalL;    // target в (L)
        volatile Vector3d initialAnchorWorldByTransform; // start tracking anchor in the global
        volatile Vector3d initialShipPosWorld;  
        Ctx(Level level, long shipId, Vector3d localAnchorL) {
            this.levelRef = new WeakReference<>(level);
            this.shipId = shipId;
            this.localAnchorL = new Vector3d(localAnchorL);
        }
    }

    /**
     * Per-thread handoff from begin to the next registerTrajectory on the same thread.
     */
    private static final ThreadLocal<Ctx> TL = new ThreadLocal<>();
    /**
     * Weak keys drop entries once a trajectory is unreachable. Iteration must hold this map's
     * lock, as snapshotTracked does.
     */
    private static final Map<Object, Ctx> TRAJ2CTX =
            Collections.synchronizedMap(new WeakHashMap<>());

    private ShipTrajectoryTracker() {}

    /** starting a tracking context*/
    public static void begin(ServerLevel level, long shipId, Vector3d localAnchorL) {
        begin0(level, shipId, localAnchorL, null, null);
    }

    public static void begin(ServerLevel level, long shipId, Vector3d localAnchorL, Vec3 initialTargetWorld) {
        begin0(level, shipId, localAnchorL, initialTargetWorld, null);
    }

    public static void begin(ServerLevel level, long shipId, Vector3d localAnchorL, Vector3d initialTargetLocalL) {
        begin0(level, shipId, localAnchorL, null, initialTargetLocalL);
    }

    private static void begin0(ServerLevel level, long shipId, Vector3d localAnchorL, Vec3 initialTargetWorld, Vector3d initialTargetLocalL) {
        // On null input no context is set, and any context already begun on this thread stays in
        // place.
        if (level == null || localAnchorL == null) return;
        Ctx ctx = new Ctx(level, shipId, localAnchorL);
        if (initialTargetWorld != null) {
            ctx.initialTargetWorld = new Vector3d(initialTargetWorld.f_82479_, initialTargetWorld.f_82480_, initialTargetWorld.f_82481_);
        }
        if (initialTargetLocalL != null) {
            ctx.initialTargetLocalL = new Vector3d(initialTargetLocalL);
        }
        TL.set(ctx);
        try {
            LOGGER.info("[HeavyBullet] ShipTrajectoryTracker.begin: dim={}, shipId={}, localAnchorL=({}, {}, {})",
                    level.m_46472_().m_135782_(), shipId, localAnchorL.x, localAnchorL.y, localAnchorL.z);
        } catch (Throwable ignored) {}
    }

    /**
     * end of the tracking context.
     */
    public static void end() {
        // Needed when no trajectory gets registered after begin; otherwise the context would stay
        // on the thread.
        TL.remove();
    }

    public static boolean registerTrajectory(Object trajectoryInstance) {
        Ctx ctx = TL.get();
        if (ctx == null || trajectoryInstance == null) return false;

        // keep linking
        TRAJ2CTX.put(trajectoryInstance, ctx);

        // try read initial targetPosition
        if (ctx.initialTargetWorld == null) {
            try {
                Vector3d initialTarget = tryReadInitialTargetWorld(trajectoryInstance);
                if (initialTarget != null) {
                    ctx.initialTargetWorld = initialTarget;
                }
            } catch (Throwable ignored) {}
        }

        try {
            LOGGER.info("[HeavyBullet] ShipTrajectoryTracker.register: trajId={}, shipId={}",
                    System.identityHashCode(trajectoryInstance), ctx.shipId);
        } catch (Throwable ignored) {}

        // remove TL to prevent leaks
        TL.remove();

        return true;
    }

    public static Vec3 getUpdatedTarget(Object trajectoryInstance) {
        Ctx ctx = TRAJ2CTX.get(trajectoryInstance);
        if (ctx == null) return null;

        Level level = ctx.levelRef.get();
        // Null when the level was collected or is not a server level, so no update is made.
        if (!(level instanceof ServerLevel serverLevel)) return null;

        // get vs-realization
        Object sow = null;
        try {
            if (serverLevel instanceof IShipObjectWorldServerProvider sp) {
                sow = sp.getShipObjectWorld();
            }
        } catch (Throwable ignored) {}
        if (sow == null) return null;

        // sow.getAllShips() -> Iterable<ServerShip>
        Iterable<?> ships = null;
        try {
            // Looked up by reflection. Any failure, or a result that is not Iterable, means no
            // update.
            Method m = sow.getClass().getMethod("getAllShips");
            Object res = m.invoke(sow);
            if (res instanceof Iterable<?> it) ships = it;
        } catch (Throwable ignored) {}
        if (ships == null) return null;

        Ship found = null;
        // Linear scan over all ships on each call. The result is null if no ship with this id
        // exists any more.
        for (Object o : ships) {
            if (o instanceof Ship s && s.getId() == ctx.shipId) {
                found = s;
                break;
            }
        }
        if (found == null) return null;

        Matrix4dc S2W = found.getTransform().getShipToWorld();

        // prefer target in local(L) space, transformed to world
        if (ctx.initialTargetLocalL != null) {
            Vector3d world = S2W.transformPosition(ctx.initialTargetLocalL, new Vector3d());
            Vec3 out = new Vec3(world.x, world.y, world.z);
            if (isValid(out)) return out;
        }

        // fallback: shift initial world target by anchor movement
        Vector3d initialTarget = ctx.initialTargetWorld;
        if (initialTarget == null) return null;

        Vector3d curAnchorWorld = S2W.transformPosition(ctx.localAnchorL, new Vector3d());
        // init start anchor in global on first update
        if (ctx.initialAnchorWorldByTransform == null) {
            ctx.initialAnchorWorldByTransform = new Vector3d(curAnchorWorld);
        }
        // The baseline is taken on the first update, not at begin, so movement before then is not
        // counted. Example: anchor at (10, 64, 10) then and (13, 64, 6) now gives deltaFull (3, 0,
        // -4), moving target (100, 70, 50) to (103, 70, 46).
        Vector3d deltaFull = new Vector3d(curAnchorWorld).sub(ctx.initialAnchorWorldByTransform);
        Vector3d outFull = new Vector3d(initialTarget).add(deltaFull);
        Vec3 outFullV = new Vec3(outFull.x, outFull.y, outFull.z);
        if (isValid(outFullV)) return outFullV;

        // Reached only when the anchor-based result fails the bounds. The ship-position baseline
        // is likewise set the first time this branch runs, and a null position reads as the
        // origin.
        Vector3d posShipNow = toVec3d(found.getTransform().getPositionInWorld());
        if (ctx.initialShipPosWorld == null) {
            ctx.initialShipPosWorld = new Vector3d(posShipNow);
        }
        Vector3d deltaTrans = new Vector3d(posShipNow).sub(ctx.initialShipPosWorld);
        Vector3d outTrans = new Vector3d(initialTarget).add(deltaTrans);
        Vec3 outTransV = new Vec3(outTrans.x, outTrans.y, outTrans.z);
        if (isValid(outTransV)) {
            try { LOGGER.info("[HeavyBullet] ShipTrajectoryTracker: using translation fallback for trajId={}", System.identityHashCode(trajectoryInstance)); } catch (Throwable ignored) {}
            return outTransV;
        }
        return null;
    }

    /**
     * snapshot of tracked trajectories
     */
    public static Map<Object, Ctx> snapshotTracked() {
        // Copied under the lock so callers can iterate while the map changes. The Ctx values are
        // shared, not copied.
        synchronized (TRAJ2CTX) {
            return new HashMap<>(TRAJ2CTX);
        }
    }

    // ===== utils =====

    private static Vector3d tryReadInitialTargetWorld(Object trajectoryInstance) {
        // naive access (may fail)
        try {
            Class<?> cls = trajectoryInstance.getClass();
            // Declared on the runtime class only. A missing field or a non-Vec3 value yields null.
            Field f = cls.getDeclaredField("targetPosition");
            f.setAccessible(true);
            Object v = f.get(trajectoryInstance);
            if (v instanceof Vec3 vv) {
                return new Vector3d(vv.f_82479_, vv.f_82480_, vv.f_82481_);
            }
        } catch (Throwable ignored) {}
        return null;
    }

    private static boolean isValid(Vec3 v) {
        if (v == null) return false;
        double x = v.f_82479_, y = v.f_82480_, z = v.f_82481_;
        // Same bounds as the target checks in the join handler and the corrector.
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) return false;
        if (Math.abs(x) > 1e7 || Math.abs(z) > 1e7 || Math.abs(y) > 1e6) return false;
        return true;
    }

    private static Vector3d toVec3d(Vector3dc v) {
        return v == null ? new Vector3d() : new Vector3d(v.x(), v.y(), v.z());
    }
}
