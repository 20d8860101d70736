/*
 * Stops GliderUtil.canDeployHere from allowing a glider while a player is doing ParCool's
 * ClingToCliff or ClimbUp action. The check runs at method head and answers false early.
 * Non-players, players without a Parkourability, and players doing neither action fall through to
 * the original result.
 */
package com.misator.heavybullet.mixin.vcgliders;

import com.alrex.parcool.common.action.impl.ClimbUp;
import com.alrex.parcool.common.action.impl.ClingToCliff;
import com.alrex.parcool.common.capability.Parkourability;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.venturecraft.gliders.util.GliderUtil", remap = false)
public abstract class GliderUtilParcoolClimbGateMixin {

  @Inject(
      method = "canDeployHere(Lnet/minecraft/world/entity/LivingEntity;)Z",
      at = @At("HEAD"),
      cancellable = true,
      remap = false
  )
  private static void heavybullet_blockGliderDeployWhileParcoolClimb(
      LivingEntity livingEntity,
      CallbackInfoReturnable<Boolean> cir
  ) {
    if (livingEntity == null) return;

    if (livingEntity instanceof Player player) {
      Parkourability parkourability = Parkourability.get(player);
      if (parkourability == null) return;

      // Each action is checked in its own try block, so a failure looking up or querying
      // ClingToCliff still lets the ClimbUp check run.
      try {
        if (parkourability.get(ClingToCliff.class).isDoing()) {
          cir.setReturnValue(false);
          return;
        }
      } catch (Throwable ignored) {
      }

      try {
        if (parkourability.get(ClimbUp.class).isDoing()) {
          cir.setReturnValue(false);
          return;
        }
      } catch (Throwable ignored) {
      }
    }
  }
}
