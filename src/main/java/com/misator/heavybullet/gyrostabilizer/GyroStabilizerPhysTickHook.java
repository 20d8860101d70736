/*
 * Feeds gyro forces into Valkyrien Skies physics. Once init has registered the listener, each
 * physics tick walks the loaded ships of the ticking dimension and calls applyForces on each
 * ship's GyroStabilizerAttachment. GyroStabilizerManager creates that attachment and updates its
 * active gyro count at the end of every server tick.
 */
package com.misator.heavybullet.gyrostabilizer;

import org.valkyrienskies.core.api.events.PhysTickEvent;
import org.valkyrienskies.core.api.ships.LoadedServerShip;
import org.valkyrienskies.core.api.ships.PhysShip;
import org.valkyrienskies.core.api.world.PhysLevel;
import org.valkyrienskies.core.api.world.ServerShipWorld;
import org.valkyrienskies.mod.common.ValkyrienSkiesMod;

public final class GyroStabilizerPhysTickHook {

    private static volatile boolean INITIALIZED = false;

    private GyroStabilizerPhysTickHook() {}

    public static void init() {
        // Repeated calls return here, so the listener is added only once.
        if (INITIALIZED) return;
        INITIALIZED = true;
        ValkyrienSkiesMod.getApi().getPhysTickEvent().on(GyroStabilizerPhysTickHook::onPhysTick);
    }

    private static void onPhysTick(PhysTickEvent event) {
        if (event == null) return;
        PhysLevel physLevel = event.getWorld();
        if (physLevel == null) return;

        String dimension = physLevel.getDimension();
        if (dimension == null) return;

        ServerShipWorld serverShipWorld = ValkyrienSkiesMod.getApi().getServerShipWorld();
        if (serverShipWorld == null) return;

        LoadedServerShip[] ships;
        try {
            // The loop runs on an array snapshot; any Throwable while copying skips this whole
            // physics tick.
            ships = serverShipWorld.getLoadedShips().toArray(new LoadedServerShip[0]);
        } catch (Throwable ignored) {
            return;
        }

        for (LoadedServerShip loadedShip : ships) {
            if (loadedShip == null) continue;

            String shipDim = loadedShip.getChunkClaimDimension();
            // Only ships claimed in the ticking dimension are handled; ships with no physics
            // counterpart or no attachment are skipped.
            if (!dimension.equals(shipDim)) continue;

            long shipId = loadedShip.getId();
            PhysShip physShip = physLevel.getShipById(shipId);
            if (physShip == null) continue;

            GyroStabilizerAttachment gyro = loadedShip.getAttachment(GyroStabilizerAttachment.class);
            if (gyro == null) continue;

            gyro.applyForces(physShip);
        }
    }
}
