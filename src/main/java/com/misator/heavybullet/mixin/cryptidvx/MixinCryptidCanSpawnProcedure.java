/*
 * Redirects the box-building call inside the cryptid procedure's execute method; @Pseudo and
 * require = 0 let the mixin load without failing when that class or call is absent.
 */
package com.misator.heavybullet.mixin.cryptidvx;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

// Заменяет огромную область поиска 600x600x600 в проверке спавна
// на меньшую 300x150x300; остальные размеры остаются как есть.

@Pseudo
@Mixin(targets = "net.voxla.cryptidvx.procedures.CryptidCanSpawnProcedure", remap = false)
public class MixinCryptidCanSpawnProcedure {
  @Redirect(
      method = "execute(Lnet/minecraftforge/eventbus/api/Event;Lnet/minecraft/world/level/LevelAccessor;DDDLnet/minecraft/world/entity/Entity;)V",
      at = @At(value = "INVOKE", target = "Lnet/minecraft/world/phys/AABB;m_165882_(Lnet/minecraft/world/phys/Vec3;DDD)Lnet/minecraft/world/phys/AABB;"),
      remap = false,
      require = 0
  )
  private static AABB heavybullet_cryptidvx_shrinkBigScanBox(Vec3 center, double dx, double dy, double dz) {
    // Only the exact triple 600, 600, 600 is swapped; a call such as (600, 600, 64) fails the
    // check and passes through.
    if (dx == 600.0D && dy == 600.0D && dz == 600.0D) {
      return AABB.m_165882_(center, 300.0D, 150.0D, 300.0D);
    }
    // Every other size goes to the same m_165882_ call unchanged.
    return AABB.m_165882_(center, dx, dy, dz);
  }
}
