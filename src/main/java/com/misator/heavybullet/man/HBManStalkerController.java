/*
 * Each server level tick, every live entity whose runtime class name equals MAN_CLASS is either
 * halted or sent away from the nearest player. The choice rests on eye contact and on distance
 * bands. Eye contact means line of sight plus a view-cone and ray-distance test, and the bands
 * come from DANGER_DISTANCE_MIN and the configured hide distance. A hold deadline kept in the
 * entity's persistent data is checked first and, while active, skips every other test. stop and
 * setMoveAnim set the animation name from both intent and measured speed.
 */
package com.misator.heavybullet.man;

import com.misator.heavybullet.config.ModConfigHandler;

import java.lang.reflect.Method;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Man stalker logic:
 * - Если игрок смотрит на него (LOS + aim cone) ближе 15 блоков — полный stop.
 * - Если игрок смотрит на дистанции >= (manHideMinDistance - 0.3) — короткий период принудительного stop.
 * - Если игрок смотрит на промежуточной дистанции — уходит к точке на расстоянии (manHideMinDistance + 10) от игрока с анимацией crawl_2.
 * - Если игрок не смотрит — stop и анимация undefined.
 */
@Mod.EventBusSubscriber(modid = "heavybullet", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class HBManStalkerController {

    private static final String MAN_CLASS = "net.mcreator.man.entity.ManfromthefogEntity";
    private static final String KEY_LAST_EYE_TICK = "hb_last_eye_contact_tick";
    private static final String KEY_EVER_LOOKED = "hb_ever_looked";
    private static final String KEY_HANDOVER_UNTIL = "hb_force_hide_until"; // тик, до которого моб принудительно стоит

    private static final double DANGER_DISTANCE_MIN = 15.0; // ближе 15 — не двигаться
    /**
     * hspeed must reach this before crawl_2 is chosen; below it the undefined name is set even
     * while a flee path is active.
     */
    private static final double ANIM_SPEED_THRESHOLD = 0.10;
    /**
     * Cosine of the cone's half-angle: 0.88 lets the box center sit up to about 28 degrees off the
     * look direction.
     */
    private static final double FOV_COS_THRESHOLD = 0.88;
    /**
     * Added to the approximate box radius: extents dx and dz of 0.6 give max(0.4, 0.849 / 2) =
     * 0.424, so the look ray must pass within about 0.874 of the center.
     */
    private static final double AIM_RADIUS_MARGIN = 0.45;

    private static final long HANDOVER_DURATION_TICKS = 40; // длительность принудительного stop

    private HBManStalkerController() {}

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.level instanceof ServerLevel level)) return;

        // A config value that is not a Number falls back to 50 for the hide distance and 0.22 for
        // the run speed.
        final double hideMin = safeDouble(ModConfigHandler.COMMON.manHideMinDistance.get(), 50.0);
        final double runSpeed = safeDouble(ModConfigHandler.COMMON.manHideRunSpeed.get(), 0.22);

        long nowTick = level.m_46467_();
        for (Entity ent : level.m_8583_()) {
            if (ent == null || !ent.m_6084_()) continue;
            if (!isManStalkerEntity(ent)) continue;
            if (!(ent instanceof LivingEntity le)) continue;

            // период принудительного stop
            long hoUntil = 0;
            try {
                hoUntil = le.getPersistentData().m_128454_(KEY_HANDOVER_UNTIL);
            } catch (Throwable ignored) {}
            // The window is inclusive: a hold set at tick T lasts through T + 40, and each of
            // those ticks halts the entity before the player search runs.
            if (hoUntil > 0 && nowTick <= hoUntil) {
                stop(le);
                try { le.getPersistentData().m_128356_(KEY_LAST_EYE_TICK, nowTick); } catch (Throwable ignored) {}
                continue;
            }

            ServerPlayer target = findNearestPlayer(level, le);
            if (target == null) {
                stop(le);
                continue;
            }

            boolean eyeContact = hasLineOfSight(target, le) && isPlayerAimingAtEntity(target, le);
            if (eyeContact) {
                try {
                    le.getPersistentData().m_128405_(KEY_EVER_LOOKED, 1);
                    le.getPersistentData().m_128356_(KEY_LAST_EYE_TICK, nowTick);
                } catch (Throwable ignored) {}

                double dist = target.m_20270_(le);

                // With hideMin 50, a distance of 10 halts, 49.7 or more starts the hold, and 30
                // flees to radius 60. If hideMin - 0.3 is 15 or less, the flee band is empty and
                // any sighting beyond 15 starts a hold.
                if (dist <= DANGER_DISTANCE_MIN) {
                    stop(le);
                    continue;
                }

                // Игрок смотрит с дистанции около hideMin и дальше — запускаем период принудительного stop
                double handoverThreshold = hideMin - 0.3;
                // The deadline is written before halting, so from the next tick the hold check
                // catches the entity for HANDOVER_DURATION_TICKS ticks.
                if (dist >= handoverThreshold) {
                    try {
                        le.getPersistentData().m_128356_(KEY_HANDOVER_UNTIL, nowTick + HANDOVER_DURATION_TICKS);
                        le.getPersistentData().m_128405_(KEY_EVER_LOOKED, 1);
                        le.getPersistentData().m_128356_(KEY_LAST_EYE_TICK, nowTick);
                    } catch (Throwable ignored) {}
                    stop(le);
                    continue;
                }

                // Уходим к точке на расстоянии hideMin + 10 от игрока
                double targetRadius = hideMin + 10.0;
                // Pushes the player-to-entity direction in the x/z plane out to targetRadius.
                // Player at x0 z0 and entity at x30 z40 give len 50 and unit (0.6, 0.8), so with
                // radius 60 the target is x36 z48. The entity's own height is kept as ty.
                double dx = le.m_20185_() - target.m_20185_();
                double dz = le.m_20189_() - target.m_20189_();
                double len = Math.hypot(dx, dz);
                // An entity straight above or below the player has no x/z direction to flee along,
                // so it halts.
                if (len < 0.0001) { stop(le); continue; }
                double tx = target.m_20185_() + dx / len * targetRadius;
                double tz = target.m_20189_() + dz / len * targetRadius;
                double ty = le.m_20186_();

                if (le instanceof Mob mob) {
                    // The speed handed to navigation is floored at 0.1. setMoveAnim reads the
                    // velocity already reached, so crawl_2 shows only once the mob moves fast
                    // enough.
                    mob.m_21573_().m_26519_(tx, ty, tz, Math.max(0.1, runSpeed));
                    setMoveAnim(le, true);
                } else {
                    stop(le);
                }
                continue;
            }

            // Игрок не смотрит — стоим на месте, анимация undefined
            stop(le);
        }
    }

    private static boolean isManStalkerEntity(Entity entity) {
        return entity != null && MAN_CLASS.equals(entity.getClass().getName());
    }

    private static ServerPlayer findNearestPlayer(ServerLevel level, LivingEntity entity) {
        double best = Double.MAX_VALUE;
        ServerPlayer bestPlayer = null;
        // Players for which m_5833_ is true are skipped; on equal values the first player found is
        // kept because the test is strict.
        for (ServerPlayer sp : level.m_8795_(p -> true)) {
            if (sp == null || sp.m_5833_()) continue;
            double d = sp.m_20280_(entity);
            if (d < best) {
                best = d;
                bestPlayer = sp;
            }
        }
        return bestPlayer;
    }

    private static boolean hasLineOfSight(Player player, LivingEntity target) {
        try { return player.m_142582_(target); } catch (Throwable ignored) { return false; }
    }

    private static boolean isPlayerAimingAtEntity(Player player, LivingEntity target) {
        Vec3 eye = player.m_20299_(1.0f);
        Vec3 look = player.m_20154_().m_82541_();

        AABB box = target.m_20191_();
        Vec3 center = box.m_82399_();

        Vec3 toCenter = center.m_82546_(eye);
        double len = toCenter.m_82553_();
        if (len < 1.0E-4) return false;

        Vec3 dirToCenter = toCenter.m_82490_(1.0 / len);
        double cos = look.m_82526_(dirToCenter);
        if (cos < FOV_COS_THRESHOLD) return false;

        // Since cos passed 0.88, the projection lands ahead of the eye, and this gives the
        // perpendicular distance from the center to the look ray.
        double rayDist = distancePointToRay(center, eye, look);
        double aabbRadius = approximateAabbRadius(box);
        double aimRadius = aabbRadius + AIM_RADIUS_MARGIN;

        return rayDist <= aimRadius;
    }

    private static double distancePointToRay(Vec3 point, Vec3 rayOrigin, Vec3 rayDirNorm) {
        Vec3 op = point.m_82546_(rayOrigin);
        double t = op.m_82526_(rayDirNorm);
        Vec3 closest = rayOrigin.m_82549_(rayDirNorm.m_82490_(t));
        return point.m_82554_(closest);
    }

    private static double approximateAabbRadius(AABB aabb) {
        if (aabb == null) return 0.6;
        double dx = aabb.m_82362_();
        double dz = aabb.m_82385_();
        // Half the diagonal of dx and dz, floored at 0.4; a null box yields 0.6.
        return Math.max(0.4, Math.sqrt(dx * dx + dz * dz) / 2.0);
    }

    // --- stop и анимация ---

    private static void stop(LivingEntity le) {
        try {
            if (le instanceof Mob mob) {
                PathNavigation nav = mob.m_21573_();
                if (nav != null) nav.m_26573_();
            }
        } catch (Throwable ignored) {}
        setMoveAnim(le, false);
    }

    private static void setMoveAnim(LivingEntity le, boolean movingIntent) {
        try {
            Vec3 d = le.m_20184_();
            double hspeed = Math.hypot(d.f_82479_, d.f_82481_);
            // The move animation needs both intent and measured speed; stop always passes false,
            // so it always sets undefined.
            boolean moving = movingIntent && hspeed >= ANIM_SPEED_THRESHOLD;
            le.m_6858_(moving);
            try {
                // Looked up by reflection on every call; entities without a public
                // setAnimation(String) get no name change.
                Method m = le.getClass().getMethod("setAnimation", String.class);
                m.invoke(le, moving ? "crawl_2" : "undefined");
            } catch (Throwable ignored) {}
        } catch (Throwable ignored) {}
    }

    private static double safeDouble(Object obj, double def) {
        try {
            return (obj instanceof Number) ? ((Number) obj).doubleValue() : def;
        } catch (Throwable t) {
            return def;
        }
    }
}
