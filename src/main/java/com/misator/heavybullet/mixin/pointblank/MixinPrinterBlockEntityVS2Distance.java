/*
 * Overrides PointBlank PrinterBlockEntity.predicateIsPlayerNearby on the server for printers on a
 * Valkyrien Skies ship. It converts the printer's ship-local block centre to world space. It
 * answers true when any player passing the liveness checks is within 8 blocks of that point, and
 * false otherwise. Printers off a ship, non-server levels and any throwable leave the original
 * predicate to run.
 */
package com.misator.heavybullet.mixin.pointblank;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.valkyrienskies.core.api.ships.ServerShip;
import org.valkyrienskies.mod.common.VSGameUtilsKt;

@Pseudo
@Mixin(targets = "com.vicmatskiv.pointblank.block.entity.PrinterBlockEntity", remap = false)
public abstract class MixinPrinterBlockEntityVS2Distance {
    @Inject(method = "predicateIsPlayerNearby(Lcom/vicmatskiv/pointblank/block/entity/PrinterBlockEntity$Context;)Z",
            at = @At("HEAD"), cancellable = true)
    private void heavybullet$vs2NearbyFix(@Coerce Object ctx, CallbackInfoReturnable<Boolean> cir) {
        try {
            // The cast through Object is needed because the mixin class is not statically a
            // BlockEntity.
            BlockEntity self = (BlockEntity)(Object)this;
            Level lvl = self.m_58904_();
            if (!(lvl instanceof ServerLevel serverLevel)) return;

            BlockPos pos = self.m_58899_();
            if (pos == null) return;

            ServerShip ship = VSGameUtilsKt.getShipObjectManagingPos(serverLevel, pos);
            if (ship == null) return;

            // Printer center in ship-local space, transformed to world space
            Vector3d local = new Vector3d(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5);
            Vector3d world = ship.getTransform().getShipToWorld().transformPosition(local, new Vector3d());

            // Compared with the squared distance to avoid a square root; a player offset (5,5,5)
            // gives 75, above 64, so is outside although each axis is under 8.
            double maxDistSq = 8.0 * 8.0;
            for (Player p : serverLevel.m_6907_()) {
                // Players failing m_6084_ or matching m_5833_ are ignored.
                if (p == null || !p.m_6084_() || p.m_5833_()) continue;
                double dx = p.m_20185_() - world.x;
                double dy = p.m_20186_() - world.y;
                double dz = p.m_20189_() - world.z;
                double d2 = dx*dx + dy*dy + dz*dz;
                if (d2 <= maxDistSq) {
                    cir.setReturnValue(true);
                    return;
                }
            }
            // Setting a value also cancels the original, so a ship-mounted printer never falls
            // back to it once the scan completes.
            cir.setReturnValue(false);
        } catch (Throwable ignored) {}
    }
}
