package com.misator.heavybullet.shiprepairer;

import com.misator.heavybullet.shipregistry.ShipRegistryService;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.valkyrienskies.core.api.ships.LoadedServerShip;
import org.valkyrienskies.mod.common.VSGameUtilsKt;

public class ShipRepairerTasks {

    /**
     * Scans the ship carrying the repairer at bePos into a blueprint. Returns silently if no
     * repairer is there; every later failure reports a status key through finishScanningFailed and
     * stops.
     */
    public static void enqueueScan(ServerLevel level, BlockPos bePos, UUID activator) {
        if (!(level.m_7702_(bePos) instanceof ShipRepairerBlockEntity be)) return;

        ServerPlayer player = null;
        UUID scanner = activator != null ? activator : be.getOwner();
        if (scanner != null) {
            player = level.m_7654_().m_6846_().m_11259_(scanner);
        }
        // When the activator (else owner) lookup gives no player, a second lookup is made from the block centre
        // (+0.5 on each axis). Only a ServerPlayer is accepted.
        if (player == null) {
            Player nearest = level.m_45924_(bePos.m_123341_() + 0.5, bePos.m_123342_() + 0.5, bePos.m_123343_() + 0.5, 32.0, false);
            if (nearest instanceof ServerPlayer sp) player = sp;
        }
        if (player == null) {
            be.finishScanningFailed("gui.heavybullet.ship_repairer.status.scan_no_owner_near");
            return;
        }

        LoadedServerShip ship = VSGameUtilsKt.getShipObjectManagingPos(level, bePos);
        if (ship == null) {
            be.finishScanningFailed("gui.heavybullet.ship_repairer.status.scan_not_on_ship");
            return;
        }

        BlockPos[] bounds = PortableBlueprintsBridge.getShipStorageBounds(ship);
        if (bounds == null || bounds.length != 2 || bounds[0] == null || bounds[1] == null) {
            be.finishScanningFailed("gui.heavybullet.ship_repairer.status.scan_no_bounds");
            return;
        }
        // Bounds are stored on the block entity before the scan runs, so they stay set even if a
        // later step fails.
        be.setScanBounds(bounds[0], bounds[1]);

        // Compute offset from BlockEntity to storage bounds min at scan time
        BlockPos anchorOffsetLocal = new BlockPos(
                bounds[0].m_123341_() - bePos.m_123341_(),
                bounds[0].m_123342_() - bePos.m_123342_(),
                bounds[0].m_123343_() - bePos.m_123343_()
        );

        // Also set the current anchor.
        BlockPos stableAnchorNow = new BlockPos(
                bePos.m_123341_() + anchorOffsetLocal.m_123341_(),
                bePos.m_123342_() + anchorOffsetLocal.m_123342_(),
                bePos.m_123343_() + anchorOffsetLocal.m_123343_()
        );
        // The offset is bounds min minus bePos, e.g. min (10,60,-4) with bePos (14,64,0) gives
        // (-4,-4,-4). Adding it back to bePos gives bounds min again.
        be.setCurrentAnchor(stableAnchorNow);

        String shipName = getRegisteredNameByShipId(level, ship.getId());
        // A missing or blank registered name falls back to the ship id, e.g. "Ship_42".
        if (shipName == null || shipName.isBlank()) {
            shipName = "Ship_" + ship.getId();
        }

        boolean ok = PortableBlueprintsBridge.triggerScanAndSave(level, player, bounds[0], bounds[1], shipName);
        if (!ok) {
            be.finishScanningFailed("gui.heavybullet.ship_repairer.status.scan_failed");
            return;
        }

        // Saved data is written only after a successful scan, so a failed scan keeps the previous
        // entry for this ship; it is written before the missing list is rebuilt, which reads the offset.
        ShipBlueprintSavedData data = ShipBlueprintSavedData.get(level);
        data.putForShip(level, ship.getId(), player.m_20148_(), shipName, bounds[0], bounds[1], anchorOffsetLocal);
        be.finishScanningSuccess(shipName, player.m_20148_());
    }

    private static String getRegisteredNameByShipId(ServerLevel level, long shipId) {
        return ShipRegistryService.resolveRegisteredNameByShipId(level, shipId);
    }
}
