package com.misator.heavybullet.man;

import com.mojang.logging.LogUtils;
import com.misator.heavybullet.config.ModConfigHandler;

import java.lang.reflect.Method;

import net.mcreator.man.network.ManModVariables;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Server-side controller: Stage 2 Man slowly approaches the nearest player
 * and stops at a configurable distance. Logic is per Man entity using its NBT markers.
 *
 * - Only for mobs with NBT hb_stage2_preempt == 1.
 * - If Man was never looked at (hb_ever_looked == 0) within the configured minutes
 *   after its Stage 2 spawn, it is despawned and timer_global is reset.
 * - Once half of that window has passed since the last eye-contact (or spawn),
 *   Man approaches the nearest player and stops at the configured distance.
 * - Logs approach start and despawn once per entity.
 */
@Mod.EventBusSubscriber(modid = "heavybullet", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class HBManStage2ApproachController {

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final String MAN_CLASS = "net.mcreator.man.entity.ManfromthefogEntity";

    private static final String KEY_STAGE2_SPAWN_TICK = "hb_stage2_spawn_tick";
    private static final String KEY_EVER_LOOKED = "hb_ever_looked";
    private static final String KEY_PREEMPT = "hb_stage2_preempt";
    private static final String KEY_LAST_EYE_TICK = "hb_last_eye_contact_tick";
    private static final String KEY_STAGE2_APPROACH_LOGGED = "hb_stage2_approach_logged";
    private static final String KEY_STAGE2_DESPAWN_LOGGED = "hb_stage2_despawn_logged";

    private static final double ANIM_SPEED_THRESHOLD = 0.10; // blocks/tick to consider "moving"

    private HBManStage2ApproachController() {}

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.level instanceof ServerLevel level)) return;

        // Read config values
        final double stopDistance = safeDouble(ModConfigHandler.COMMON.manStage2StopDistance.get(), 20.0);
        final double speed = safeDouble(ModConfigHandler.COMMON.manStage2ApproachSpeed.get(), 0.18);
        final int despawnMinutes = safeInt(ModConfigHandler.COMMON.manStage2NoLookDespawnMinutes.get(), 3);
        // Minutes are clamped to at least 1. Example: 3 minutes is 3 * 20 * 60 = 3600 ticks.
        final long despawnTicks = Math.max(1L, despawnMinutes) * 20L * 60L; 

        final long now = level.m_46467_();

        for (Entity ent : level.m_8583_()) {
            if (ent == null || !ent.m_6084_()) continue;
            if (!MAN_CLASS.equals(ent.getClass().getName())) continue;
            if (!(ent instanceof LivingEntity le)) continue;

            final int preempt = le.getPersistentData().m_128451_(KEY_PREEMPT);
            // Man entities without the Stage 2 marker are only given the idle animation here.
            if (preempt != 1) {
                setMoveAnim(le, false);
                continue;
            }

            final long spawnTick = le.getPersistentData().m_128454_(KEY_STAGE2_SPAWN_TICK);
            final int everLooked = le.getPersistentData().m_128451_(KEY_EVER_LOOKED);
            final long lastEye = le.getPersistentData().m_128454_(KEY_LAST_EYE_TICK);

            // 1) Despawn if not looked for window after Stage2 start
            if (spawnTick > 0L && everLooked == 0 && (now - spawnTick) >= despawnTicks) {
                if (le.getPersistentData().m_128451_(KEY_STAGE2_DESPAWN_LOGGED) == 0) {
                    try {
                        LOGGER.info("[Man][Stage2] DESPAWN no-look: pos=({}, {}, {}), despawnTicks={}, now={}, spawnTick={}",
                                le.m_20185_(), le.m_20186_(), le.m_20189_(), despawnTicks, now, spawnTick);
                    } catch (Throwable ignored) {}
                    le.getPersistentData().m_128405_(KEY_STAGE2_DESPAWN_LOGGED, 1);
                }
                // After the discard, timer_global is zeroed and synced. Failures there are
                // ignored.
                le.m_146870_();
                try {
                    ManModVariables.MapVariables vars = ManModVariables.MapVariables.get(level);
                    vars.timer_global = 0.0d;
                    vars.syncData(level);
                } catch (Throwable ignored) {}
                continue;
            }

            // 2) Count time passed since last eye-contact or window start
            final long base = (lastEye > 0L) ? lastEye : spawnTick;
            final long noLookElapsed = (base > 0L) ? (now - base) : 0L;
            // Approach only after half of configured window has elapsed without being looked at
            final boolean allowApproach = noLookElapsed >= (despawnTicks / 2L);
            if (!allowApproach) {
                // Ensure it is stationary while waiting
                stop(le);
                continue;
            }

            // Log approach begin once
            if (le.getPersistentData().m_128451_(KEY_STAGE2_APPROACH_LOGGED) == 0) {
                try {
                    ServerPlayer nearest = findNearestPlayer(level, le);
                    double dist = (nearest != null) ? nearest.m_20270_(le) : -1.0;
                    LOGGER.info("[Man][Stage2] APPROACH start: pos=({}, {}, {}), nearestDist={}, stopDistance={}, noLookElapsed={}, windowTicks={}",
                            le.m_20185_(), le.m_20186_(), le.m_20189_(), dist, stopDistance, noLookElapsed, despawnTicks);
                } catch (Throwable ignored) {}
                le.getPersistentData().m_128405_(KEY_STAGE2_APPROACH_LOGGED, 1);
            }

            // 3) Find nearest player and decide movement
            ServerPlayer target = findNearestPlayer(level, le);
            if (target == null) {
                stop(le);
                continue;
            }

            double dist = target.m_20270_(le);
            // This is straight-line 3D distance, so height difference counts toward the stop
            // distance.
            if (dist <= stopDistance) {
                stop(le);
                continue;
            }

            // Move towards player with configured approach speed (use speed modifier)
            if (le instanceof Mob mob) {
                // Navigate to the player entity with the speed modifier
                mob.m_21573_().m_5624_(target, Math.max(0.1, speed));
                setMoveAnim(le, true);
            } else {
                stop(le);
            }
        }
    }

    // ===== Helpers =====

    private static void stop(LivingEntity le) {
        try {
            if (le instanceof Mob mob) {
                mob.m_21573_().m_26573_();
            }
        } catch (Throwable ignored) {}
        setMoveAnim(le, false);
    }

    private static void setMoveAnim(LivingEntity le, boolean movingIntent) {
        try {
            Vec3 d = le.m_20184_();
            double hspeed = Math.hypot(d.f_82479_, d.f_82481_);
            boolean moving = movingIntent && hspeed >= ANIM_SPEED_THRESHOLD;
            le.m_6858_(moving);
            Method m = le.getClass().getMethod("setAnimation", String.class);
            m.invoke(le, moving ? "crawl_2" : "undefined");
        } catch (Throwable ignored) {}
    }

    private static ServerPlayer findNearestPlayer(ServerLevel level, LivingEntity entity) {
        double best = Double.MAX_VALUE;
        ServerPlayer bestPlayer = null;
        for (ServerPlayer sp : level.m_8795_(p -> true)) {
            if (sp != null && !sp.m_5833_()) {
                double d = sp.m_20280_(entity);
                if (d < best) {
                    best = d;
                    bestPlayer = sp;
                }
            }
        }
        return bestPlayer;
    }

    private static double safeDouble(Object o, double def) {
        try {
            if (o instanceof Number n) return n.doubleValue();
        } catch (Throwable ignored) {}
        return def;
    }

    private static int safeInt(Object o, int def) {
        try {
            // intValue truncates fractional values toward zero.
            if (o instanceof Number n) return n.intValue();
        } catch (Throwable ignored) {}
        return def;
    }
}
