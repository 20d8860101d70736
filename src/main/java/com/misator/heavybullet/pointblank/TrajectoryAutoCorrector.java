/*
 * At the start of each server level tick, re-aims every tracked PointBlank trajectory that belongs
 * to that level. It takes a copy of ShipTrajectoryTracker's registry and asks the tracker for each
 * trajectory's ship-adjusted target. It writes that target through setTargetPosition, or through
 * the targetPosition field if the setter is absent or fails. It then finds the projectile entity
 * through TrajectorySyncRegistry and sends the target to the clients tracking it.
 */
package com.misator.heavybullet.pointblank;

import com.misator.heavybullet.network.NetworkHandler;
import com.misator.heavybullet.network.S2CUpdateMissileTargetPacket;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Every tick on the server, we go through the registered trajectories of this level,
 * set the target updated by the VS movement
 * (via setTargetPosition or directly into the targetPosition field)
 * and send it to the clients tracking the projectile.
 */
@Mod.EventBusSubscriber(
        modid = "heavybullet",
        bus = Mod.EventBusSubscriber.Bus.FORGE
)
public final class TrajectoryAutoCorrector {

    /**
     * Null lookups are not stored by ConcurrentHashMap, so a class without the member is searched
     * again on each tick.
     */
    private static final ConcurrentHashMap<Class<?>, Method> METHOD_CACHE =
            new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Class<?>, Field> FIELD_CACHE =
            new ConcurrentHashMap<>();

    private TrajectoryAutoCorrector() {}

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // The tick event fires for both START and END; filtering to START runs the pass once per
        // tick per level.
        if (event.phase != TickEvent.Phase.START) return;
        Level level = event.level;
        if (level == null || level.f_46443_) return; // isClientSide
        if (!(level instanceof ServerLevel serverLevel)) return;

        // Any exception ends the pass for this tick, so the entries not yet reached wait until the
        // next tick.
        try {

            // The copy is made while holding the map's lock, so this loop does not iterate the
            // synchronized map while registerTrajectory adds to it.
            Map<Object, ShipTrajectoryTracker.Ctx> snapshot = ShipTrajectoryTracker.snapshotTracked();
            for (Map.Entry<Object, ShipTrajectoryTracker.Ctx> en : snapshot.entrySet()) {
                Object traj = en.getKey();
                ShipTrajectoryTracker.Ctx ctx = en.getValue();
                if (traj == null || ctx == null) continue;


                Level ctxLevel = ctx.levelRef.get();
                // Each level's tick handles only its own trajectories; a context whose level has
                // been collected returns null here and is skipped.
                if (ctxLevel != level) continue;

                Vec3 updated = ShipTrajectoryTracker.getUpdatedTarget(traj);
                // A null target (ship or context not found, or no usable fallback) leaves the
                // trajectory unchanged for this tick.
                if (!isValidTarget(updated)) continue;

                Class<?> cls = traj.getClass();
                boolean appliedViaApi = false;

                // setAccessible is called once, when the method is cached, rather than on every
                // tick.
                Method setTarget = METHOD_CACHE.computeIfAbsent(cls, c -> {
                    try {
                        Method m = c.getMethod("setTargetPosition", Vec3.class);
                        m.setAccessible(true);
                        return m;
                    } catch (Throwable ignored) {
                        return null;
                    }
                });
                if (setTarget != null) {
                    try {
                        setTarget.invoke(traj, updated);
                        appliedViaApi = true;
                    } catch (Throwable ignored) {
                        appliedViaApi = false;
                    }
                }


                if (!appliedViaApi) {
                    // Unlike the trajectory-field lookup in ServerPBProjectileJoinHandler, this
                    // searches only the trajectory's own class.
                    Field field = FIELD_CACHE.computeIfAbsent(cls, c -> {
                        try {
                            Field f = c.getDeclaredField("targetPosition");
                            f.setAccessible(true);
                            return f;
                        } catch (Throwable ignored) {
                            return null;
                        }
                    });
                    if (field != null) {
                        try {
                            field.set(traj, updated);
                        } catch (Throwable ignored) {
                        }
                    }
                }

                // A trajectory that was never bound gets its server-side target updated but sends
                // no packet.
                Integer eid = TrajectorySyncRegistry.getEntityIdByTrajectory(traj);
                if (eid != null) {
                    Entity e = serverLevel.m_6815_(eid);
                    if (e != null) {
                        // A packet is sent on every tick that yields a valid target, even if the
                        // target has not changed.
                        NetworkHandler.CHANNEL.send(
                                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> e),
                                new S2CUpdateMissileTargetPacket(eid, updated)
                        );
                    }
                }
            }

        } catch (Throwable ignored) {
        }
    }

    /**
     * Uses the same bounds as ShipTrajectoryTracker.isValid, so results it accepts are never
     * rejected here.
     */
    private static boolean isValidTarget(Vec3 v) {
        if (v == null) return false;
        double x = v.f_82479_, y = v.f_82480_, z = v.f_82481_;
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) return false;
        if (Math.abs(x) > 1e7 || Math.abs(z) > 1e7 || Math.abs(y) > 1e6) return false;
        return true;
    }
}
