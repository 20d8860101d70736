/*
 * Sets up PointBlank SlowProjectile entities when they join a server level: applies a configured
 * lifetime and links the projectile's trajectory to ship tracking. The trajectory object is read
 * by reflection and bound to its entity in TrajectorySyncRegistry. It is then passed to
 * ShipTrajectoryTracker.registerTrajectory, which uses the context an earlier begin call left on
 * the same thread. If the tracker returns a valid world target, that target is written into the
 * trajectory and sent to the clients that track the projectile. Reflective members are cached per
 * class, and each entity is processed at most once.
 */
package com.misator.heavybullet.pointblank;

import com.mojang.logging.LogUtils;
import com.misator.heavybullet.config.ModConfigHandler;
import com.misator.heavybullet.network.NetworkHandler;
import com.misator.heavybullet.network.S2CUpdateMissileTargetPacket;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import org.slf4j.Logger;

/**
 * watch the entity-join in to the server and for vicmatskiv.pointblank.entity.SlowProjectile:
 * Apply the configured lifetime.
 * Call registerTrajectory.
 * Set the updated target position in global space, following the ship the projectile was fired from.
 * Send a packet to the client to correctly set the target.
 */
@Mod.EventBusSubscriber(
        modid = "heavybullet",
        bus = Mod.EventBusSubscriber.Bus.FORGE
)
public final class ServerPBProjectileJoinHandler {

    private static final Logger LOGGER = LogUtils.getLogger();

/**
 * Compared with every class name in the entity's superclass chain, so subclasses of this type also
 * qualify.
 */
private static final String SLOW_PROJECTILE_FQCN =
        "com.vicmatskiv.pointblank.entity.SlowProjectile";


    /**
     * Weak keys let removed entities be collected. An entity is added only after its whole setup
     * finishes without an exception, so a failed setup is retried on a later join.
     */
    private static final Set<Entity> HANDLED =
            Collections.newSetFromMap(new WeakHashMap<>());


    /**
     * ConcurrentHashMap stores no null results, so for a class that lacks the member the
     * reflective lookup is repeated on every call.
     */
    private static final ConcurrentHashMap<Class<?>, Field> ENTITY_TRAJECTORY_FIELD =
            new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Class<?>, Method> TRAJ_SET_TARGET_METHOD =
            new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Class<?>, Field> TRAJ_TARGET_FIELD =
            new ConcurrentHashMap<>();

    // for set a missiles lifetime
    private static final ConcurrentHashMap<Class<?>, Method> ENTITY_SET_LIFETIME_METHOD =
            new ConcurrentHashMap<>();

    private ServerPBProjectileJoinHandler() {}

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel)) return;

        Entity e = event.getEntity();
        if (e == null) return;

        // search PointBlank slow-projectiles
        if (!isPBSlowProjectile(e)) return;

        if (HANDLED.contains(e)) {
            return;
        }

        try {
            // set missile lifetime
            applyLifetimeFromConfig(e);

            // Without a trajectory only the lifetime is applied, and the entity is still marked as
            // handled.
            Object trajectory = getTrajectoryFromEntity(e);
            if (trajectory != null) {
                // register a trajectory for live-Tics
                TrajectorySyncRegistry.bind(trajectory, e);
                // If no begin call left a context on this thread, this returns false and
                // getUpdatedTarget below finds no context, so no target is set here.
                ShipTrajectoryTracker.registerTrajectory(trajectory);

                // applying correct target-potition on the global world
                Vec3 updated = ShipTrajectoryTracker.getUpdatedTarget(trajectory);
                if (isValidTarget(updated)) {
                    applyTarget(trajectory, updated);

                    // The packet carries the entity id and the new target, and goes to the clients
                    // tracking the projectile and to the projectile itself.
                    NetworkHandler.CHANNEL.send(
                            PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> e),
                            new S2CUpdateMissileTargetPacket(e.m_19879_(), updated)
                    );
                }
            }

            HANDLED.add(e);

        } catch (Throwable t) {
            // The entity is not added to HANDLED on this path.
            LOGGER.debug("[HeavyBullet] PB missile join handler failed softly: {}", t.toString());
        }
    }

    // set a projectile time to live
    private static void applyLifetimeFromConfig(Entity e) {
        int seconds = 0;
        try {
            seconds = ModConfigHandler.COMMON.pbMissileLifetimeSeconds.get();
        } catch (Throwable ignored) {}
        // Zero, a negative value or a config read that throws leaves the projectile's own lifetime
        // unchanged.
        if (seconds <= 0) return; // turned off

        // Converts at 20 ticks per second, so 15 s gives 300 ticks; the max keeps the result at
        // least 1.
        final int ticks = Math.max(1, seconds * 20);

        Method m = ENTITY_SET_LIFETIME_METHOD.computeIfAbsent(e.getClass(), cls -> {
            try {
                // getMethod finds only public methods, including inherited ones.
                return cls.getMethod("setLifetime", int.class);
            } catch (Throwable ignored) {
                return null;
            }
        });
        if (m != null) {
            try {
                m.setAccessible(true);
                m.invoke(e, ticks);
                LOGGER.info("[HeavyBullet] PB missile lifetime set to {} ticks ({} s)", ticks, seconds);
            } catch (Throwable ignored) {
            }
        }
    }

    private static boolean isPBSlowProjectile(Entity e) {
        try {
            Class<?> cls = e.getClass();
            while (cls != null) {
                if (SLOW_PROJECTILE_FQCN.equals(cls.getName())) return true;
                cls = cls.getSuperclass();
            }
        } catch (Throwable ignored) {}
        return false;
    }

    private static Object getTrajectoryFromEntity(Entity e) {
        Class<?> cls = e.getClass();
        // The field found nearest to the concrete class is cached, keyed by that concrete class.
        Field f = ENTITY_TRAJECTORY_FIELD.computeIfAbsent(cls, c -> {
            // getDeclaredField sees only fields declared on one class, so the superclass chain is
            // walked to find inherited ones.
            for (Class<?> k = c; k != null; k = k.getSuperclass()) {
                try {
                    Field tf = k.getDeclaredField("trajectory");
                    tf.setAccessible(true);
                    return tf;
                } catch (Throwable ignored) {}
            }
            return null;
        });
        if (f == null) return null;
        try {
            f.setAccessible(true);
            return f.get(e);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Accepts only finite coordinates with |x| and |z| at most 1e7 and |y| at most 1e6, so (0,
     * 2e6, 0) is rejected. These bounds match ShipTrajectoryTracker.isValid.
     */
    private static boolean isValidTarget(Vec3 v) {
        if (v == null) return false;
        double x = v.f_82479_, y = v.f_82480_, z = v.f_82481_;
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) return false;
        if (Math.abs(x) > 1e7 || Math.abs(z) > 1e7 || Math.abs(y) > 1e6) return false;
        return true;
    }

    private static void applyTarget(Object traj, Vec3 target) {
        if (traj == null || target == null) return;

        Class<?> cls = traj.getClass();
        Method m = TRAJ_SET_TARGET_METHOD.computeIfAbsent(cls, c -> {
            try {
                return c.getMethod("setTargetPosition", Vec3.class);
            } catch (Throwable ignored) {
                return null;
            }
        });
        if (m != null) {
            try {
                m.setAccessible(true);
                m.invoke(traj, target);
                // Returning here keeps a successful setter call from also writing the field.
                return;
            } catch (Throwable ignored) { /* пробуем напрямую */ }
        }

        // This fallback looks only at fields declared on the trajectory's own class, not on its
        // superclasses.
        Field f = TRAJ_TARGET_FIELD.computeIfAbsent(cls, c -> {
            try {
                Field tf = c.getDeclaredField("targetPosition");
                tf.setAccessible(true);
                return tf;
            } catch (Throwable ignored) {
                return null;
            }
        });
        if (f != null) {
            try {
                f.setAccessible(true);
                // Failures are ignored, so the trajectory may keep its old target.
                f.set(traj, target);
            } catch (Throwable ignored) {}
        }
    }
}
