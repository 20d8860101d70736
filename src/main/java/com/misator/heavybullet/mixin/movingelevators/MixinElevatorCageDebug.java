/*
 * Logs, without changing behaviour, when an elevator cage is created and when one is placed. Each
 * message is tagged with the side. If the start position lies in a ship's managed area, the
 * message also carries the ship id and the start converted to world coordinates. Both injections
 * run at the head of their target and catch every Throwable thrown inside them, so the logging
 * cannot stop the cage code from running.
 */
package com.misator.heavybullet.mixin.movingelevators;

import com.mojang.logging.LogUtils;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.joml.Matrix4dc;
import org.joml.Vector3d;
import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.valkyrienskies.core.api.ships.Ship;
import org.valkyrienskies.mod.common.VSGameUtilsKt;

@Pseudo
@Mixin(targets = "com.supermartijn642.movingelevators.elevator.ElevatorCage", remap = false)
public abstract class MixinElevatorCageDebug {
    /**
     * One logger serves both injections.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    // Log when a cage is created (static helper)
    @Inject(method = "createCageAndClear(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;III)Lcom/supermartijn642/movingelevators/elevator/ElevatorCage;", at = @At("HEAD"), remap = false)
    private static void hb_logCreate(Level level, BlockPos startPos, int xSize, int ySize, int zSize, CallbackInfoReturnable<Object> cir) {
        // Any exception from the ship lookup, the transform or String.format is swallowed, so
        // createCageAndClear still proceeds.
        try {
            if (level == null || startPos == null) return;
            // A null ship means startPos is not managed by any ship. Those messages end in "[no
            // ship]" and give only local coordinates.
            Ship ship = VSGameUtilsKt.getShipManagingPos(level, startPos);
            // The f_46443_ flag picks the label: "Client" when true, "Server" otherwise.
            String side = level.f_46443_ ? "Client" : "Server";
            if (ship == null) {
                LOGGER.info(String.format(Locale.ROOT,
                        "[HeavyBullet][ME][%s] CREATE cage at localStart=(%d,%d,%d), size=(%dx%dx%d) [no ship]",
                        side, startPos.m_123341_(), startPos.m_123342_(), startPos.m_123343_(), xSize, ySize, zSize));
            } else {
                // transformPosition applies translation as well as rotation. For example, with a
                // pure translation of (100, 0, -50), a start of (3, 64, 7) logs
                // worldOrigin=(103.000, 64.000, -43.000).
                Matrix4dc stw = ship.getTransform().getShipToWorld();
                // The block's integer corner is transformed, not its centre. The result goes into
                // a fresh Vector3d, so the input vector is left unchanged.
                Vector3d world = stw.transformPosition(new Vector3d(startPos.m_123341_(), startPos.m_123342_(), startPos.m_123343_()), new Vector3d());
                // Locale.ROOT keeps the decimal point as '.' whatever the server's locale is.
                LOGGER.info(String.format(Locale.ROOT,
                        "[HeavyBullet][ME][%s] CREATE cage on ship id=%d at localStart=(%d,%d,%d), worldOrigin=(%.3f, %.3f, %.3f), size=(%dx%dx%d)",
                        side, ship.getId(), startPos.m_123341_(), startPos.m_123342_(), startPos.m_123343_(), world.x, world.y, world.z, xSize, ySize, zSize));
            }
        } catch (Throwable ignored) {}
    }

    // Log when a cage is placed
    @Inject(method = "place(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;)V", at = @At("HEAD"), remap = false)
    private void hb_logPlace(Level level, BlockPos startPos, CallbackInfo ci) {
        // Same guard and catch-all as the create hook, so place() always runs.
        try {
            if (level == null || startPos == null) return;
            Ship ship = VSGameUtilsKt.getShipManagingPos(level, startPos);
            String side = level.f_46443_ ? "Client" : "Server";
            if (ship == null) {
                LOGGER.info(String.format(Locale.ROOT,
                        "[HeavyBullet][ME][%s] PLACE cage at localStart=(%d,%d,%d) [no ship]",
                        side, startPos.m_123341_(), startPos.m_123342_(), startPos.m_123343_()));
            } else {
                // The same ship-to-world conversion as in the create hook, so CREATE and PLACE
                // lines for one cage can be compared directly.
                Matrix4dc stw = ship.getTransform().getShipToWorld();
                Vector3d world = stw.transformPosition(new Vector3d(startPos.m_123341_(), startPos.m_123342_(), startPos.m_123343_()), new Vector3d());
                LOGGER.info(String.format(Locale.ROOT,
                        "[HeavyBullet][ME][%s] PLACE cage on ship id=%d at localStart=(%d,%d,%d), worldOrigin=(%.3f, %.3f, %.3f)",
                        side, ship.getId(), startPos.m_123341_(), startPos.m_123342_(), startPos.m_123343_(), world.x, world.y, world.z));
            }
        } catch (Throwable ignored) {}
    }
}
