/*
 * Forwards Valkyrien Skies physics ticks to the Slewing Drive torque logic. init registers a
 * single listener. On each tick, that listener first expires splitting disablers, then walks a
 * snapshot of the loaded server ships in the tick's dimension. For each ship that has both a
 * physics body and a SlewingDriveTorqueAttachment, it calls applyForces with the tick's delta
 * time. Nothing is applied until init has been called once.
 */
package com.misator.heavybullet.slewingdrive;

import com.misator.heavybullet.slewingdrive.util.VSSplittingDisabler;

import org.valkyrienskies.core.api.events.PhysTickEvent;
import org.valkyrienskies.core.api.ships.LoadedServerShip;
import org.valkyrienskies.core.api.ships.PhysShip;
import org.valkyrienskies.core.api.world.PhysLevel;
import org.valkyrienskies.core.api.world.ServerShipWorld;
import org.valkyrienskies.mod.common.ValkyrienSkiesMod;

/**
 * Dedicated VS PhysTick hook for Slewing Drive.
 * Executes applyForces(...) from the PhysTick event.
 */
public final class SlewingDrivePhysTickHook {
    private SlewingDrivePhysTickHook() {
    }

    /**
     * Guards init so that repeated calls do not register the listener a second time and apply
     * forces twice per tick.
     */
    private static volatile boolean INITIALIZED = false;

    public static void init() {
        if (INITIALIZED) {
            return;
        }
        INITIALIZED = true;

        // Listen to all VS physics ticks and forward into Slewing Drive logic.
        ValkyrienSkiesMod.getApi().getPhysTickEvent().on(SlewingDrivePhysTickHook::onPhysTick);
    }

    private static void onPhysTick(PhysTickEvent event) {
        if (event == null) {
            return;
        }

        PhysLevel physLevel = event.getWorld();
        if (physLevel == null) {
            return;
        }

        String dimension = physLevel.getDimension();
        if (dimension == null) {
            return;
        }

        ServerShipWorld serverShipWorld = ValkyrienSkiesMod.getApi().getServerShipWorld();
        if (serverShipWorld == null) {
            return;
        }

        // Auto-expire VS splitting disablers on ticks (fail-safe).
        VSSplittingDisabler.tickAutoExpire(serverShipWorld);

        double dt = event.getDelta();

        LoadedServerShip[] ships;
        try {
            // The loaded-ship collection is copied to an array so the loop works on a fixed
            // snapshot. If reading it throws, this whole tick is skipped.
            ships = serverShipWorld.getLoadedShips().toArray(new LoadedServerShip[0]);
        } catch (Throwable ignored) {
            return;
        }

        for (LoadedServerShip loadedShip : ships) {
            if (loadedShip == null) {
                continue;
            }

            String shipDim = loadedShip.getChunkClaimDimension();
            // A physics tick belongs to one dimension, so ships claimed in other dimensions are
            // skipped. A null ship dimension also fails this check.
            if (!dimension.equals(shipDim)) {
                continue;
            }

            long shipId = loadedShip.getId();
            // A ship can be loaded on the server yet have no physics body in this physics level;
            // such ships are skipped.
            PhysShip physShip = physLevel.getShipById(shipId);
            if (physShip == null) {
                continue;
            }

            SlewingDriveTorqueAttachment att =
                    loadedShip.getAttachment(SlewingDriveTorqueAttachment.class);
            if (att != null) {
                att.applyForces(physShip, dt);
            }
        }
    }
}
