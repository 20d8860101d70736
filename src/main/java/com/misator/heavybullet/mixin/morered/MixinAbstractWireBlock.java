/*
 * Adjusts the wire block's getInteriorFaceToBreak. When that method returns null, the mixin
 * replaces the result with the first interior face whose state property is set, so a break on a
 * wire block still has a face to act on.
 */
package com.misator.heavybullet.mixin.morered;

import commoble.morered.wires.AbstractWireBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = AbstractWireBlock.class, remap = false)
public class MixinAbstractWireBlock
{
    /**
     * Runs at every return of getInteriorFaceToBreak. cancellable = true is needed so that
     * setReturnValue can replace the result. A non-null result is never touched.
     */
    @Inject(
        method = "getInteriorFaceToBreak",
        at = @At("RETURN"),
        cancellable = true,
        remap = false
    )
    private void heavybullet_fixWireBreak(BlockState state, BlockPos pos, Player player, BlockHitResult raytrace, float partialTicks, CallbackInfoReturnable<Direction> cir)
    {
        // If no face was picked, fall back to the first interior face that carries a wire.
        if (cir.getReturnValue() == null)
        {
            // If no interior face property is set, the loop ends without a match and the result
            // stays null.
            for (int i = 0; i < AbstractWireBlock.INTERIOR_FACES.length; i++)
            {
                if (state.m_61143_(AbstractWireBlock.INTERIOR_FACES[i]))
                {
                    // The array index i is passed straight to Direction.m_122376_. This relies on
                    // INTERIOR_FACES being ordered the same way as the indices that method takes.
                    cir.setReturnValue(Direction.m_122376_(i));
                    // Returning here means the lowest matching index wins when several faces carry
                    // wire.
                    return;
                }
            }
        }
    }
}
