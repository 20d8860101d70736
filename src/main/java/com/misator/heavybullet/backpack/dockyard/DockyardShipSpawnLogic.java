package com.misator.heavybullet.backpack.dockyard;

import com.misator.heavybullet.blocks.service.TimedBarrierService;
import com.misator.heavybullet.shiparchive.ShipArchiveService;
import com.misator.heavybullet.slewingdrive.move.BlockUpdateBroadcaster;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3i;
import org.valkyrienskies.core.api.ships.ServerShip;
import org.valkyrienskies.core.api.ships.ServerShipTransformProvider;
import org.valkyrienskies.core.api.ships.properties.ShipTransform;
import org.valkyrienskies.core.internal.ships.VsiServerShip;
import org.valkyrienskies.core.internal.world.VsiServerShipWorld;
import org.valkyrienskies.mod.common.IShipObjectWorldServerProvider;
import org.valkyrienskies.mod.common.VSGameUtilsKt;

/**
 * Responsible for spawning/deleting stub ships used by the dockyard and for basic ship math helpers.
 */
final class DockyardShipSpawnLogic {

    /**
     * Result of a stub ship spawn.
     * Coordinates are in ship-space.
     */
    record SpawnedStub(ServerShip ship, BlockPos anchorShipSpace, BlockPos barrierPosShipSpace) {}

    private DockyardShipSpawnLogic() {}

    /**
     * Create a stub ship at the anchor without a known box size.
     */
    @Nullable
    static SpawnedStub spawnStubShip(ServerLevel level, BlockPos anchorWorld) {
        // Zero sizes make the barrier go directly above the anchor.
        return spawnStubShip(level, anchorWorld, 0, 0, 0);
    }

    /**
     * Same stub spawn, but we also know the target inner box size (sx,sy,sz).
     * We place the barrier OUTSIDE that box, two blocks toward -X from the anchor.
     */
    @Nullable
    static SpawnedStub spawnStubShip(ServerLevel level, BlockPos anchorWorld, int sizeX, int sizeY, int sizeZ) {
        if (level == null || anchorWorld == null) return null;
        if (!(level instanceof IShipObjectWorldServerProvider provider)) return null;

        VsiServerShipWorld shipWorld = provider.getShipObjectWorld();
        if (shipWorld == null) return null;

        ServerShip ship;
        try {
            String dimId = VSGameUtilsKt.getDimensionId(level);
            ship = shipWorld.createNewShipAtBlock(
                    new Vector3i(anchorWorld.m_123341_(), anchorWorld.m_123342_(), anchorWorld.m_123343_()),
                    false,
                    1.0D,
                    dimId
            );
        } catch (Throwable ignored) {
            // A failed creation returns null.
            return null;
        }
        if (ship == null) return null;

        // 1) Map world anchor to ship-space
        BlockPos shipAnchor = worldToShipBlockPos(ship, anchorWorld);
        if (shipAnchor == null) return null;

        // 2) Compute barrier coordinate OUTSIDE inner box (toward -X).
        //    If no box size known, fallback to "above".
        BlockPos barrierShipSpace = computeBarrierOutsideBox(shipAnchor, sizeX, sizeY, sizeZ);
        if (barrierShipSpace == null) barrierShipSpace = shipAnchor; // fallback

        // 3) Place the barrier and force a client update
        placeBarrierAndNotify(level, barrierShipSpace);

        return new SpawnedStub(ship, shipAnchor, barrierShipSpace);
    }

    /**
     * Compute a barrier spot outside the inner cube:
     *  - Place toward -X: (x - 2, y, z)
     *  - If sizes are unknown (0), place just above (y+1) as a fallback.
     */
    @Nullable
    private static BlockPos computeBarrierOutsideBox(BlockPos anchorShipSpace, int sx, int sy, int sz) {
        if (anchorShipSpace == null) return null;
        // Negative sizes clamp to 0, so any non-positive dimension selects the "above" fallback.
        int X = Math.max(0, sx);
        int Y = Math.max(0, sy);
        int Z = Math.max(0, sz);
        // Sizes (4,0,3) put the barrier at anchor+Y. Sizes (4,3,3) with anchor (0,0,0) put it at
        // (-2,0,0); positive sizes never change the offset.
        if (X <= 0 || Y <= 0 || Z <= 0) {
            // Fallback: put above the anchor.
            return anchorShipSpace.m_7494_();
        }
        // Put the barrier 2 blocks from the anchor toward -X.
        return new BlockPos(
                anchorShipSpace.m_123341_() - 2,
                anchorShipSpace.m_123342_(),
                anchorShipSpace.m_123343_()
        );
    }

    /**
     * Pin the ship in place (static), attach the hold provider at the anchor pose
     * and clear any kinematic target while we build.
     */
    static void applyHoldDuringBuild(ServerLevel level, ServerShip ship, BlockPos worldAnchor) {
        if (level == null || ship == null || worldAnchor == null) return;
        // Initial world pose for the hold provider
        Quaterniond q = new Quaterniond().identity();
        // X and Z are block-centred, while Y stays at the block's bottom face.
        Vector3d pos = new Vector3d(worldAnchor.m_123341_() + 0.5, worldAnchor.m_123342_(), worldAnchor.m_123343_() + 0.5);
        try {
            // If the transform cannot be read, the rotation stays identity.
            ShipTransform tr = ship.getTransform();
            // Take current rotation as-is.
            q = new Quaterniond(tr.getShipToWorldRotation()).normalize();
        } catch (Throwable ignored) {}
        // Mark static.
        try { ship.setStatic(true); } catch (Throwable ignored) {}
        var provider = DockyardHoldAttachment.getOrCreate(ship);
        provider.setForcedPose(true, q, pos, null);
        // Also immediately clear any kinematic target.
        clearKinematicTarget(ship);
    }

    /**
     * Release static flag and detach provider once building workflow has finished.
     */
    static void releaseHoldAfterBuild(ServerLevel level, ServerShip ship) {
        // Order: forced pose off, then detach, then clear static, then drop the provider and
        // kinematic target. Each step's failure is ignored so the later steps still run.
        if (level == null || ship == null) return;
        try {
            ServerShipTransformProvider provider = ship.getTransformProvider();
            if (provider instanceof DockyardHoldAttachment prov) {
                prov.setForcedPose(false, null, null, null);
            }
        } catch (Throwable ignored) {}
        // Remove attachment and release static flag
        DockyardHoldAttachment.detach(ship);
        try {
            ship.setStatic(false);
        } catch (Throwable ignored) {}
        // Drop the transform provider and kinematic target.
        clearKinematicControl(ship);
    }

    private static void clearKinematicTarget(ServerShip ship) {
        if (ship == null) return;
        try {
            // Only VsiServerShip instances have their kinematic target cleared.
            if (ship instanceof VsiServerShip vsi) {
                // Passing null clears the target.
                vsi.setKinematicTarget(null);
            }
        } catch (Throwable ignored) {}
    }

    private static void clearKinematicControl(ServerShip ship) {
        if (ship == null) return;
        try { // Remove any installed transform provider
            if (ship.getTransformProvider() != null) {
                ship.setTransformProvider(null);
            }
        } catch (Throwable ignored) {}
        // Also clear any kinematic target
        clearKinematicTarget(ship);
    }

    /**
     * Place a timed barrier and send block updates for it.
     */
    private static void placeBarrierAndNotify(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) return;
        BlockState previous;
        try {
            // The prior state is captured before placement so that both states can be broadcast.
            previous = level.m_8055_(pos);
        } catch (Throwable ignored) {
            previous = Blocks.f_50016_.m_49966_();
        }

        // Place timed barrier (1200 ticks).
        try {
            // 1200 ticks is one minute at the standard 20 ticks per second.
            TimedBarrierService.place(level, pos, 1200, 3);
        } catch (Throwable ignored) {
        }

        // Send updates for the new state, then the previous one.
        try {
            // The new state is sent first, then the prior one; broadcast failures are ignored.
            BlockState current = level.m_8055_(pos);
            BlockUpdateBroadcaster.updateBlock(level, pos, pos, current);
            BlockUpdateBroadcaster.updateBlock(level, pos, pos, previous);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Remove previously placed barrier and force-notify (mirror of placeBarrierAndNotify).
     */
    static void removeBarrierAndNotifyVs(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) return;
        BlockState previous;
        try {
            previous = level.m_8055_(pos);
        } catch (Throwable ignored) {
            previous = Blocks.f_50016_.m_49966_();
        }

        // Clear the timed barrier if this pos still holds it.
        try {
            // The block is cleared only if it is still the timed barrier, so another block placed
            // there since is kept.
            TimedBarrierService.clearIfTimedBarrier(level, pos, 3);
        } catch (Throwable ignored) {
        }

        // Send updates for removal too.
        try {
            BlockState current = level.m_8055_(pos);
            BlockUpdateBroadcaster.updateBlock(level, pos, pos, current);
            BlockUpdateBroadcaster.updateBlock(level, pos, pos, previous);
        } catch (Throwable ignored) {
        }
    }

    static void notifyVsBlockChange(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) return;
        try {
            BlockState st = level.m_8055_(pos);
            if (st == null) return;
            BlockUpdateBroadcaster.updateBlock(level, pos, pos, st);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Convert a world block position to ship-space using ship transform.
     * Returns null if the conversion fails.
     */
    @Nullable
    static BlockPos worldToShipBlockPos(ServerShip ship, BlockPos worldBlock) {
        if (ship == null || worldBlock == null) return null;
        try {
            ShipTransform tr = ship.getTransform();
            // The block centre is mapped to ship space and floored. A world block (10,64,5) maps
            // from (10.5,64.5,5.5).
            Vector3d w = new Vector3d(worldBlock.m_123341_() + 0.5, worldBlock.m_123342_() + 0.5, worldBlock.m_123343_() + 0.5);
            Vector3d s = tr.getWorldToShip().transformPosition(w, new Vector3d());
            return BlockPos.m_274561_(s.x, s.y, s.z);
        } catch (Throwable ignored) {
            return null;
        }
    }

    @Nullable
    static ServerShip findServerShipById(ServerLevel level, long shipId) {
        // An id of 0 means no ship.
        if (level == null || shipId == 0L) return null;
        if (!(level instanceof IShipObjectWorldServerProvider provider)) return null;
        VsiServerShipWorld shipWorld = provider.getShipObjectWorld();
        if (shipWorld == null) return null;
        try {
            // A result that is not a ServerShip fails the cast and returns null.
            return (ServerShip) shipWorld.getAllShips().getById(shipId);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Delete the provided ship through ShipArchiveService.
     */
    static void deleteShip(ServerLevel level, ServerShip ship) {
        if (level == null || ship == null) {
            return;
        }

        // Static is cleared and the provider dropped before archiving; each failure is ignored so
        // deletion still proceeds.
        try {
            ship.setStatic(false);
        } catch (Throwable ignored) {
        }

        try {
            ship.setTransformProvider(null);
        } catch (Throwable ignored) {
        }

        // The deletion is tagged with this reason string.
        ShipArchiveService.deleteShip(level, ship, "dockyard_stub_cleanup");
    }
}
