/*
 * Takes over the barrel's slot lookup for blocks whose x or z coordinate lies beyond ±10,000,000
 * and leaves every other call to the original method. For such blocks it takes the fractional part
 * of the hit position in double precision and shifts it so the block centre is the origin. It then
 * rotates the point by rotations built from the block's horizontal and vertical facings and shifts
 * it back into the 0..1 cube. The slot comes from whether the rotated point is in the upper half
 * and in the half with x above 0.5. The result depends on how many inventory slots the barrel
 * reports.
 */
package com.misator.heavybullet.mixin.sophisticatedstorage;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.p3pp3rf1y.sophisticatedstorage.block.LimitedBarrelBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@org.spongepowered.asm.mixin.Pseudo
@Mixin(value = LimitedBarrelBlock.class, remap = false)
public abstract class MixinLimitedBarrelBlockSlotFix {

    /**
     * The comparison is strict, so a block at exactly 10,000,000 still uses the original lookup.
     */
    private static final int EXTREME_THRESHOLD = 10000000;

    /**
     * Recomputes the interaction slot for blocks at extremely large coordinates.
     * Uses the block-local hit (0..1) with 0,0,0 as the block's bottom-NORTH-left corner,
     * then removes any rotations introduced by facings.
     */
    @Inject(method = "getInteractionSlot(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/phys/BlockHitResult;)I",
            at = @At("HEAD"), cancellable = true, remap = false)
    private void heavybullet_extremePrecision(BlockPos pos, BlockState state, BlockHitResult hitResult, CallbackInfoReturnable<Integer> cir) {
        // Returning without setting a value lets the original method run, so any null argument
        // falls back to the original lookup.
        if (pos == null || state == null || hitResult == null) {
            return;
        }

        final int x = pos.m_123341_();
        final int z = pos.m_123343_();
        // Only x and z are tested, so height alone never makes a block extreme.
        if (!isExtreme(x, z)) {
            return;
        }

        try {
            Vec3 hit = hitResult.m_82450_();
            if (hit == null) {
                return;
            }

            // Get inventory slots via public API
            int invSlots = ((LimitedBarrelBlock) (Object) this).getNumberOfInventorySlots();

            // A barrel with zero or one slot always answers slot 0, and no geometry is needed.
            if (invSlots <= 1) {
                cir.setReturnValue(0);
                return;
            }

            // Double precision block-local coordinates in [0..1]
            double fx = hit.f_82479_ - Math.floor(hit.f_82479_);
            // The integer part is removed in double before the cast to float. At 12,000,000 a
            // float's spacing is 1.0, so a hit at 12000000.73 would lose its .73 as a float.
            // Subtracting floor first keeps 0.73, which a float holds easily.
            double fy = hit.f_82480_ - Math.floor(hit.f_82480_);
            double fz = hit.f_82481_ - Math.floor(hit.f_82481_);

            // Use float vector and the block's helper rotations
            org.joml.Vector3f blockCoords = new org.joml.Vector3f((float) fx, (float) fy, (float) fz);
            // Center at 0
            blockCoords.add(-0.5f, -0.5f, -0.5f);

            // Undo rotations introduced by the block for proper coordinates
            net.p3pp3rf1y.sophisticatedstorage.block.VerticalFacing verticalFacing =
                    ((LimitedBarrelBlock) (Object) this).getVerticalFacing(state);
            // Barrels with a vertical facing need two rotations, horizontal then vertical. Barrels
            // without one need a single rotation from the horizontal facing.
            if (verticalFacing != net.p3pp3rf1y.sophisticatedstorage.block.VerticalFacing.NO) {
                blockCoords.rotate(LimitedBarrelBlock.getNorthBasedRotation(state.m_61143_(LimitedBarrelBlock.HORIZONTAL_FACING)));
                blockCoords.rotate(LimitedBarrelBlock.getNorthBasedRotation(verticalFacing.getDirection().m_122424_()));
            } else {
                blockCoords.rotate(LimitedBarrelBlock.getNorthBasedRotation(state.m_61143_(LimitedBarrelBlock.HORIZONTAL_FACING).m_122424_()));
            }

            // Back to [0..1]
            blockCoords.add(0.5f, 0.5f, 0.5f);

            // Both tests use strict >, so a point exactly on a midline counts as bottom or left.
            boolean top = blockCoords.y() > 0.5f;
            boolean right = blockCoords.x() > 0.5f;

            int slot;
            // With two slots, top is 0 and bottom is 1. With three, top is 0 and the bottom splits
            // into 1 (x ≤ 0.5) and 2. With four or more, the quadrants are 0 and 1 on top and 2
            // and 3 below, so slots above 3 are never returned here.
            if (invSlots == 2) {
                slot = top ? 0 : 1;
            } else if (invSlots == 3) {
                slot = top ? 0 : (right ? 2 : 1);
            } else {
                slot = top ? (right ? 1 : 0) : (right ? 3 : 2);
            }

            cir.setReturnValue(slot);
        } catch (Throwable t) {
            // Fall back to the original behavior if anything goes wrong
        }
    }

    private static boolean isExtreme(int x, int z) {
        return Math.abs(x) > EXTREME_THRESHOLD || Math.abs(z) > EXTREME_THRESHOLD;
    }

    private static String fmt(double v) {
        return String.format("%.4f", v);
    }

    private static String fmt(float v) {
        return String.format("%.4f", v);
    }
}
