package com.misator.heavybullet.mixin.man;

import com.misator.heavybullet.config.ModConfigHandler;

import net.mcreator.man.configuration.ManconfigConfiguration;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.Event;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces both execute overloads of the target procedure. On each call it finds a stalker near
 * the given point. From the viewer's strict line of sight, the distance and tick timers, it
 * decides whether to swap the stalker for the aggressive form.
 */
@Mixin(targets = "net.mcreator.man.procedures.LookProcedure")
public class MixinLookProcedure {
    private static final Logger LOGGER = LoggerFactory.getLogger("HeavyBullet.Man");

    // Keys
    private static final String KEY_LAST_TICK = "hb_last_eye_contact_tick";
    /**
     * Written by the hang tick mixin as spawn tick plus 200, so the key string must match there
     * exactly.
     */
    private static final String KEY_EXTENDED_UNTIL = "hb_extended_eye_grace_until";
    /**
     * Set to 1 on any strict sighting. Nothing in this class reads it back.
     */
    private static final String KEY_EVER_LOOKED = "hb_ever_looked";

    // Constants (ticks)
    private static final int BASE_GRACE_TICKS = 20; // ~1 second
    // < 15 blocks with LoS spawns aggressive
    private static final double DANGER_DIST = 15.0;

    // Upper distance bound for the no-LoS spawn checks
    private static final double SAFE_ESCAPE_DISTANCE = 50.0;

    // Strict LoS tolerances (FOV gate, then ray-to-center distance gate)
    private static final double FOV_COS_THRESHOLD = 0.9; // ~25 degrees cone
    /**
     * For a 1.69 by 1.69 box the aim radius is about 1.195 + 0.45 = 1.645 blocks.
     */
    private static final double AIM_RADIUS_MARGIN = 0.45; // tolerance around AABB center

    /**
     * Intercept public execute (non-event path) and handle here; cancel original behavior.
     */
    @Inject(method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V",
            at = @At("HEAD"), cancellable = true, remap = false)
    private static void hb$lookPublic(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        // Cancelling even on a null entity means the original procedure never runs through this
        // overload.
        if (entity == null) {
            ci.cancel();
            return;
        }
        runLook(world, x, y, z, entity);
        ci.cancel();
    }

    /**
     * Intercept event path and handle here; cancel original behavior.
     */
    @Inject(method = "execute(Lnet/minecraftforge/eventbus/api/Event;Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V",
            at = @At("HEAD"), cancellable = true, remap = false)
    private static void hb$lookEvent(Event event, LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (entity == null) {
            ci.cancel();
            return;
        }
        runLook(world, x, y, z, entity);
        ci.cancel();
    }

    // ===== Core behavior =====

    private static void runLook(LevelAccessor world, double x, double y, double z, Entity viewer) {
        // Any exception is swallowed, so a failure here only skips this call.
        try {
            // Returns the first match in the 300-block box around the call point, not necessarily
            // the closest. Null means there is nothing to do.
            Entity stalker = findNearest(world, x, y, z, "net.mcreator.man.entity.ManfromthefogEntity", 300);
            if (stalker == null) return;

            // Strict line-of-sight (vanilla canSee, FOV cone and ray-to-center distance)
            boolean hasLosStrict = hasStrictLoS(viewer, stalker);

            double dist = viewer.m_20270_(stalker);
            long nowTick = getGameTime(world);

            // Track first-look
            if (hasLosStrict) {
                stalker.getPersistentData().m_128405_(KEY_EVER_LOOKED, 1);
            }

            // If within danger distance, spawn immediately
            if (hasLosStrict && dist < DANGER_DIST) {
                // This check runs before the extended-grace test, so a close sighting converts the
                // stalker even while that grace is active.
                spawnAggressive(world, stalker, viewer, "immediate_los15");
                return;
            }

            // If LoS, refresh the base grace
            long lastTick = stalker.getPersistentData().m_128454_(KEY_LAST_TICK);
            // The refresh happens only on a sighting, so lastTick holds the last tick the stalker
            // was seen, or 0 if it never was.
            if (hasLosStrict) {
                stalker.getPersistentData().m_128356_(KEY_LAST_TICK, nowTick);
            }

            // Already extended spawn lock?
            long extendedUntil = stalker.getPersistentData().m_128454_(KEY_EXTENDED_UNTIL);
            // A value of 0 means no extended grace was ever set. Once it is set, the base checks
            // below are skipped and only the expiry conversion applies.
            boolean extendedActive = extendedUntil > 0;

            if (extendedActive) {
                if (!hasLosStrict && nowTick > extendedUntil && dist <= SAFE_ESCAPE_DISTANCE) {
                    spawnAggressive(world, stalker, viewer, "extended_expired");
                }
                // Otherwise, do nothing; keep the stalker alive.
                return;
            }

            // Base (non-extended) state
            if (!hasLosStrict) {
                // Example: last seen at tick 1000 and now 1025 gives a gap of 25, which is above
                // the 20-tick grace. A stalker never seen keeps a gap of 0 and never spawns from
                // this branch.
                long gap = lastTick > 0 ? (nowTick - lastTick) : 0;
                // Spawn aggressive if paused for > 20 ticks and distance 15..50
                if (gap > BASE_GRACE_TICKS && dist > DANGER_DIST && dist <= SAFE_ESCAPE_DISTANCE) {
                    spawnAggressive(world, stalker, viewer, "base_gap1s_15_50");
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Matches the runtime class name exactly, so subclasses are not found. Iteration order decides
     * which of several matches is returned.
     */
    private static Entity findNearest(LevelAccessor world, double x, double y, double z, String className, double radius) {
        try {
            for (Entity e : world.m_45933_(null, AABB.m_165882_(new Vec3(x, y, z), radius, radius, radius))) {
                if (e == null) continue;
                if (e.getClass().getName().equals(className)) return e;
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Strict LoS spec:
     * - Requires the vanilla canSee check
     * - Uses normalized look direction for a robust FOV gate:
     *     dot(lookDirNorm, dirToTargetCenterNorm) >= FOV_COS_THRESHOLD
     * - Also requires the ray-point distance to be <= AABB radius + margin as an additional precision gate
     */
    private static boolean hasStrictLoS(Entity from, Entity to) {
        try {
            // Only a player can count as looking, and only at a living target.
            if (!(from instanceof Player p) || !(to instanceof LivingEntity le)) return false;

            // Vanilla canSee check
            if (!p.m_142582_(le)) return false;

            // Eye points and normalized look direction
            Vec3 eye = p.m_20299_(1.0f);
            Vec3 look = p.m_20154_().m_82541_();

            AABB box = le.m_20191_();
            Vec3 center = box.m_82399_();

            // Use normalized vector to the target center so dot acts as cos(angle)
            Vec3 toCenter = center.m_82546_(eye);
            double len = toCenter.m_82553_();
            // Avoids dividing by a near-zero length when the eye sits at the box center.
            if (len < 1.0e-4) return false; // overlapping eye and center
            Vec3 dirToCenter = toCenter.m_82490_(1.0 / len); // normalized

            double cos = look.m_82526_(dirToCenter); // dot because both are normalized
            // 0.9 is the cosine of about 25.8 degrees. Targets outside that cone are rejected
            // before the finer ray test.
            if (cos < FOV_COS_THRESHOLD) return false;

            // Compute ray-point distance and compare with approximate AABB radius
            double rayDist = distancePointToRay(center, eye, look);
            double aimRadius = approximateAabbRadius(box) + AIM_RADIUS_MARGIN;

            return rayDist <= aimRadius;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Measures to the infinite line through the origin, including its backward extension. Targets
     * behind the viewer are already excluded by the cone test.
     */
    private static double distancePointToRay(Vec3 point, Vec3 rayOrigin, Vec3 rayDirNorm) {
        Vec3 op = point.m_82546_(rayOrigin);
        double t = op.m_82526_(rayDirNorm); // projection length onto ray
        Vec3 closest = rayOrigin.m_82549_(rayDirNorm.m_82490_(t));
        return point.m_82554_(closest);
    }

    private static double approximateAabbRadius(AABB aabb) {
        if (aabb == null) return 0.6;
        double dx = aabb.m_82362_(); // width (x)
        double dz = aabb.m_82385_(); // depth (z)
        // Half the horizontal diagonal: dx = dz = 1.69 gives 2.39 / 2 ≈ 1.195. Vertical size is
        // ignored, and 0.4 is the floor for thin boxes.
        double radiusXZ = Math.sqrt(dx * dx + dz * dz) / 2.0;
        return Math.max(0.4, radiusXZ); // keep a sane minimum
    }

    private static long getGameTime(LevelAccessor world) {
        try {
            // Off-server the tick reads as 0. spawnAggressive also returns early there, so no
            // conversion happens.
            if (!(world instanceof ServerLevel sl)) return 0L;
            return sl.m_46467_();
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /**
     * Spawns the aggressive form, discards the stalker (server only),
     * makes the new mob target the viewer (if LivingEntity), logs with reason,
     * and applies configurable Darkness effect to the viewer (if enabled).
     */
    private static void spawnAggressive(LevelAccessor world, Entity stalker, Entity viewer, String reason) {
        try {
            if (!(world instanceof ServerLevel sl)) return;

            // The position is captured before the discard so the replacement spawns where the
            // stalker stood.
            double sx = stalker.m_20185_();
            double sy = stalker.m_20186_();
            double sz = stalker.m_20189_();

            // Discard stalker on server
            if (!stalker.m_9236_().f_46443_) stalker.m_146870_();

            // Resolve aggressive type via reflection
            Object regObj = Class.forName("net.mcreator.man.init.ManModEntities").getField("MANAGGRESIVE").get(null);
            if (regObj == null) {
                log("[Man][Look] spawnAggressive: registry MANAGGRESIVE is null, reason={}, stalkerPos=({}, {}, {})",
                        reason, sx, sy, sz);
                return;
            }

            // Reflection failures land in the catch below and are logged with the reason.
            EntityType<?> et = (EntityType<?>) regObj.getClass().getMethod("get").invoke(regObj);
            Entity spawned = et.m_262496_(sl, BlockPos.m_274561_(sx, sy, sz), MobSpawnType.MOB_SUMMONED);

            if (spawned instanceof Mob mob && viewer instanceof LivingEntity liv) {
                mob.m_6710_(liv); // target the viewer immediately
            }

            // Uses the player name when there is one, otherwise the class name.
            String viewerName = (viewer instanceof Player p) ? p.m_36316_().getName() : viewer.getClass().getName();
            log("[Man][Look] stalker -> aggressive: reason={}, pos=({}, {}, {}), viewer={}, spawnedClass={}",
                    reason, sx, sy, sz, viewerName, spawned != null ? spawned.getClass().getName() : "null");

            // Apply configurable darkness effect to viewer
            applyDarkness(viewer);
        } catch (Throwable t) {
            log("[Man][Look] spawnAggressive failed: reason={}, error={}", reason, t.toString());
        }
    }

    private static void applyDarkness(Entity viewer) {
        try {
            if (!(viewer instanceof LivingEntity le)) return;
            // Avoid client-side queueing
            if (le.m_9236_().f_46443_) return;

            boolean enabled = true;
            try {
                Boolean val = ManconfigConfiguration.DARKNESS_EFFECT.get();
                // A missing value or a read failure leaves the effect enabled.
                enabled = (val != null) ? val : true;
            } catch (Throwable ignored) {}

            if (!enabled) return;

            int duration = 150;
            try {
                Object obj = ManconfigConfiguration.DARKNESS_EFFECT_DURATION.get();
                if (obj instanceof Number n) {
                    // The value is rounded, then clamped: a configured 0.4 rounds to 0 and becomes
                    // 1 tick. An unreadable value keeps 150 ticks.
                    int d = (int) Math.round(n.doubleValue());
                    duration = Math.max(1, d); // must be >= 1
                }
            } catch (Throwable ignored) {}

            le.m_7292_(new MobEffectInstance(MobEffects.f_216964_, duration, 1, false, false)); // Darkness II
        } catch (Throwable ignored) {}
    }

    // debug with toggle
    private static void log(String fmt, Object... args) {
        try {
            // Logs only when the common config is loaded and the flag is true. Any failure drops
            // the message silently.
            if (ModConfigHandler.COMMON != null && Boolean.TRUE.equals(ModConfigHandler.COMMON.manDebugLogs.get())) {
                LOGGER.info(fmt, args);
            }
        } catch (Throwable ignored) {
        }
    }
}
