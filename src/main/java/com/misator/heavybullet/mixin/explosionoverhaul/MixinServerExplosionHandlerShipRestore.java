/*
 * Keeps explosion-overhaul's detonate handler from shrinking the affected-block list for ship
 * explosions. The HEAD hook snapshots the list and the ship test into thread-local slots. The TAIL
 * hook on the same thread reads and clears them, then re-adds any snapshot positions that are no
 * longer listed. The hooks share state only through these slots, so they depend on HEAD and TAIL
 * of one call running on one thread. Every HEAD path either sets both slots or clears both, so
 * TAIL does not pick up an earlier explosion's snapshot.
 */
package com.misator.heavybullet.mixin.explosionoverhaul;

import com.mojang.logging.LogUtils;
import com.vinlanx.explosionoverhaul.ServerExplosionHandler;
import com.misator.heavybullet.explosion.ShipExplosionContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.level.ExplosionEvent;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.valkyrienskies.core.api.ships.Ship;
import org.valkyrienskies.mod.api.ValkyrienSkies;
import org.valkyrienskies.mod.common.VSGameUtilsKt;

@Pseudo
@Mixin(value = ServerExplosionHandler.class, remap = false)
public abstract class MixinServerExplosionHandlerShipRestore {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Holds this thread's copy of the affected positions as they stood on entry to the handler; it
     * is set at HEAD and removed at TAIL.
     */
    private static final ThreadLocal<List<BlockPos>> ORIGINAL_BLOCKS = new ThreadLocal<>();
    /**
     * Holds this thread's result of the ship test; if it is missing at TAIL, nothing is restored.
     */
    private static final ThreadLocal<Boolean> IS_SHIP = new ThreadLocal<>();

    @Inject(
            method = "onExplosion(Lnet/minecraftforge/event/level/ExplosionEvent$Detonate;)V",
            at = @At("HEAD"),
            remap = false
    )
    private void heavybullet_captureOriginal(ExplosionEvent.Detonate event, CallbackInfo ci) {
        try {
            if (event == null || event.getLevel() == null || event.getExplosion() == null) {
                ORIGINAL_BLOCKS.remove();
                IS_SHIP.remove();
                return;
            }
            if (!(event.getLevel() instanceof ServerLevel level)) {
                ORIGINAL_BLOCKS.remove();
                IS_SHIP.remove();
                return;
            }
            // A copy is required because TAIL compares against the list the handler leaves behind,
            // so the live list cannot serve as its own snapshot.
            List<BlockPos> copy = new ArrayList<>(event.getAffectedBlocks());
            ORIGINAL_BLOCKS.set(copy);

            Vec3 pos = event.getExplosion().getPosition();
            // The snapshot is taken for every server explosion, but TAIL acts only when this test
            // is true.
            boolean isShip = ShipExplosionContext.isShipExplosion(level, pos) || isInsideAnyShip(level, pos);
            IS_SHIP.set(isShip);
            if (isShip) {
                LOGGER.info("[HeavyBullet] EO ship explosion: captured {} original blocks", copy.size());
            }
        } catch (Throwable t) {
            // never let this break explosion handling
            ORIGINAL_BLOCKS.remove();
            IS_SHIP.remove();
        }
    }

    @Inject(
            method = "onExplosion(Lnet/minecraftforge/event/level/ExplosionEvent$Detonate;)V",
            at = @At("TAIL"),
            remap = false
    )
    private void heavybullet_restoreIfShip(ExplosionEvent.Detonate event, CallbackInfo ci) {
        try {
            Boolean ship = IS_SHIP.get();
            List<BlockPos> original = ORIGINAL_BLOCKS.get();
            // cleanup ALWAYS
            ORIGINAL_BLOCKS.remove();
            IS_SHIP.remove();
            // Only ship explosions with a non-empty snapshot are patched, and all other cases
            // leave the handler's result untouched.
            if (event == null || original == null || ship == null || !ship) return;
            if (original.isEmpty()) return;

            List<BlockPos> list = event.getAffectedBlocks();
            // An emptied list is refilled with the whole snapshot in its original order.
            if (list.isEmpty()) {
                list.addAll(original);
                LOGGER.info("[HeavyBullet] EO ship explosion: restored {} blocks (list was empty)", original.size());
                return;
            }

            // Merge but unique
            HashSet<BlockPos> set = new HashSet<>(list);
            int added = 0;
            for (BlockPos bp : original) {
                if (set.add(bp)) {
                    list.add(bp);
                    added++;
                }
            }
            if (added > 0) {
                LOGGER.info("[HeavyBullet] EO ship explosion: merged original blocks, added {}", added);
            }
        } catch (Throwable t) {
            // never let this break explosion handling
        }
    }

    /**
     * Returns true when the block position derived from worldPos is managed by a ship, or when any
     * non-null ship is reported intersecting the point; null input or any exception yields false.
     */
    private static boolean isInsideAnyShip(ServerLevel level, Vec3 worldPos) {
        if (level == null || worldPos == null) return false;
        try {
            Ship ship = VSGameUtilsKt.getShipManagingPos(level, BlockPos.m_274446_(worldPos));
            if (ship != null) return true;
            Iterable<Ship> ships = ValkyrienSkies.getShipsIntersecting(level, worldPos.f_82479_, worldPos.f_82480_, worldPos.f_82481_);
            if (ships == null) return false;
            for (Ship s : ships) {
                if (s != null) return true;
            }
        } catch (Throwable t) {
            // never let this break explosion handling
        }
        return false;
    }
}
