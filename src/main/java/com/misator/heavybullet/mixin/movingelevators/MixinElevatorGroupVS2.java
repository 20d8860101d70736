/*
 * Intercepts the entity-collision call inside the elevator's moveElevator. When the cage anchor
 * lies on a ship, the collision handler is given boxes rotated by the ship's rotation, an anchor
 * in world space and a world-space motion. Motion comes from the change in the adjusted anchor
 * between consecutive ticks, kept in two per-instance fields. On the first tick, or after a gap,
 * it instead comes from the ship's up axis scaled by the local vertical motion. Null or empty
 * input, an anchor not on a ship, and any exception all pass the original arguments through
 * unchanged.
 */
package com.misator.heavybullet.mixin.movingelevators;

import com.supermartijn642.movingelevators.elevator.ElevatorCollisionHandler;
import com.supermartijn642.movingelevators.elevator.ElevatorGroup;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.valkyrienskies.core.api.ships.Ship;
import org.valkyrienskies.mod.common.VSGameUtilsKt;

@Pseudo
@Mixin(value = ElevatorGroup.class, remap = false)
public abstract class MixinElevatorGroupVS2 {
	/**
	 * Adjusted anchor from the previous ship call. Null means the next call uses the ship-up
	 * fallback. Cleared whenever the anchor is found off a ship.
	 */
	@Unique
    private Vec3 hb_prevAnchorAdjusted = null;

	/**
	 * Game time when hb_prevAnchorAdjusted was stored, used to discard it after a gap.
	 */
	@Unique
    private long hb_prevGameTime = 0L;
    
	/**
	 * Replaces the single handleEntityCollisions call in moveElevator. Whichever path is taken,
	 * the handler is called with either the original arguments or the transformed ones.
	 */
	@Redirect(
        method = "moveElevator(DD)V",
        at = @At(value = "INVOKE",
            target = "Lcom/supermartijn642/movingelevators/elevator/ElevatorCollisionHandler;handleEntityCollisions(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/phys/AABB;Ljava/util/List;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;)V",
            remap = false),
        remap = false
    )
    private void heavybullet_vs2StableCollisions(Level level, AABB localBounds, List<AABB> localBoxes, Vec3 localAnchorPos, Vec3 localMotion) {
        try {
            // An empty box list also takes this path, so the min-offset search below always has
            // real boxes.
            if (level == null || localBounds == null || localBoxes == null || localBoxes.isEmpty() || localAnchorPos == null || localMotion == null) {
                ElevatorCollisionHandler.handleEntityCollisions(level, localBounds, localBoxes, localAnchorPos, localMotion);
                return;
            }

            BlockPos anchorBlock = BlockPos.m_274561_(
                Math.floor(localAnchorPos.f_82479_),
                Math.floor(localAnchorPos.f_82480_),
                Math.floor(localAnchorPos.f_82481_)
            );
            Ship ship = VSGameUtilsKt.getShipManagingPos(level, anchorBlock);

            if (ship == null) {
                // Not a VS2 ship: use original logic.
                hb_prevAnchorAdjusted = null;
                ElevatorCollisionHandler.handleEntityCollisions(level, localBounds, localBoxes, localAnchorPos, localMotion);
                return;
            }

            Quaternionf shipRot = new Quaternionf(ship.getTransform().getShipToWorldRotation());

            Vector3d worldAnchorRaw = ship.getTransform().getShipToWorld()
                .transformPosition(new Vector3d(localAnchorPos.f_82479_, localAnchorPos.f_82480_, localAnchorPos.f_82481_), new Vector3d());

            // Collect rotated bounds and compute global min offsets.
            List<AABB> rotatedAll = new ArrayList<>(localBoxes.size() + 1);
            // Rotation is about the origin of the box coordinates, not about the anchor, so
            // rotated boxes can have negative minimums; the shift below corrects for that.
            AABB rotatedMain = rotateAabb(localBounds, shipRot);
            rotatedAll.add(rotatedMain);
            for (AABB b : localBoxes) {
                rotatedAll.add(rotateAabb(b, shipRot));
            }

            // Index 0 is the main bounds and the rest are the cage boxes in order; the minimum is
            // taken over all of them.
            double globalMinX = Double.POSITIVE_INFINITY;
            double globalMinY = Double.POSITIVE_INFINITY;
            double globalMinZ = Double.POSITIVE_INFINITY;
            for (AABB r : rotatedAll) {
                if (r.f_82288_ < globalMinX) globalMinX = r.f_82288_;
                if (r.f_82289_ < globalMinY) globalMinY = r.f_82289_;
                if (r.f_82290_ < globalMinZ) globalMinZ = r.f_82290_;
            }
            if (globalMinX == Double.POSITIVE_INFINITY) {
                // Fallback: use the original values.
                ElevatorCollisionHandler.handleEntityCollisions(level, localBounds, localBoxes, localAnchorPos, localMotion);
                return;
            }

            // Adjusted anchor at the minimum corner of the rotated bounds
            Vec3 anchorAdjusted = new Vec3(
                worldAnchorRaw.x + globalMinX,
                worldAnchorRaw.y + globalMinY,
                worldAnchorRaw.z + globalMinZ
            );

            // Normalize rotated bounds by subtracting global mins so min = (0,0,0)
            AABB normMain = rotatedMain.m_82386_(-globalMinX, -globalMinY, -globalMinZ);
            List<AABB> normBoxes = new ArrayList<>(localBoxes.size());
            // Starts at 1 to skip the main bounds at index 0, keeping normBoxes in the same order
            // as localBoxes.
            for (int i = 1; i < rotatedAll.size(); i++) {
                AABB rb = rotatedAll.get(i);
                normBoxes.add(rb.m_82386_(-globalMinX, -globalMinY, -globalMinZ));
            }

            // Compute world motion using stable Δanchor. Fallback for first frame uses ship up.
            Vec3 worldDelta;
            long gameTime = level.m_46467_();
            // Only consecutive ticks reuse the previous anchor, e.g. previous time 100: at 101 the
            // difference is used, at 102 it is discarded.
            if (hb_prevAnchorAdjusted != null && gameTime - hb_prevGameTime > 1) {
                // A tick without movement passed since the last run: start over from the first-tick path.
                hb_prevAnchorAdjusted = null;
            }
            if (hb_prevAnchorAdjusted == null) {
                // Vertical local motion is mapped onto the ship's up axis. E.g. a ship rotated 90°
                // about Z turns up into (-1, 0, 0), so dy = 0.1 gives (-0.1, 0, 0).
                Vector3f shipUp = new Vector3f(0f, 1f, 0f);
                shipRot.transform(shipUp);
                double dy = localMotion.f_82480_;
                worldDelta = new Vec3(shipUp.x * dy, shipUp.y * dy, shipUp.z * dy);
            } else {
                worldDelta = new Vec3(anchorAdjusted.f_82479_ - hb_prevAnchorAdjusted.f_82479_,
                                     anchorAdjusted.f_82480_ - hb_prevAnchorAdjusted.f_82480_,
                                     anchorAdjusted.f_82481_ - hb_prevAnchorAdjusted.f_82481_);
            }

            // Stored before the handler runs, so the next tick's delta is measured from this
            // tick's anchor.
            hb_prevAnchorAdjusted = anchorAdjusted;
            hb_prevGameTime = gameTime;

            // Call engine with normalized bounds and adjusted anchor
            ElevatorCollisionHandler.handleEntityCollisions(level, normMain, normBoxes, anchorAdjusted, worldDelta);
        } catch (Throwable t) {
            // Final safety: leave engine to handle original values
            ElevatorCollisionHandler.handleEntityCollisions(level, localBounds, localBoxes, localAnchorPos, localMotion);
        }
    }

    /**
     * Builds an axis-aligned box around the rotated box by rotating all eight corners in float
     * precision and taking their extremes. The result encloses the rotated box and can be larger:
     * a unit cube turned 45° about Y spans x from 0 to about 1.414 and z from about -0.707 to
     * 0.707.
     */
    @Unique
    private static AABB rotateAabb(AABB box, Quaternionf rot) {
        if (box == null) return null;
        double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY, minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
        Vector3f v = new Vector3f();
        for (int xi = 0; xi <= 1; xi++) {
            for (int yi = 0; yi <= 1; yi++) {
                for (int zi = 0; zi <= 1; zi++) {
                    float lx = (float) (xi == 0 ? box.f_82288_ : box.f_82291_);
                    float ly = (float) (yi == 0 ? box.f_82289_ : box.f_82292_);
                    float lz = (float) (zi == 0 ? box.f_82290_ : box.f_82293_);
                    v.set(lx, ly, lz);
                    rot.transform(v);
                    if (v.x < minX) minX = v.x;
                    if (v.y < minY) minY = v.y;
                    if (v.z < minZ) minZ = v.z;
                    if (v.x > maxX) maxX = v.x;
                    if (v.y > maxY) maxY = v.y;
                    if (v.z > maxZ) maxZ = v.z;
                }
            }
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }
}
