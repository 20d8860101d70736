/*
 * Reroutes block placements made during ShipAssembler.assembleToShip. When the placed state is of
 * block Blocks.f_50375_, TimedBarrierService.place receives it with a lifetime of TTL_TICKS,
 * replacing the level's m_7731_ call; all other states go through m_7731_ unchanged. If the
 * service throws, the original m_7731_ call is made instead, so the block is still set.
 */
package com.misator.heavybullet.mixin.vs;

import com.misator.heavybullet.blocks.service.TimedBarrierService;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.valkyrienskies.mod.common.assembly.ShipAssembler;

@Mixin(value = ShipAssembler.class, remap = false)
public abstract class MixinShipAssemblerTimedBarrier {

  @Unique
  private static final Logger logger = LoggerFactory.getLogger(MixinShipAssemblerTimedBarrier.class);

  /**
   * Lifetime handed to TimedBarrierService.place; at Minecraft's standard 20 ticks per second, 40
   * ticks is two seconds.
   */
  @Unique
  private static final int TTL_TICKS = 40;

  /**
   * Limits the activation message to the first successful redirect after the class loads.
   */
  @Unique
  private static boolean loggedOnce = false;

  @Redirect(
      method = "assembleToShip",
      at = @At(
          value = "INVOKE",
          target = "Lnet/minecraft/server/level/ServerLevel;m_7731_(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;I)Z"
      ),
      require = 0 // если target не найден, редирект просто пропускается
  )
  private static boolean heavybullet_redirectSetBlock(ServerLevel level, BlockPos pos, BlockState state, int flags) {
    if (level == null || pos == null || state == null) {
      return level.m_7731_(pos, state, flags);
    }

    // Перехватываем только барьер.
    if (!state.m_60713_(Blocks.f_50375_)) {
      return level.m_7731_(pos, state, flags);
    }

    try {
      TimedBarrierService.place(level, pos, TTL_TICKS);
      if (!loggedOnce) {
        loggedOnce = true;
        logger.info("MixinShipAssemblerTimedBarrier: redirect active (ttlTicks={})", TTL_TICKS);
      }
      // Answers true, as a successful m_7731_ would, without making that call.
      return true;
    } catch (Throwable t) {
      logger.info("MixinShipAssemblerTimedBarrier: TimedBarrierService.place failed at {} err={}", pos, t.toString());
      // fallback: ведем себя как vanilla
      return level.m_7731_(pos, state, flags);
    }
  }
}
