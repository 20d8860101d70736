package com.misator.heavybullet.man;

import com.misator.heavybullet.config.ModConfigHandler;

import java.lang.reflect.Method;

import net.mcreator.man.network.ManModVariables;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HB: поведение мэна (man_from_the_fog) после зрительного контакта.
 * 1) Работает только если игрок смотрел на мэна в последние 5 секунд; иначе мэн стоит.
 *    При этом обнуляем ring_timer в MapVariables.
 * 2) Отбегаем минимум manHideMinDistance (из конфига). Пока он ближе — бежит.
 * 3) После пересечения этой дистанции запускается таймер (20 сек); по его истечении мэн удаляется.
 * 4) Если линия обзора перекрыта и видна только половина тела — через короткий таймер мэн удаляется.
 * 5) Иначе ищем "глубокое укрытие" в радиусе 10..42 блоков: линия обзора блокируется
 *    в точках Y+1 и Y+2 над кандидатом и дополнительно на 1.5 блока дальше от игрока.
 *    Если нашли — ведём туда и удаляем по прибытии.
 * 6) Если укрытия нет — бежит дальше от игрока.
 *
 * Движение через getNavigation().moveTo() со скоростью из конфига (по умолчанию 0.22).
 */
@Mod.EventBusSubscriber(modid = "heavybullet", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class HBManHideAndDespawnController {
    private HBManHideAndDespawnController() {}

    private static final Logger logger = LoggerFactory.getLogger("HeavyBullet.Man");
    private static final String MAN_CLASS = "net.mcreator.man.entity.ManfromthefogEntity";
    private static final String KEY_LAST_EYE_TICK    = "hb_last_eye_contact_tick";
    private static final String KEY_EVER_LOOKED      = "hb_ever_looked";
    private static final String KEY_CROSS_HIDE_TICK  = "hb_cross_hide_min_tick";
    private static final String KEY_HALF_BLOCKED_TICK = "hb_half_blocked_since_tick";
    private static final long RECENT_LOOK_TICKS = 100L;    // 5 сек
    private static final long DESPAWN_TIMEOUT_TICKS = 400L;  // 20 сек после пересечения manHideMinDistance, затем исчезновение
    private static final long BLOCKED_DESPAWN_GRACE_TICKS = 20L; // сколько ждать, если видит только половину корпуса

    // Анимация: используем уже существующую анимацию графики man_from_the_fog
    // Мы будем включать "crawl_2" для движения и выключать (undefined) для idle.
    private static final double ANIM_SPEED_THRESHOLD = 0.10; // блоков/тик, чтобы считать "движется"

    private static final double HIDE_SEARCH_MIN_RADIUS = 10.0;  // нижняя граница поиска
    private static final double HIDE_SEARCH_MAX_RADIUS = 42.0;  // верхняя граница поиска
    private static final int    HIDE_SEARCH_ATTEMPTS = 96;
    private static final double HIDE_REACH_DESPAWN_DIST = 1.75;

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // Runs once per server tick, at the end phase only, so client levels and the start phase
        // never move or remove the man.
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.level instanceof ServerLevel level)) return;

        // Config is re-read every tick, so changes apply at once. A value that is not a Number
        // falls back to the default given here. HIDE_MIN_SQ is compared against the plain distance
        // from distanceTo, not a squared one.
        final double HIDE_MIN_SQ = safeDouble(ModConfigHandler.COMMON.manHideMinDistance.get(), 50.0);
        final double FAR_DESPAWN_SQ = safeDouble(ModConfigHandler.COMMON.manFarDespawnDistance.get(), 100.0);
        final double RUN_SPEED = safeDouble(ModConfigHandler.COMMON.manHideRunSpeed.get(), 0.22);

        final long now = level.m_46467_();

        for (Entity ent : level.m_8583_()) {
            if (ent == null) continue;
            if (!ent.m_6084_()) continue;

            // Matching is by exact class name, so subclasses of that entity are not handled.
            if (!MAN_CLASS.equals(ent.getClass().getName())) continue;
            if (!(ent instanceof LivingEntity le)) continue;

            // ищем ближайшего игрока
            ServerPlayer target = findNearestPlayer(level, le);
            if (target == null) {
                setMoveAnim(le, false);
                continue;
            }

            final double dist = target.m_20270_(le);
            final int everLooked = le.getPersistentData().m_128451_(KEY_EVER_LOOKED);
            final long lastEye = le.getPersistentData().m_128454_(KEY_LAST_EYE_TICK);
            // Both markers are required. A lastEye of 0 counts as never set. The window is
            // inclusive: contact exactly 100 ticks ago still counts.
            final boolean lookedRecently = (everLooked == 1) && lastEye > 0L && (now - lastEye <= RECENT_LOOK_TICKS);

            // Без недавнего взгляда мэн стоит на месте
            if (!lookedRecently) {
                setMoveAnim(le, false);
                continue;
            }

            // Недавно смотрел на мэна — сбросим внутренний таймер
            try {
                ManModVariables.MapVariables vars = ManModVariables.MapVariables.get(level);
                vars.ring_timer = 0.0d;
                vars.syncData(level);
            } catch (Throwable ignored) {}

            long crossTick = le.getPersistentData().m_128454_(KEY_CROSS_HIDE_TICK);
            // The cross tick is stored only once and never cleared here. The 400-tick countdown
            // keeps running even if the man later ends up closer than HIDE_MIN_SQ again.
            if (dist >= HIDE_MIN_SQ && crossTick == 0L) {
                // Зафиксировать старт скрытности перехода
                le.getPersistentData().m_128356_(KEY_CROSS_HIDE_TICK, now);
                crossTick = now;
                log("[Man][H&D] Start cross-hide-timer: pos=({}, {}, {}), now={}", le.m_20185_(), le.m_20186_(), le.m_20189_(), now);
            }

            // Если пересекли минимальную дистанцию и таймер вышел — принудительно удаляем
            if (crossTick > 0L && (now - crossTick) >= DESPAWN_TIMEOUT_TICKS) {
                log("[Man][H&D] Forced despawn: pos=({}, {}, {}), reason=timeout, crossTick={}, now={}", le.m_20185_(), le.m_20186_(), le.m_20189_(), crossTick, now);
                le.m_146870_();
                continue;
            }

            if (dist < HIDE_MIN_SQ) {
                // бежим ОТ игрока к минимальной дистанции
                // Точка = текущая позиция + направление от игрока * (HIDE_MIN + запас (3.0) - dist)
                Vec3 away = le.m_20182_().m_82546_(target.m_20182_());
                double len = Math.hypot(away.f_82479_, away.f_82481_);
                // When directly above or below the player there is no horizontal direction, so he
                // stands.
                if (len < 1e-5) { setMoveAnim(le, false); continue; }
                Vec3 dir = new Vec3(away.f_82479_ / len, 0, away.f_82481_ / len);

                double targetRadius = HIDE_MIN_SQ + 3.0;
                double extra = Math.max(0.0, targetRadius - dist);
                Vec3 outPoint = le.m_20182_().m_82549_(dir.m_82490_(extra));
                moveWithPathfinding(le, outPoint, RUN_SPEED);
                // Мы на марше к нужной точке — сбрасываем таймер половинной видимости
                le.getPersistentData().m_128356_(KEY_HALF_BLOCKED_TICK, 0L);
                continue;
            } else {
                // dist >= HIDE_MIN: если обзор перекрыт и видна только половина — запускаем таймер.
                long halfTick = le.getPersistentData().m_128454_(KEY_HALF_BLOCKED_TICK);
                boolean blockedNow = isBlockedBetween(level, target, le);
                if (blockedNow) {
                    // Проверим именно половину обзора (между глазами)
                    boolean halfBehind = isHalfBehind(level, target, le);
                    // The half-blocked tick is set once. Clearing line of sight afterwards does
                    // not stop the 20-tick countdown.
                    if (halfBehind && halfTick == 0L) {
                        le.getPersistentData().m_128356_(KEY_HALF_BLOCKED_TICK, now);
                        halfTick = now;
                        log("[Man][H&D] Set half-blocked timer: pos=({}, {}, {}), now={}", le.m_20185_(), le.m_20186_(), le.m_20189_(), now);
                    }
                }

                if (halfTick > 0L && (now - halfTick) >= BLOCKED_DESPAWN_GRACE_TICKS) {
                    // Видим "только половину тела" — исчезновение
                    log("[Man][H&D] Despawn for half-blocked: pos=({}, {}, {}), halfTick={}, now={}", le.m_20185_(), le.m_20186_(), le.m_20189_(), halfTick, now);
                    le.m_146870_();
                    continue;
                }

                // Попробовать найти глубокое укрытие (скрыть верх головы), используя радиус 10..42 и шаг 1/96 окружности.
                Vec3 deepHide = findDeepHiddenSpot(level, target, le.m_20182_(), HIDE_SEARCH_MIN_RADIUS, HIDE_SEARCH_MAX_RADIUS, HIDE_MIN_SQ);
                if (deepHide != null) {
                    moveWithPathfinding(le, deepHide, RUN_SPEED);
                    // The distance is measured before navigation has moved him this tick. Arrival
                    // counts within 1.75 blocks.
                    if (le.m_20182_().m_82554_(deepHide) < HIDE_REACH_DESPAWN_DIST) {
                        log("[Man][H&D] Despawn for deep hide: pos=({}, {}, {}), target=({}, {}, {})", le.m_20185_(), le.m_20186_(), le.m_20189_(), deepHide.f_82479_, deepHide.f_82480_, deepHide.f_82481_);
                        le.m_146870_();
                    }
                    continue;
                }

                // Не нашли "глубокое" укрытие — бежим дальше от игрока, за пределы manFarDespawnDistance.
                Vec3 away = le.m_20182_().m_82546_(target.m_20182_());
                double len = Math.hypot(away.f_82479_, away.f_82481_);
                if (len < 1e-5) { setMoveAnim(le, false); continue; }
                Vec3 dir = new Vec3(away.f_82479_ / len, 0, away.f_82481_ / len);
                // Example: FAR_DESPAWN_SQ 100, dist 60 gives max(164, 188) = 188, so extra is 128.
                // The run point is always at least 128 blocks ahead.
                double targetFarRadius = Math.max(FAR_DESPAWN_SQ + 64.0, dist + 128.0);
                double extra = Math.max(0.0, targetFarRadius - dist);
                Vec3 farPoint = le.m_20182_().m_82549_(dir.m_82490_(extra));
                moveWithPathfinding(le, farPoint, RUN_SPEED);
                continue;
            }
        }
    }

    // ==== helpers ====

    private static void moveWithPathfinding(LivingEntity le, Vec3 target, double speedFactor) {
        if (le instanceof Mob mob) {
            // Навигация к точке с указанной скоростью.
            mob.m_21573_().m_26519_(target.f_82479_, target.f_82480_, target.f_82481_, Math.max(0.1, speedFactor));
        }
        // Включаем анимацию движения
        setMoveAnim(le, true);
    }

    /**
     * The walk animation is on only when motion is intended and current horizontal speed is at
     * least 0.10 blocks per tick. Right after a moveTo, before he picks up speed, he can still
     * show idle.
     */
    private static void setMoveAnim(LivingEntity le, boolean movingIntent) {
        try {
            Vec3 d = le.m_20184_();
            double hspeed = Math.hypot(d.f_82479_, d.f_82481_);
            boolean moving = movingIntent && hspeed >= ANIM_SPEED_THRESHOLD;
            // Sprinting is set before the reflective call, so it still applies when setAnimation
            // does not exist.
            le.m_6858_(moving);
            // Попытаться вызвать метод setAnimation(String), если есть
            Method m = le.getClass().getMethod("setAnimation", String.class);
            m.invoke(le, moving ? "crawl_2" : "undefined");
        } catch (Throwable ignored) {
            // нет такого способа — молча игнорируем
        }
    }

    /**
     * Spectators are skipped. On equal distance the first player found wins. Returns null when the
     * level has no other players.
     */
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

    private static boolean isBlockedBetween(ServerLevel level, ServerPlayer viewer, LivingEntity man) {
        try {
            Vec3 eye = viewer.m_20299_(1.0F);
            Vec3 manEye = man.m_20299_(1.0F);
            // Only block collision shapes stop the ray; fluids are ignored. An exception counts as
            // not blocked.
            BlockHitResult hit = level.m_45547_(new ClipContext(eye, manEye, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, viewer));
            return hit != null && hit.m_6662_() == HitResult.Type.BLOCK;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Called only when the eye-to-eye ray is already blocked. The ray to a point 1 block beyond
     * the man's eye must be blocked too.
     */
    private static boolean isHalfBehind(ServerLevel level, ServerPlayer viewer, LivingEntity man) {
        // условие "видно только половину": луч от глаз игрока к точке на 1 блок дальше глаз мэна
        // (по горизонтали) тоже упирается в блок
        try {
            Vec3 eye = viewer.m_20299_(1.0F);
            Vec3 manEye = man.m_20299_(1.0F);
            Vec3 away = manEye.m_82546_(eye);
            double len = Math.hypot(away.f_82479_, away.f_82481_);
            if (len < 1e-5) return false;
            Vec3 dir = new Vec3(away.f_82479_ / len, 0, away.f_82481_ / len);
            Vec3 deep = manEye.m_82549_(dir.m_82490_(1.0));
            BlockHitResult hitDeep = level.m_45547_(new ClipContext(eye, deep, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, viewer));
            return hitDeep != null && hitDeep.m_6662_() == HitResult.Type.BLOCK;
        } catch (Throwable t) {
            return false;
        }
    }

    private static Vec3 findDeepHiddenSpot(ServerLevel level, ServerPlayer viewer, Vec3 origin, double minR, double maxR, double beyondDistance) {
        // Кандидаты: шаг 2π/N, радиусы линейно, на уровне y = origin.y
        final int N = HIDE_SEARCH_ATTEMPTS;
        // Candidates spiral outward: radius is minR + i*step. With 10..42 and 96 attempts, step is
        // 1/3, so i=48 gives 26 blocks at angle π. The last radius is about 41.67, and maxR itself
        // is never tried.
        final double step = (maxR - minR) / Math.max(1.0, N);
        for (int i = 0; i < N; i++) {
            double a = (2.0 * Math.PI * i) / (double) N;
            double d = minR + i * step;
            Vec3 candidate = origin.m_82520_(Math.cos(a) * d, 0, Math.sin(a) * d);

            // кандидат должен быть дальше beyondDistance от игрока и быть "глубоко" скрытым
            if (candidate.m_82554_(viewer.m_20182_()) > beyondDistance) {
                // The first candidate passing both checks is returned, so smaller radii win. Y
                // stays at origin.y.
                if (isDeepHiddenFrom(level, viewer, candidate)) return candidate;
            }
        }
        return null;
    }

    private static boolean isDeepHiddenFrom(ServerLevel level, ServerPlayer viewer, Vec3 candidate) {
        try {
            Vec3 eye = viewer.m_20299_(1.0F);
            // две точки над кандидатом
            Vec3 endTop = new Vec3(candidate.f_82479_, candidate.f_82480_ + 2.0, candidate.f_82481_);
            Vec3 endMid = new Vec3(candidate.f_82479_, candidate.f_82480_ + 1.0, candidate.f_82481_);
            BlockHitResult hitTop = level.m_45547_(new ClipContext(eye, endTop, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, viewer));
            BlockHitResult hitMid = level.m_45547_(new ClipContext(eye, endMid, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, viewer));
            boolean topBlocked = hitTop != null && hitTop.m_6662_() == HitResult.Type.BLOCK;
            boolean midBlocked = hitMid != null && hitMid.m_6662_() == HitResult.Type.BLOCK;
            // Both the y+1 and y+2 rays must hit a block before the further point is tried.
            if (!topBlocked || !midBlocked) return false;

            // Ещё раз для точки на 1.5 блока дальше от игрока (на высоте y+2)
            Vec3 toCandidate = candidate.m_82546_(viewer.m_20182_());
            double len = Math.hypot(toCandidate.f_82479_, toCandidate.f_82481_);
            if (len < 1e-5) return false;
            Vec3 inward = new Vec3(toCandidate.f_82479_ / len, 0, toCandidate.f_82481_ / len).m_82490_(1.5);
            Vec3 deepPoint = candidate.m_82549_(inward);
            Vec3 deepTop = new Vec3(deepPoint.f_82479_, deepPoint.f_82480_ + 2.0, deepPoint.f_82481_);
            BlockHitResult hitDeepTop = level.m_45547_(new ClipContext(eye, deepTop, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, viewer));
            // Any exception in these checks rejects the candidate.
            return hitDeepTop != null && hitDeepTop.m_6662_() == HitResult.Type.BLOCK;
        } catch (Throwable t) {
            return false;
        }
    }

    private static double safeDouble(Object o, double def) {
        try {
            // Only Number values are accepted. Anything else, including null, gives def.
            if (o instanceof Number n) return n.doubleValue();
        } catch (Throwable ignored) {}
        return def;
    }

    private static void log(String fmt, Object... args) {
        try {
            // Logging happens only when manDebugLogs is true. Errors reading the config are
            // swallowed.
            if (ModConfigHandler.COMMON != null && Boolean.TRUE.equals(ModConfigHandler.COMMON.manDebugLogs.get())) {
                logger.info(fmt, args);
            }
        } catch (Throwable ignored) {}
    }
}
