/*
 * Logs an elevator group's start, its movement and its stop. It reads the group's own fields and
 * calls its cage anchor and size helpers through shadows. Each hook turns the cage anchor for a
 * given Y into a block position, finds the ship managing it, and logs local coordinates, plus
 * world coordinates when a ship is found. Move messages are throttled by a tick stored on each
 * group instance. Every hook catches all Throwables, so the logging never interrupts the
 * elevator's own logic.
 */
package com.misator.heavybullet.mixin.movingelevators;

import com.mojang.logging.LogUtils;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4dc;
import org.joml.Vector3d;
import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.valkyrienskies.core.api.ships.Ship;
import org.valkyrienskies.mod.common.VSGameUtilsKt;

@Pseudo
@Mixin(targets = "com.supermartijn642.movingelevators.elevator.ElevatorGroup", remap = false)
public abstract class MixinElevatorGroupDebug {
    /**
     * A single static logger is shared by all groups.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    // Shadows for fields/methods in ElevatorGroup
    @Shadow public Level level;
    /**
     * x and z give the group's column and are printed unchanged in every message.
     */
    @Shadow public int x;
    @Shadow public int z;
    @Shadow public Direction facing;
    /**
     * Used only by the stop hook to locate the anchor where the cage will be placed.
     */
    @Shadow private int targetY;

    // ElevatorGroup's helpers for the cage anchor and size
    @Shadow public abstract Vec3 getCageAnchorPos(double yPos);
    @Shadow public abstract int getCageSizeX();
    @Shadow public abstract int getCageSizeY();
    @Shadow public abstract int getCageSizeZ();

    // Simple throttle to avoid flooding each tick
    private long hb_lastMoveLogTick = Long.MIN_VALUE;

    // Log when an elevator *starts* moving toward a target
    @Inject(method = "startElevator(II)V", at = @At("HEAD"), remap = false)
    private void hb_logStart(int currentY, int tgtY, CallbackInfo ci) {
        try {
            if (level == null) return;
            // currentY is widened to double for the anchor helper.
            Vec3 anchorLocal = getCageAnchorPos(currentY);
            // Each coordinate is floored, not truncated, so negatives round down. For example, an
            // anchor of (-0.5, 64.2, 3.9) becomes block (-1, 64, 3).
            BlockPos anchorBlock = BlockPos.m_274561_(Math.floor(anchorLocal.f_82479_), Math.floor(anchorLocal.f_82480_), Math.floor(anchorLocal.f_82481_));
            // The ship is looked up by the floored block, since the lookup takes a BlockPos.
            Ship ship = VSGameUtilsKt.getShipManagingPos(level, anchorBlock);
            String side = level.f_46443_ ? "Client" : "Server";
            if (ship == null) {
                LOGGER.info(String.format(Locale.ROOT,
                        "[HeavyBullet][ME][%s] START group at x=%d,z=%d,facing=%s, currentY=%d, targetY=%d, localAnchor=(%d, %d, %d) [no ship]",
                        side, x, z, facing, currentY, tgtY,
                        anchorBlock.m_123341_(), anchorBlock.m_123342_(), anchorBlock.m_123343_()));
            } else {
                Matrix4dc stw = ship.getTransform().getShipToWorld();
                // The unfloored anchor is transformed, so worldOrigin is the exact anchor while
                // localAnchor shows its block.
                Vector3d world = stw.transformPosition(new Vector3d(anchorLocal.f_82479_, anchorLocal.f_82480_, anchorLocal.f_82481_), new Vector3d());
                // Cage size is logged only in the ship branch.
                LOGGER.info(String.format(Locale.ROOT,
                        "[HeavyBullet][ME][%s] START group on ship id=%d at x=%d,z=%d,facing=%s, currentY=%d, targetY=%d, localAnchor=(%d, %d, %d), worldOrigin=(%.3f, %.3f, %.3f), size=(%dx%dx%d)",
                        side, ship.getId(), x, z, facing, currentY, tgtY,
                        anchorBlock.m_123341_(), anchorBlock.m_123342_(), anchorBlock.m_123343_(),
                        world.x, world.y, world.z,
                        getCageSizeX(), getCageSizeY(), getCageSizeZ()));
            }
        } catch (Throwable ignored) {}
    }

    // Log *while moving* (throttled to ~1 message per second)
    @Inject(method = "moveElevator(DD)V", at = @At("HEAD"), remap = false)
    private void hb_logMove(double oldY, double newY, CallbackInfo ci) {
        try {
            if (level == null) return;
            // Time comes from level.m_46467_, the clock the throttle compares against.
            long now = level.m_46467_();
            // Example: a log at tick 1000 suppresses calls at ticks 1001 to 1019, and tick 1020
            // logs again. A difference that goes negative also counts as under 20, so logging
            // stays quiet until the clock passes the stored tick by 20.
            if (hb_lastMoveLogTick != Long.MIN_VALUE && (now - hb_lastMoveLogTick) < 20L) return; // 1 Hz
            // The tick is stored before anything is formatted, so even if the message fails, the
            // next 20 ticks stay quiet.
            hb_lastMoveLogTick = now;

            // Both anchors are computed, but only the new one picks the ship. A cage that crosses
            // a ship boundary is therefore judged by where it is going.
            Vec3 aOld = getCageAnchorPos(oldY);
            Vec3 aNew = getCageAnchorPos(newY);
            BlockPos anchorBlock = BlockPos.m_274561_(Math.floor(aNew.f_82479_), Math.floor(aNew.f_82480_), Math.floor(aNew.f_82481_));
            Ship ship = VSGameUtilsKt.getShipManagingPos(level, anchorBlock);
            String side = level.f_46443_ ? "Client" : "Server";

            if (ship == null) {
                LOGGER.info(String.format(Locale.ROOT,
                        "[HeavyBullet][ME][%s] MOVE group at x=%d,z=%d,facing=%s, oldY=%.3f, newY=%.3f, localOld=(%d,%d,%d), localNew=(%d,%d,%d) [no ship]",
                        side, x, z, facing, oldY, newY,
                        (int)Math.floor(aOld.f_82479_), (int)Math.floor(aOld.f_82480_), (int)Math.floor(aOld.f_82481_),
                        (int)Math.floor(aNew.f_82479_), (int)Math.floor(aNew.f_82480_), (int)Math.floor(aNew.f_82481_)));
            } else {
                // One transform is read per call, so both world positions use the ship's pose at
                // the time of logging.
                Matrix4dc stw = ship.getTransform().getShipToWorld();
                Vector3d wOld = stw.transformPosition(new Vector3d(aOld.f_82479_, aOld.f_82480_, aOld.f_82481_), new Vector3d());
                // worldOld is the old anchor under the current pose, not the world position it had
                // when the cage was actually there.
                Vector3d wNew = stw.transformPosition(new Vector3d(aNew.f_82479_, aNew.f_82480_, aNew.f_82481_), new Vector3d());
                LOGGER.info(String.format(Locale.ROOT,
                        "[HeavyBullet][ME][%s] MOVE group on ship id=%d at x=%d,z=%d,facing=%s, oldY=%.3f, newY=%.3f, localOld=(%d,%d,%d), worldOld=(%.3f,%.3f,%.3f), localNew=(%d,%d,%d), worldNew=(%.3f,%.3f,%.3f)",
                        side, ship.getId(), x, z, facing, oldY, newY,
                        (int)Math.floor(aOld.f_82479_), (int)Math.floor(aOld.f_82480_), (int)Math.floor(aOld.f_82481_),
                        wOld.x, wOld.y, wOld.z,
                        (int)Math.floor(aNew.f_82479_), (int)Math.floor(aNew.f_82480_), (int)Math.floor(aNew.f_82481_),
                        wNew.x, wNew.y, wNew.z));
            }
        } catch (Throwable ignored) {}
    }

    // Log when an elevator *stops*
    @Inject(method = "stopElevator()V", at = @At("HEAD"), remap = false)
    private void hb_logStop(CallbackInfo ci) {
        try {
            if (level == null) return;
            // The anchor comes from the targetY field, not from a parameter, so it reflects the
            // target the group holds when stopElevator is entered.
            Vec3 anchorLocal = getCageAnchorPos(targetY);
            BlockPos anchorBlock = BlockPos.m_274561_(Math.floor(anchorLocal.f_82479_), Math.floor(anchorLocal.f_82480_), Math.floor(anchorLocal.f_82481_));
            Ship ship = VSGameUtilsKt.getShipManagingPos(level, anchorBlock);
            String side = level.f_46443_ ? "Client" : "Server";
            if (ship == null) {
                LOGGER.info(String.format(Locale.ROOT,
                        "[HeavyBullet][ME][%s] STOP group at x=%d,z=%d,facing=%s, place localAnchor=(%d, %d, %d) [no ship]",
                        side, x, z, facing,
                        anchorBlock.m_123341_(), anchorBlock.m_123342_(), anchorBlock.m_123343_()));
            } else {
                // Same conversion as the start hook, which lets START and STOP world origins be
                // compared for a single trip.
                Matrix4dc stw = ship.getTransform().getShipToWorld();
                Vector3d world = stw.transformPosition(new Vector3d(anchorLocal.f_82479_, anchorLocal.f_82480_, anchorLocal.f_82481_), new Vector3d());
                // Unlike START, STOP omits the cage size, and the word "place" marks the anchor as
                // the intended placement point.
                LOGGER.info(String.format(Locale.ROOT,
                        "[HeavyBullet][ME][%s] STOP group on ship id=%d at x=%d,z=%d,facing=%s, place localAnchor=(%d, %d, %d), worldOrigin=(%.3f, %.3f, %.3f)",
                        side, ship.getId(), x, z, facing,
                        anchorBlock.m_123341_(), anchorBlock.m_123342_(), anchorBlock.m_123343_(),
                        world.x, world.y, world.z));
            }
        } catch (Throwable ignored) {}
    }
}
