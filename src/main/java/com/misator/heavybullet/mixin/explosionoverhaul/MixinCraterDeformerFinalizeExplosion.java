/*
 * Intercepts the crater deformer's explosion finalization at its start and, for explosions the
 * ship context recognises, replaces it with a minimal version: one particle at the centre plus
 * clearing of the positions marked for destruction. The original body is then cancelled, while
 * other explosions pass through unchanged.
 */
package com.misator.heavybullet.mixin.explosionoverhaul;

import com.vinlanx.explosionoverhaul.CraterDeformer;
import com.misator.heavybullet.explosion.ShipExplosionContext;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(value = CraterDeformer.class, remap = false)
public abstract class MixinCraterDeformerFinalizeExplosion {

    @Inject(
            method = "finalizeExplosion(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/phys/Vec3;FLjava/util/Set;Ljava/util/Set;)V",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private static void heavybullet_skipFallingBlocksForShip(
            ServerLevel level,
            Vec3 explosionPos,
            float power,
            Set<BlockPos> blocksToDestroy,
            Set<BlockPos> blocksToLaunch,
            CallbackInfo ci
    ) {
        // Non-ship explosions return without cancelling, so the deformer's own finalization runs
        // as usual.
        if (!ShipExplosionContext.isShipExplosion(level, explosionPos)) return;

        // минимальный "след" чтобы взрыв не выглядел как ничего-не-произошло
        try {
            // One particle with zero offset and speed is emitted at the explosion point, and any
            // failure is ignored.
            level.m_8767_(ParticleTypes.f_123762_, explosionPos.f_82479_, explosionPos.f_82480_, explosionPos.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
        } catch (Throwable ignored) {
        }

        // Ставим воздух только там, где explosion overhaul решил разрушить (blocksToDestroy)
        if (blocksToDestroy != null) {
            // Each position is written separately inside its own try, so one failing write does
            // not stop the rest; blocksToLaunch is never read, so positions only in it stay as
            // they are.
            for (BlockPos pos : blocksToDestroy) {
                try {
                    level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
                } catch (Throwable ignored) {
                }
            }
        }

        // Cancelling skips the deformer's whole original method for ship explosions.
        ci.cancel();
    }
}
