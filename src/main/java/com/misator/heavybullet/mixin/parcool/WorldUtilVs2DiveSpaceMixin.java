/*
 * Lets Valkyrienskies ships count as solid ground in ParCool's WorldUtil space checks. Both
 * injections run after existsSpaceBelow or existsDivableSpace has returned, and only when that
 * result is true and the compat setting is on. hasShipBelow then probes downward in growing steps,
 * and hasShipCollisionOnMove asks VS2 to adjust each probe move. Any adjustment means a ship is in
 * the way, so the result is forced to false. The config is re-read on each call, and the shared
 * state is limited to the three constants.
 */
package com.misator.heavybullet.mixin.parcool;

import com.misator.heavybullet.config.ModConfigHandler;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.valkyrienskies.mod.common.util.EntityShipCollisionUtils;

/**
 * VS2 compatibility for WorldUtil divable space checks.
 *
 * ParCool space checks can allow diving/falling over holes while ships are underneath.
 * We treat a ship collision as "solid ground" for these checks.
 */
@Mixin(targets = "com.alrex.parcool.utilities.WorldUtil", remap = false)
public abstract class WorldUtilVs2DiveSpaceMixin {

    /**
     * Every ship query lifts the tested box by this many blocks; at zero, applyShipYOffset returns
     * the box unchanged.
     */
    @Unique private static final double VS2_SHIP_COLLISION_Y_OFFSET = 0.5;

    @Unique private static final double SCAN_DEPTH = 1.0;

    /**
     * hasShipBelow floors this at 0.05, so with SCAN_DEPTH 1.0 it runs ceil(1.0 / 0.125) = 8
     * probes, from -0.125 down to -1.0.
     */
    @Unique private static final double SCAN_STEP = 0.125;

    @Unique
    private static boolean hb_vs2CompatEnabled() {
        try {
            // A null COMMON disables the compat, while a failing get() keeps it enabled.
            return ModConfigHandler.COMMON != null
                    && ModConfigHandler.COMMON.parcoolVs2CompatEnabled.get();
        } catch (Throwable ignored) {
            return true;
        }
    }

    @Unique
    private static AABB applyShipYOffset(AABB box) {
        if (box == null) return null;
        double y = VS2_SHIP_COLLISION_Y_OFFSET;
        if (Math.abs(y) <= 1e-9) return box;
        return box.m_82386_(0.0, y, 0.0);
    }

    @Unique
    private static boolean hasShipCollisionOnMove(LivingEntity entity, Level level, AABB box, Vec3 movement) {
        if (entity == null || level == null || box == null || movement == null) return false;
        // A zero-length move cannot be altered, so it is read as no collision.
        if (movement.m_82556_() <= 1.0e-18) return false;

        AABB moved = applyShipYOffset(box);
        if (moved == null) return false;

        Vec3 adjusted;
        try {
            adjusted = EntityShipCollisionUtils.INSTANCE.adjustEntityMovementForShipCollisions(
                    entity,
                    movement,
                    moved,
                    level
            );
        } catch (Throwable ignored) {
            return false;
        }

        // Any shortening or deflection of the requested move, measured as a squared distance above
        // 1e-12, counts as hitting a ship.
        return adjusted.m_82557_(movement) > 1.0e-12;
    }

    @Unique
    private static boolean hasShipBelow(LivingEntity entity, double depth) {
        if (entity == null) return false;

        Level level;
        try {
            level = entity.m_9236_();
        } catch (Throwable ignored) {
            return false;
        }
        if (level == null) return false;

        AABB bb;
        try {
            bb = entity.m_20191_();
        } catch (Throwable ignored) {
            bb = null;
        }
        if (bb == null) return false;

        // A negative or near-zero depth gives no probes and returns false.
        double d = Math.max(0.0, depth);
        if (d <= 1.0e-9) return false;

        double step = Math.max(0.05, SCAN_STEP);

        int steps = (int) Math.ceil(d / step);
        if (steps <= 0) return false;

        for (int i = 1; i <= steps; i++) {
            // Each probe moves the original box rather than a box shifted by earlier probes, and
            // Math.min keeps the last probe from passing the depth.
            double dy = -Math.min(d, step * i);
            Vec3 down = new Vec3(0.0, dy, 0.0);
            if (hasShipCollisionOnMove(entity, level, bb, down)) return true;
        }

        return false;
    }

    @Inject(
            method = "existsSpaceBelow(Lnet/minecraft/world/entity/LivingEntity;)Z",
            at = @At("RETURN"),
            cancellable = true,
            remap = false
    )
    private static void heavybullet_vs2_existsSpaceBelow(LivingEntity entity, CallbackInfoReturnable<Boolean> cir) {
        if (!hb_vs2CompatEnabled()) return;
        if (entity == null) return;

        Boolean vanilla;
        try {
            vanilla = cir.getReturnValue();
        } catch (Throwable ignored) {
            return;
        }

        // Only a true result is changed, so a false from ParCool stays false and no ship scan runs
        // for it.
        if (vanilla != null && vanilla) {
            if (hasShipBelow(entity, SCAN_DEPTH)) {
                cir.setReturnValue(false);
            }
        }
    }

    @Inject(
            method = "existsDivableSpace(Lnet/minecraft/world/entity/LivingEntity;)Z",
            at = @At("RETURN"),
            cancellable = true,
            remap = false
    )
    private static void heavybullet_vs2_existsDivableSpace(LivingEntity entity, CallbackInfoReturnable<Boolean> cir) {
        if (!hb_vs2CompatEnabled()) return;
        if (entity == null) return;

        Boolean vanilla;
        try {
            vanilla = cir.getReturnValue();
        } catch (Throwable ignored) {
            return;
        }

        // The same one-way rule applies here, and both checks share one scan depth.
        if (vanilla != null && vanilla) {
            if (hasShipBelow(entity, SCAN_DEPTH)) {
                cir.setReturnValue(false);
            }
        }
    }
}
