/*
 * Runs after PointBlank's HitScan.getNearestObjectInCrosshair returns and may swap its result for
 * a block on a Valkyrien Skies ship. For each ship it maps the shot segment into ship-local space
 * and clips it against the ship's box with a slab test. It takes the block containing the entry
 * point and keeps the candidate whose world-space block centre lies nearest the start. That
 * candidate wins when the original result is null, a MISS or farther away; the winning ship id and
 * local block centre are then handed to HitScanCapture. Any throwable leaves the original result
 * untouched.
 */
package com.misator.heavybullet.mixin.pointblank;

import com.mojang.logging.LogUtils;
import com.vicmatskiv.pointblank.util.HitScan;
import com.misator.heavybullet.pointblank.HitScanCapture;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4dc;
import org.joml.Vector3d;
import org.joml.primitives.AABBic;
import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.valkyrienskies.core.api.ships.Ship;
import org.valkyrienskies.core.internal.world.VsiClientShipWorld;
import org.valkyrienskies.core.internal.world.VsiServerShipWorld;
import org.valkyrienskies.mod.common.IShipObjectWorldClientProvider;
import org.valkyrienskies.mod.common.IShipObjectWorldServerProvider;

/**
 * Fallback for VS2: if PB HitScan missed, or a ship block lies closer than its hit,
 * check all ships manually (segment vs Ship AABB) and return the closest block hit.
 */
@Pseudo
@Mixin(value = HitScan.class, remap = false)
public abstract class MixinHitScanVS2 {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Injected at the target's returns so the value PointBlank computed can be read through cir,
     * and cancellable so setReturnValue can replace it.
     */
    @Inject(method = "getNearestObjectInCrosshair(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;FDLjava/util/function/Predicate;Ljava/util/function/Predicate;Ljava/util/List;)Lnet/minecraft/world/phys/HitResult;",
            at = @At("RETURN"), cancellable = true)
    private static void heavybullet_vs2Fallback(LivingEntity player, Vec3 startPos, Vec3 directionVector, float partialTicks, double maxDistance, Predicate<Block> isBreakableBlock, Predicate<Block> isPassThroughBlock, List<BlockPos> blockPosToBreakOutput, CallbackInfoReturnable<HitResult> cir) {
        try {
            // Without a level the ship world cannot be reached, so returning here keeps
            // PointBlank's own result.
            Level level = player != null ? player.m_9236_() : null;
            if (level == null || startPos == null || directionVector == null) {
                return;
            }

            HitResult original = cir.getReturnValue();
            // When this is true originalDist2 stays infinite below, so any ship candidate replaces
            // the original.
            boolean needFallback = (original == null) || original.m_6662_() == HitResult.Type.MISS;

            // Build world end pos using direction and maxDistance
            Vec3 dir = (directionVector.m_82556_() > 1.0e-12) ? directionVector.m_82541_() : directionVector;
            // Normalizing first makes the segment exactly maxDistance long; for example start
            // (0,64,0), direction (0,0,2) and maxDistance 50 give end (0,64,50). A near-zero
            // direction is used unnormalized and yields a segment of near-zero length.
            Vec3 end = startPos.m_82549_(dir.m_82490_(maxDistance));

            // Infinity also covers an original hit without a location, so a ship candidate always
            // beats it.
            double originalDist2 = Double.POSITIVE_INFINITY;
            if (!needFallback) {
                Vec3 loc = original.m_82450_();
                if (loc != null) {
                    originalDist2 = startPos.m_82557_(loc);
                }
            }

            // Try to fetch ships list
            Iterable<? extends Ship> ships = getShips(level);
            // No ship world from either provider means nothing to test against.
            if (ships == null) {
                return;
            }

            // Best-candidate state across all ships; bestShipId of -1 and a null anchor mean no
            // candidate yet.
            BlockHitResult best = null;
            double bestDist2 = Double.POSITIVE_INFINITY;
            long bestShipId = -1L;
            Vector3d bestAnchorL = null;

            for (Ship ship : ships) {
                if (ship == null) continue;
                // The box is clipped against the ship-local segment, so it is used as a ship-local
                // block box.
                AABBic aabb = ship.getShipAABB();
                if (aabb == null) continue;

                // worldToShip carries the segment into the ship; shipToWorld carries the chosen
                // block centre back out.
                Matrix4dc worldToShip = ship.getTransform().getWorldToShip();
                Matrix4dc shipToWorld = ship.getTransform().getShipToWorld();

                // Transform segment to ship-local space
                Vector3d p0L = worldToShip.transformPosition(new Vector3d(startPos.f_82479_, startPos.f_82480_, startPos.f_82481_), new Vector3d());
                Vector3d p1L = worldToShip.transformPosition(new Vector3d(end.f_82479_, end.f_82480_, end.f_82481_), new Vector3d());
                // dL spans the whole segment, so t = 0 is the start and t = 1 the end in the slab
                // test.
                Vector3d dL = new Vector3d(p1L).sub(p0L);

                // A one-element array serves as an out parameter for the axis through which the
                // segment enters.
                int[] axisOut = new int[1];
                double[] tPair = intersectSegmentAabbDetailed(p0L, dL, aabb, axisOut);
                if (tPair == null) {
                    continue;
                }
                // Only the block at the box entry point is examined; if it is skipped below, the
                // whole ship is skipped without stepping further along the ray.
                double tEnter = tPair[0];

                // Enter point in ship-local space
                Vector3d hitL = new Vector3d(p0L).fma(tEnter, dL);
                // floor rather than an int cast keeps negative coordinates in the right block:
                // -0.3 floors to -1, while a cast gives 0.
                int bx = (int) Math.floor(hitL.x);
                int by = (int) Math.floor(hitL.y);
                int bz = (int) Math.floor(hitL.z);

                // Block center in local -> world
                Vector3d centerL = new Vector3d(bx + 0.5, by + 0.5, bz + 0.5);
                Vector3d centerW = shipToWorld.transformPosition(centerL, new Vector3d());
                Vec3 worldBlockCenter = new Vec3(centerW.x, centerW.y, centerW.z);
                // Built from ship-local coordinates, so the level lookup and the returned hit name
                // the block at its ship-local position, while the hit location is the world-space
                // centre.
                BlockPos worldBlockPos = new BlockPos(bx, by, bz);

                BlockState bs;
                // A failing lookup is treated like a missing state and the ship is skipped.
                try {
                    bs = level.m_8055_(worldBlockPos);
                } catch (Throwable t) {
                    bs = null;
                }
                if (bs == null || bs.m_60795_()) {
                    continue;
                }
                try {
                    // A throwable from the caller's predicate is swallowed, and the block then
                    // counts as a hit.
                    if (isPassThroughBlock != null && isPassThroughBlock.test(bs.m_60734_())) {
                        continue;
                    }
                } catch (Throwable ignored) {}

                // Distance runs from the shot start to the world-space block centre; strict <
                // keeps the earlier ship in iteration order on a tie.
                double d2 = startPos.m_82557_(worldBlockCenter);
                if (d2 < bestDist2) {
                    // Compute proper Direction from entry axis and ray direction sign
                    Direction face = faceFromAxisAndDir(axisOut[0], dL);
                    best = new BlockHitResult(worldBlockCenter, face, worldBlockPos, false);
                    bestDist2 = d2;
                    bestShipId = ship.getId();
                    bestAnchorL = centerL;
                }
            }

            if (best == null) {
                return;
            }

            double shipDist2 = bestDist2;
            // The 1e-9 margin keeps the original on near ties: original 100.0 against ship
            // 99.9999999995 gives 100.0000000005, not below 100, so the original stays.
            if (needFallback || (shipDist2 + 1.0e-9 < originalDist2)) {
                cir.setReturnValue(best);

                // The ship and anchor are captured only when the ship hit replaces the result.
                if (bestShipId != -1L && bestAnchorL != null) {
                    HitScanCapture.set(bestShipId, bestAnchorL);
                }
                LOGGER.info("[HeavyBullet] HitScanVS2: ship block {} at {},{},{} (shipId={})", best.m_82425_(), best.m_82450_().f_82479_, best.m_82450_().f_82480_, best.m_82450_().f_82481_, bestShipId);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Tries the server ship world first, then the client one; a throwable in either attempt falls
     * through to the next, and null means neither applied.
     */
    private static Iterable<? extends Ship> getShips(Level level) {
        try {
            if (level instanceof IShipObjectWorldServerProvider sp) {
                VsiServerShipWorld w = sp.getShipObjectWorld();
                if (w != null) return w.getAllShips();
            }
        } catch (Throwable ignored) {}
        try {
            if (level instanceof IShipObjectWorldClientProvider cp) {
                VsiClientShipWorld w = cp.getShipObjectWorld();
                if (w != null) return w.getAllShips();
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * For example axis 0 with dL.x = 10 means the ray travels toward +X, entering through the
     * min-X face and giving WEST. Any other axis value falls back to m_122372_ applied to the
     * segment direction.
     */
    private static Direction faceFromAxisAndDir(int axis, Vector3d dL) {
        // Axis indices: 0=X, 1=Y, 2=Z
        // If ray enters from negative side (dir > 0), we hit the min face on that axis => negative Direction
        // Otherwise we hit the max face => positive Direction
        return switch (axis) {
            case 0 -> dL.x > 0 ? Direction.WEST : Direction.EAST;
            case 1 -> dL.y > 0 ? Direction.DOWN : Direction.UP;
            case 2 -> dL.z > 0 ? Direction.NORTH : Direction.SOUTH;
            default -> Direction.m_122372_((float) dL.x, (float) dL.y, (float) dL.z);
        };
    }

    // Slab intersection returning entry/exit t and the axis of entry, or -1 if none
    private static double[] intersectSegmentAabbDetailed(Vector3d p0, Vector3d d, AABBic box, int[] axisOut) {
        // Starting the interval at [0,1] clips every slab to the segment itself rather than an
        // infinite line.
        double tMin = 0.0;
        double tMax = 1.0;
        int axisEnter = -1;

        // X
        double invX = Math.abs(d.x) < 1.0e-12 ? Double.POSITIVE_INFINITY : 1.0 / d.x;
        // A zero direction component yields an infinite inverse: if the start lies between the
        // planes the slab becomes (-inf, +inf) and imposes no limit, otherwise both bounds share a
        // sign and the slab rejects the segment.
        double tNearX = (box.minX() - p0.x) * invX;
        double tFarX = (box.maxX() - p0.x) * invX;
        if (tNearX > tFarX) { double tmp = tNearX; tNearX = tFarX; tFarX = tmp; }
        // The entry axis changes only when this slab's near plane raises tMin, so it names the
        // last plane crossed on the way in.
        if (tNearX > tMin) { tMin = tNearX; axisEnter = 0; }
        if (tFarX < tMax) tMax = tFarX;
        if (tMax < tMin) return null;

        // Y
        double invY = Math.abs(d.y) < 1.0e-12 ? Double.POSITIVE_INFINITY : 1.0 / d.y;
        double tNearY = (box.minY() - p0.y) * invY;
        double tFarY = (box.maxY() - p0.y) * invY;
        if (tNearY > tFarY) { double tmp = tNearY; tNearY = tFarY; tFarY = tmp; }
        if (tNearY > tMin) { tMin = tNearY; axisEnter = 1; }
        if (tFarY < tMax) tMax = tFarY;
        if (tMax < tMin) return null;

        // Z
        double invZ = Math.abs(d.z) < 1.0e-12 ? Double.POSITIVE_INFINITY : 1.0 / d.z;
        double tNearZ = (box.minZ() - p0.z) * invZ;
        double tFarZ = (box.maxZ() - p0.z) * invZ;
        if (tNearZ > tFarZ) { double tmp = tNearZ; tNearZ = tFarZ; tFarZ = tmp; }
        if (tNearZ > tMin) { tMin = tNearZ; axisEnter = 2; }
        if (tFarZ < tMax) tMax = tFarZ;
        if (tMax < tMin) return null;

        // The entry must fall within the segment itself.
        if (tMin < 0.0 || tMin > 1.0) return null;
        if (axisOut != null && axisOut.length > 0) axisOut[0] = axisEnter;
        // Example: p0 (0,0,0), d (10,0,0) and a box spanning x 4..6, y -1..1, z -1..1 give X slab
        // [0.4,0.6]; the Y and Z slabs are unbounded, so the result is {0.4, 0.6} with axis 0.
        return new double[] { tMin, tMax };
    }
}
