/*
 * Replaces each LockableTarget.unlock call in ClientEventHandler.onClientTick with a check that
 * keeps a lock building on a ship. The original unlock still runs unless the local player is
 * aiming, the handler has a positive lock time and no entity target, and the crosshair is on a
 * ship block now or was within the last few ticks. When all of those hold, tryLock(null) is called
 * every tick if the radar shows that ship, or otherwise at a tick interval derived from config.
 * Static fields shared by all instances hold the hysteresis deadline, the last ship id and the
 * last attempt tick, and the early unlock paths clear the last two through resetGating.
 */
package com.misator.heavybullet.mixin.pointblank;

import com.vicmatskiv.pointblank.client.ClientEventHandler;
import com.vicmatskiv.pointblank.client.GunClientState;
import com.vicmatskiv.pointblank.client.LockableTarget;
import com.vicmatskiv.pointblank.util.HitScan;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.valkyrienskies.mod.common.VSGameUtilsKt;

/**
 * Redirect PB's auto-unlock when no target is found to keep accumulating lock when aiming at a ship.
 */
@Pseudo
@Mixin(value = ClientEventHandler.class, remap = false)
public abstract class MixinClientEventHandlerJavelinLock {

    /**
     * Shadowed lock state of the handler: its lock time and target entity decide the path, while
     * the receiver of the redirected call is what gets locked or unlocked.
     */
    @Shadow private LockableTarget lockableTarget;

    /**
     * Ticks a ship still counts as under the crosshair after it was last hit, so short misses of
     * the ray keep the lock.
     */
    private static final long HYSTERESIS_TICKS = 8L;
    private static long lastShipLockUntilTick = 0L;

    /**
     * Ship id from the previous tick; -1 before any ship or when the id could not be read.
     */
    private static long lastShipId = -1L;
    private static long lastTryLockTick = -1L;

    @Redirect(
            method = "onClientTick",
            at = @At(value = "INVOKE", target = "Lcom/vicmatskiv/pointblank/client/LockableTarget;unlock(Lnet/minecraft/world/entity/Entity;)V", remap = false),
            remap = false
    )
    private void heavybullet_controlledLockAccumulation(LockableTarget target, Entity entity) {
        try {
            Minecraft mc = Minecraft.m_91087_();
            LocalPlayer player = mc != null ? mc.f_91074_ : null;
            if (player == null || target == null) {
                target.unlock(entity);
                resetGating();
                return;
            }

            GunClientState state = GunClientState.getMainHeldState();
            if (state == null || !state.isAiming()) {
                target.unlock(entity);
                resetGating();
                return;
            }

            if (lockableTarget == null || lockableTarget.getLockTimeTicks() <= 0) {
                target.unlock(entity);
                resetGating();
                return;
            }

            if (lockableTarget.getTargetEntity() != null) {
                target.unlock(entity);
                resetGating();
                return;
            }

            // Ray of 400 blocks with both predicates always false and an empty list; only a BLOCK
            // result is used below.
            HitResult hit = HitScan.getNearestObjectInCrosshair(
                    player,
                    0.0f,
                    400.0,
                    b -> false,
                    b -> false,
                    new ArrayList<>()
            );

            long nowTick = safeGameTime(player.m_9236_());

            boolean shipUnderCrosshairNow = false;
            long shipId = -1L;

            if (hit != null && hit.m_6662_() == HitResult.Type.BLOCK) {
                BlockPos pos = ((BlockHitResult) hit).m_82425_();

                Object shipObj = VSGameUtilsKt.getShipManagingPos(player.m_9236_(), pos);
                boolean extreme = isExtremeCoord(pos);
                boolean nonAir = !player.m_9236_().m_8055_(pos).m_60795_();

                // A block counts as a ship block when a ship manages its position or its x or z
                // lies beyond ten million, and only if nonAir holds.
                shipUnderCrosshairNow = (shipObj != null || extreme) && nonAir;
                shipId = resolveShipId(shipObj);
            }

            // Hysteresis example: a ship seen at tick 100 sets the deadline to 108, so ticks 101
            // to 108 still count as ship without a hit; at tick 109 the deadline is cleared and
            // the lock is dropped.
            boolean treatAsShip = shipUnderCrosshairNow || nowTick <= lastShipLockUntilTick;

            if (shipUnderCrosshairNow) {
                lastShipLockUntilTick = nowTick + HYSTERESIS_TICKS;
            } else if (nowTick > lastShipLockUntilTick) {
                lastShipLockUntilTick = 0L;
            }

            if (!treatAsShip) {
                target.unlock(entity);
                resetGating();
                return;
            }

            // Radar detection needs ACTIVE scan mode, a readable positive ship id and a non-radar
            // marker with that id; a detected ship skips the interval gate.
            boolean radarActive = isRadarActiveClient();
            boolean detectedByRadar = radarActive && shipId > 0L && radarHasMarkerForShip(shipId);

            // Switching to another ship, or losing the id, clears the gate so the first attempt on
            // the new target goes through at once.
            if (shipId != lastShipId) {
                lastShipId = shipId;
                lastTryLockTick = -1L;
            }

            int mult = getNonDetectedLockMultiplier();
            boolean shouldTryLockThisTick = detectedByRadar || passGate(nowTick, mult);

            if (shouldTryLockThisTick) {
                // A refused lock falls back to the redirected unlock; on ticks the gate blocks,
                // neither call is made, so the lock state is left as it is.
                boolean ok = target.tryLock(null);
                if (!ok) {
                    target.unlock(entity);
                }
            }
        } catch (Throwable t) {
            try {
                lockableTarget.unlock(null);
            } catch (Throwable ignored) {
            }
            resetGating();
        }
    }

    private static void resetGating() {
        lastShipId = -1L;
        lastTryLockTick = -1L;
    }

    private static boolean isExtremeCoord(BlockPos pos) {
        if (pos == null) return false;
        return Math.abs(pos.m_123341_()) > 10_000_000 || Math.abs(pos.m_123343_()) > 10_000_000;
    }

    private static long safeGameTime(Level level) {
        try {
            return level != null ? level.m_46467_() : 0L;
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /**
     * Reads getId by reflection; a null object, a failing call or a non-number result gives -1.
     */
    private static long resolveShipId(Object shipObj) {
        if (shipObj == null) return -1L;
        try {
            java.lang.reflect.Method m = shipObj.getClass().getMethod("getId");
            Object r = m.invoke(shipObj);
            if (!(r instanceof Number)) return -1L;
            return ((Number) r).longValue();
        } catch (Throwable ignored) {
            return -1L;
        }
    }

    /**
     * Compares the radar plugin's current scan mode with the ACTIVE constant of RadarScanMode,
     * both found by class name; any missing class, method or constant counts as not active.
     */
    private static boolean isRadarActiveClient() {
        try {
            Class<?> plugin = Class.forName("com.misator.heavybullet.radar.RadarJourneyMapPlugin");
            java.lang.reflect.Method getMode = plugin.getMethod("getCurrentScanMode");
            Object mode = getMode.invoke(null);

            Class<?> scanMode = Class.forName("com.misator.heavybullet.radar.RadarScanMode");
            @SuppressWarnings({"unchecked", "rawtypes"})
            Object ACTIVE = Enum.valueOf((Class<Enum>) scanMode.asSubclass(Enum.class), "ACTIVE");

            return mode == ACTIVE;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Walks the private radarMarkers list of the RadarMarker singleton; a marker matches when its
     * public isRadar is false and its public id is a Long equal to shipId. Markers whose fields
     * cannot be read are skipped, and any other failure returns false.
     */
    @SuppressWarnings("unchecked")
    private static boolean radarHasMarkerForShip(long shipId) {
        try {
            Class<?> cls = Class.forName("com.misator.heavybullet.radar.RadarMarker");

            java.lang.reflect.Field instF = cls.getField("INSTANCE");
            Object inst = instF.get(null);
            if (inst == null) return false;

            java.lang.reflect.Field listF = cls.getDeclaredField("radarMarkers");
            listF.setAccessible(true);

            Object listObj = listF.get(inst);
            if (!(listObj instanceof List<?> list)) return false;

            for (Object m : list) {
                if (m == null) continue;
                try {
                    java.lang.reflect.Field idF = m.getClass().getField("id");
                    java.lang.reflect.Field isRadarF = m.getClass().getField("isRadar");

                    Object idObj = idF.get(m);
                    boolean isRadar = isRadarF.getBoolean(m);
                    if (isRadar) continue;

                    if (!(idObj instanceof Long id)) continue;
                    if (id != null && id.longValue() == shipId) return true;
                } catch (Throwable ignored) {
                }
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Reads pbShipLockSeconds by reflection, converts it to ticks (20 per second) and rounds it to
     * an int of at least 1; passGate uses it as a tick interval. For example, 2.6 gives 52, and 0
     * gives 1, which lets every tick through. Any failure gives 10.
     */
    private static int getNonDetectedLockMultiplier() {
        int def = 10; // default: non-detected
        try {
            Class<?> cfg = Class.forName("com.misator.heavybullet.config.ModConfigHandler");
            java.lang.reflect.Field commonF = cfg.getField("COMMON");
            Object common = commonF.get(null);
            if (common == null) return def;

            java.lang.reflect.Field f;
            try {
                f = common.getClass().getField("pbShipLockSeconds");
            } catch (Throwable ignored) {
                return def;
            }

            Object holder = f.get(common);
            if (holder == null) return def;

            java.lang.reflect.Method get = holder.getClass().getMethod("get");
            Object v = get.invoke(holder);

            if (v instanceof Number n) {
                int m = (int) Math.round(n.doubleValue() * 20.0);
                return Math.max(1, m);
            }
            return def;
        } catch (Throwable ignored) {
            return def;
        }
    }

    /**
     * With mult 1 or less every tick passes. Otherwise the first call after a reset passes and
     * records the tick, and later calls pass only once mult ticks have gone by: with mult 52 and a
     * pass at tick 1000, ticks 1001 to 1051 fail and 1052 passes and becomes the new base.
     */
    private static boolean passGate(long nowTick, int mult) {
        if (mult <= 1) return true;

        if (lastTryLockTick < 0L) {
            lastTryLockTick = nowTick;
            return true;
        }

        long dt = nowTick - lastTryLockTick;
        if (dt >= mult) {
            lastTryLockTick = nowTick;
            return true;
        }

        return false;
    }
}
