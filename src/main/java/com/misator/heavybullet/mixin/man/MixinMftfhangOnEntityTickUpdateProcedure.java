/*
 * Takes over the hang entity's per-tick procedure. When a player has strict line of sight to it on
 * a server level, the hang is discarded and a MANFROMTHEFOG entity is summoned at the same block,
 * carrying an extended-grace deadline in its persistent data. MixinLookProcedure reads that
 * deadline to hold back the aggressive conversion. If no player is found, sight fails or the level
 * is not a ServerLevel, the original procedure runs; after a spawn attempt or any exception it is
 * cancelled.
 */
package com.misator.heavybullet.mixin.man;

import com.misator.heavybullet.config.ModConfigHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.mcreator.man.procedures.MftfhangOnEntityTickUpdateProcedure")
public class MixinMftfhangOnEntityTickUpdateProcedure {
    private static final Logger LOGGER = LoggerFactory.getLogger("HeavyBullet.Man");
    private static final String KEY_EXTENDED_UNTIL = "hb_extended_eye_grace_until";
    /**
     * This is added to the current game time, so a stalker created at tick 12000 gets a deadline
     * of 12200, about ten seconds at twenty ticks per second.
     */
    private static final int EXTENDED_GRACE_TICKS = 200;

    @Inject(method = "execute(Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V",
            at = @At("HEAD"), cancellable = true, remap = false)
    private static void hb$override(LevelAccessor world, double x, double y, double z, Entity entity, CallbackInfo ci) {
        if (entity == null) return;
        try {
            Entity player = findNearestPlayer(world, x, y, z, 100.0);
            if (!(player instanceof Player p)) {
                log("[Man][Hang] skip override: no player within 100 blocks at ({}, {}, {})", x, y, z);
                return;
            }

            if (!hasLineOfSight(p, entity)) {
                log("[Man][Hang] skip override: no strict LoS from player {} to hang at ({}, {}, {})",
                        p.m_36316_().getName(), entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
                return;
            }

            if (!(world instanceof ServerLevel sl)) {
                log("[Man][Hang] strict LoS matched but world is not ServerLevel, skipping transform at ({}, {}, {})", x, y, z);
                return;
            }

            // The position is read before discarding, so the new entity appears where the hang
            // stood.
            double hx = entity.m_20185_();
            double hy = entity.m_20186_();
            double hz = entity.m_20189_();

            // Remove hang (server only)
            if (!entity.m_9236_().f_46443_) entity.m_146870_();

            Object regObj = Class.forName("net.mcreator.man.init.ManModEntities").getField("MANFROMTHEFOG").get(null);
            // This exit comes after the discard and before the cancel, so the hang is already
            // removed and the original procedure still runs.
            if (regObj == null) {
                log("[Man][Hang] MANFROMTHEFOG registry object is null, cannot transform hang at ({}, {}, {})", hx, hy, hz);
                return;
            }

            EntityType<?> et = (EntityType<?>) regObj.getClass().getMethod("get").invoke(regObj);
            Entity spawned = et.m_262496_(sl, BlockPos.m_274561_(hx, hy, hz), MobSpawnType.MOB_SUMMONED);

            if (spawned != null) {
                long now = sl.m_46467_();
                // The look procedure treats any positive value here as extended mode. It then
                // skips its 15-block and one-second checks and converts only when sight is lost,
                // game time is past this deadline and the viewer is within 50 blocks.
                spawned.getPersistentData().m_128356_(KEY_EXTENDED_UNTIL, now + EXTENDED_GRACE_TICKS);
                log("[Man][Hang] transformed hang -> stalker with extended grace ({} ticks) at ({}, {}, {}), player={}",
                        EXTENDED_GRACE_TICKS, hx, hy, hz, p.m_36316_().getName());
            } else {
                log("[Man][Hang] failed to spawn stalker at ({}, {}, {}), entityType={}", hx, hy, hz, et);
            }

            // This is reached whether or not the spawn succeeded, so the original procedure is
            // skipped for any attempted transform.
            ci.cancel();
        } catch (Throwable t) {
            log("[Man][Hang] exception in override at ({}, {}, {}): {}", x, y, z, t.toString());
            ci.cancel();
        }
    }

    private static Entity findNearestPlayer(LevelAccessor world, double x, double y, double z, double radius) {
        try {
            // Each extent is twice the radius, and the first Player the query yields is returned
            // with no distance comparison, so with several players it need not be the closest.
            for (Entity e : world.m_45933_(null, AABB.m_165882_(new Vec3(x, y, z), radius * 2, radius * 2, radius * 2))) {
                if (e instanceof Player) return e;
            }
        } catch (Throwable ignored) {}
        return null;
    }

    private static boolean hasLineOfSight(Player player, Entity target) {
        try {
            if (player == null || target == null) return false;
            if (!(target instanceof LivingEntity le)) return false;

            // Vanilla line of sight check
            if (!player.m_142582_(le)) return false;

            Vec3 eye = player.m_20299_(1.0f);
            Vec3 look = player.m_20154_().m_82541_();

            AABB box = le.m_20191_();
            Vec3 center = box.m_82399_();

            Vec3 toCenter = center.m_82546_(eye);
            double len = toCenter.m_82553_();
            if (len < 1.0e-4) return false;
            Vec3 dirToCenter = toCenter.m_82490_(1.0 / len);

            // 0.90 is the cosine of about 25.8 degrees, so the target centre must lie within that
            // angle of the look direction.
            final double FOV_COS_THRESHOLD = 0.90;
            final double AIM_RADIUS_MARGIN = 0.45;

            double cos = look.m_82526_(dirToCenter);
            if (cos < FOV_COS_THRESHOLD) return false;

            double rayDist = distancePointToRay(center, eye, look);
            // For a 1.69 by 1.69 footprint the radius is about 1.195, plus 0.45 gives about 1.645.
            // A centre 10 blocks away at the 25.8-degree limit sits about 4.36 off the ray, so at
            // that range this gate is the stricter one.
            double aimRadius = approximateAabbRadius(box) + AIM_RADIUS_MARGIN;

            return rayDist <= aimRadius;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static double distancePointToRay(Vec3 point, Vec3 rayOrigin, Vec3 rayDirNorm) {
        Vec3 op = point.m_82546_(rayOrigin);
        // t is the signed projection; the FOV gate has already forced it positive before this is
        // called.
        double t = op.m_82526_(rayDirNorm);
        Vec3 closest = rayOrigin.m_82549_(rayDirNorm.m_82490_(t));
        return point.m_82554_(closest);
    }

    private static double approximateAabbRadius(AABB aabb) {
        if (aabb == null) return 0.6;
        double dx = aabb.m_82362_(); // width (x)
        double dz = aabb.m_82385_(); // depth (z)
        // This is half the diagonal of the XZ footprint, floored at 0.4: a 0.5 by 0.5 box gives
        // about 0.354 and is raised to 0.4.
        double radiusXZ = Math.sqrt(dx * dx + dz * dz) / 2.0;
        return Math.max(0.4, radiusXZ);
    }

    // debug with toggle
    private static void log(String fmt, Object... args) {
        try {
            if (ModConfigHandler.COMMON != null && Boolean.TRUE.equals(ModConfigHandler.COMMON.manDebugLogs.get())) {
                LOGGER.info(fmt, args);
            }
        } catch (Throwable ignored) {
        }
    }
}
