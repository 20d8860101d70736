package com.misator.heavybullet.mixin.parcool;

import com.misator.heavybullet.config.ModConfigHandler;

import javax.annotation.Nullable;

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
 * VS2 compatibility for ParCool WorldUtil wall checks.
 *
 * This version implements a safe approximation of the wall detection that uses
 * VS2's EntityShipCollisionUtils.INSTANCE.adjustEntityMovementForShipCollisions(...)
 * instead of world collision checks.
 * We compare the adjusted vector to the requested movement to detect ship collisions.
 */
@Mixin(targets = "com.alrex.parcool.utilities.WorldUtil", remap = false)
public abstract class WorldUtilVs2WallMixin {

    /**
     * The same half-block lift as the dive-space mixin, applied to every box before it is queried
     * against ships.
     */
    @Unique private static final double VS2_SHIP_COLLISION_Y_OFFSET = 0.5;

    @Unique
    private static boolean hb_vs2CompatEnabled() {
        try {
            return ModConfigHandler.COMMON != null
                    && ModConfigHandler.COMMON.parcoolVs2CompatEnabled.get();
        } catch (Throwable ignored) {
            // If the config cannot be read, compatibility stays enabled.
            return true;
        }
    }

    @Unique
    private static AABB applyShipYOffset(AABB box) {
        if (box == null) return null;
        double y = VS2_SHIP_COLLISION_Y_OFFSET;
        if (Math.abs(y) <= 1.0e-9) return box;
        return box.m_82386_(0.0, y, 0.0);
    }

    /*
     * Patch: getGrabbableWall(LivingEntity)
     *
     * When the original found no wall, try again using VS2 ship collision detection.
     */
    @Inject(
            method = "getGrabbableWall(Lnet/minecraft/world/entity/LivingEntity;)Lnet/minecraft/world/phys/Vec3;",
            at = @At("RETURN"),
            cancellable = true,
            remap = false
    )
    private static void heavybullet_vs2_getGrabbableWall(LivingEntity entity, CallbackInfoReturnable<Vec3> cir) {
        if (!hb_vs2CompatEnabled()) return;
        // The ship scan only fills in when the original found no wall. It never replaces a wall
        // the original found.
        if (cir.getReturnValue() != null) return; // vanilla found something
        if (entity == null) return;

        Vec3 v = vs2FindGrabbableWallApprox(entity);
        if (v != null) {
            cir.setReturnValue(v);
        }
    }

    /*
     * Patch: getWallHeight(LivingEntity, Vec3, maxHeight, accuracy)
     *
     * Redo the directional scan using VS2 adjusted-movement to detect ship collisions.
     */
    @Inject(
            method = "getWallHeight(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/phys/Vec3;DD)D",
            at = @At("RETURN"),
            cancellable = true,
            remap = false
    )
    private static void heavybullet_vs2_getWallHeightDirectional(LivingEntity entity, Vec3 direction, double maxHeight, double accuracy, CallbackInfoReturnable<Double> cir) {
        if (!hb_vs2CompatEnabled()) return;
        if (entity == null || direction == null) return;

        double original;
        try {
            original = cir.getReturnValue();
        } catch (Throwable ignored) {
            return;
        }

        // Only override when vanilla returned the "not found" fallback (maxHeight)
        if (!(Math.abs(original - maxHeight) <= 1.0e-9)) return;

        Double vs2 = vs2ComputeWallHeightLikeParcool(entity, direction, maxHeight, accuracy);
        // A null from the scan means the inputs were unusable, and the original value is kept.
        if (vs2 != null) {
            cir.setReturnValue(vs2);
        }
    }

    /**
     * Approximation of ParCool getGrabbableWall using adjusted-vector comparison for AABB moves.
     */
    @Unique
    @Nullable
    private static Vec3 vs2FindGrabbableWallApprox(LivingEntity entity) {
        Level level;
        try {
            level = entity.m_9236_();
        } catch (Throwable ignored) {
            return null;
        }
        if (level == null) return null;

        double bbWidth;
        double bbHeight;
        AABB bb;
        try {
            bbWidth = entity.m_20205_();
            bbHeight = entity.m_20206_();
            bb = entity.m_20191_();
        } catch (Throwable ignored) {
            return null;
        }
        if (bb == null) return null;

        // Base line sits at 60% of the entity's height above its feet
        double cx = (bb.f_82288_ + bb.f_82291_) * 0.5;
        double cz = (bb.f_82290_ + bb.f_82293_) * 0.5;
        double baseY = bb.f_82289_;
        // Example: height 1.8 puts the base line 1.08 above the feet. The side box spans 0.78–1.08
        // (height/6 = 0.3) and the top box 1.08–1.8. Width 0.6 gives d 0.294 and a probe distance
        // of 0.3.
        double baseLine = baseY + bbHeight * 0.6;
        double distance = bbWidth / 2.0;
        double d = bbWidth * 0.49;

        // Side box: a sixth of the height just below the base line
        // Top box: from the base line up to the top of the entity
        AABB baseBoxSide = new AABB(cx - d, baseLine - bbHeight / 6.0, cz - d, cx + d, baseLine, cz + d);
        AABB baseBoxTop  = new AABB(cx - d, baseLine,                  cz - d, cx + d, baseY + bbHeight, cz + d);

        int xDir = 0;
        int zDir = 0;

        // Determine which sides are "walls" (solid side and not solid in the upper body)
        if (vs2HasShipCollisionOnMove(entity, level, baseBoxSide, new Vec3(distance, 0, 0)) &&
                !vs2HasShipCollisionOnMove(entity, level, baseBoxTop,  new Vec3(distance, 0, 0))) {
            // Walls on opposite sides cancel out: hits at both +x and -x leave xDir at 0.
            xDir++;
        }
        if (vs2HasShipCollisionOnMove(entity, level, baseBoxSide, new Vec3(-distance, 0, 0)) &&
                !vs2HasShipCollisionOnMove(entity, level, baseBoxTop,  new Vec3(-distance, 0, 0))) {
            xDir--;
        }
        if (vs2HasShipCollisionOnMove(entity, level, baseBoxSide, new Vec3(0, 0, distance)) &&
                !vs2HasShipCollisionOnMove(entity, level, baseBoxTop,  new Vec3(0, 0, distance))) {
            zDir++;
        }
        if (vs2HasShipCollisionOnMove(entity, level, baseBoxSide, new Vec3(0, 0, -distance)) &&
                !vs2HasShipCollisionOnMove(entity, level, baseBoxTop,  new Vec3(0, 0, -distance))) {
            zDir--;
        }

        if (xDir == 0 && zDir == 0) return null;
        // The result is not normalized. Each component is -1, 0 or 1, so a corner gives a vector
        // such as (1, 0, -1).
        return new Vec3(xDir, 0, zDir);
    }

    /**
     * Directional wall-height scan that detects ship collisions with
     * EntityShipCollisionUtils.adjustEntityMovementForShipCollisions(...).
     */
    @Unique
    @Nullable
    private static Double vs2ComputeWallHeightLikeParcool(LivingEntity entity, Vec3 direction, double maxHeight, double accuracy) {
        Level level;
        try {
            level = entity.m_9236_();
        } catch (Throwable ignored) {
            return null;
        }
        if (level == null) return null;
        // A non-positive maxHeight or accuracy returns null, which keeps the original value. A
        // zero accuracy would otherwise never advance the loop.
        if (maxHeight <= 0.0 || accuracy <= 0.0) return null;

        Vec3 dir;
        try {
            dir = direction.m_82541_();
        } catch (Throwable ignored) {
            return null;
        }
        // A zero direction normalizes to zero and cannot pick a side.
        if (dir.m_82556_() < 1.0e-12) return null;

        double bbWidth;
        double bbHeight;
        AABB bb;
        try {
            bbWidth = entity.m_20205_();
            bbHeight = entity.m_20206_();
            bb = entity.m_20191_();
        } catch (Throwable ignored) {
            return null;
        }
        if (bb == null) return null;

        double cx = (bb.f_82288_ + bb.f_82291_) * 0.5;
        double cz = (bb.f_82290_ + bb.f_82293_) * 0.5;
        double baseY = bb.f_82289_;

        // "0.49 width" offsets, extended by one block in the movement direction
        double d = bbWidth * 0.49;

        // These bounds come out swapped, which is why min/max follow. Example: cx 0, d 0.294,
        // dir.x > 0 gives X from -0.294 to 1.294. That is the entity's width plus one block ahead.
        double xMinBase = cx + d + (dir.f_82479_ > 0 ? +1.0 : 0.0);
        double xMaxBase = cx - d + (dir.f_82479_ < 0 ? -1.0 : 0.0);
        double zMinBase = cz + d + (dir.f_82481_ > 0 ? +1.0 : 0.0);
        double zMaxBase = cz - d + (dir.f_82481_ < 0 ? -1.0 : 0.0);

        // With dir.x = 0 the two bases are +d and -d, so only the sort yields a valid box.
        double minX = Math.min(xMinBase, xMaxBase);
        double maxX = Math.max(xMinBase, xMaxBase);
        double minZ = Math.min(zMinBase, zMaxBase);
        double maxZ = Math.max(zMinBase, zMaxBase);

        // once a free slice has been seen, the next ship slice ends the scan
        boolean canReturn = false;

        // Slices of thickness accuracy go upward from the feet. Example: maxHeight 2 and accuracy
        // 0.5 test 0, 0.5, 1 and 1.5.
        for (double h = 0.0; h < maxHeight; h += accuracy) {
            AABB box = new AABB(minX, baseY + h, minZ, maxX, baseY + h + accuracy, maxZ);
            boolean shipCollides = vs2HasShipCollisionAt(entity, level, box);

            if (!shipCollides) {
                canReturn = true;
            } else if (canReturn) {
                return h;
            }
        }

        // Returning maxHeight equals "not found" to the caller, which then keeps the original
        // value.
        return maxHeight;
    }

    @Unique
    private static boolean vs2HasShipCollisionOnMove(LivingEntity entity, Level level, AABB box, Vec3 movement) {
        if (entity == null || level == null || box == null || movement == null) return false;
        // A zero-length move reports no collision.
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

        // A collision is any change VS2 made to the requested move beyond a squared distance of
        // 1e-12.
        return adjusted.m_82557_(movement) > 1.0e-12;
    }

    @Unique
    private static boolean vs2HasShipCollisionAt(LivingEntity entity, Level level, AABB box) {
        if (entity == null || level == null || box == null) return false;

        AABB shifted = applyShipYOffset(box);
        if (shifted == null) return false;

        // Detect "ship collision present at this location" by comparing the adjusted movement to a zero desired movement.
        Vec3 desired = Vec3.f_82478_; // ZERO

        Vec3 adjusted;
        try {
            adjusted = EntityShipCollisionUtils.INSTANCE.adjustEntityMovementForShipCollisions(
                    entity,
                    desired,
                    shifted,
                    level
            );
        } catch (Throwable ignored) {
            return false;
        }

        return adjusted.m_82557_(desired) > 1.0e-12;
    }
}
