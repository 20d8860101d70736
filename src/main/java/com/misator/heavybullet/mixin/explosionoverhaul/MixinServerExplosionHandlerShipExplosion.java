/*
 * Logs a diagnostic line at the start of explosion-overhaul's detonate handler whenever the
 * explosion is in a ship context, recording the position and how many blocks the event lists as
 * affected. It only observes: although the injection is declared cancellable, it never cancels or
 * alters the event.
 */
package com.misator.heavybullet.mixin.explosionoverhaul;

import com.vinlanx.explosionoverhaul.ExplosionOverhaul;
import com.vinlanx.explosionoverhaul.ServerExplosionHandler;
import com.misator.heavybullet.explosion.ShipExplosionContext;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.level.ExplosionEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(value = ServerExplosionHandler.class, remap = false)
public abstract class MixinServerExplosionHandlerShipExplosion {

    @Inject(method = "onExplosion(Lnet/minecraftforge/event/level/ExplosionEvent$Detonate;)V",
            at = @At("HEAD"), cancellable = true, remap = false)
    private void heavybullet_diagShipExplosion(ExplosionEvent.Detonate event, CallbackInfo ci) {
        // A missing event, level or explosion makes the hook a no-op, and the next check skips
        // non-server levels.
        if (event == null || event.getLevel() == null || event.getExplosion() == null) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        Explosion explosion = event.getExplosion();
        Vec3 pos = explosion.getPosition();

        boolean isShip = ShipExplosionContext.isShipExplosion(level, pos);
        if (!isShip) return;

        // A value of -1 in the log means the event had no affected-block list, which keeps it
        // distinct from an empty list (0).
        int before = event.getAffectedBlocks() != null ? event.getAffectedBlocks().size() : -1;
        ExplosionOverhaul.LOGGER.info("[HeavyBullet] DIAG ServerExplosionHandler: ship explosion at {},{},{} affected(before)={}",
                pos.f_82479_, pos.f_82480_, pos.f_82481_, before);
    }
}
