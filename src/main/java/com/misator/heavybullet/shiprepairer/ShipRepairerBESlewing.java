/*
 * Holds a ShipRepairerBlockEntity in a waiting state while a ship's slewing chain is not clear,
 * then runs the deferred action, and separately manages a packing guard held on the repairer's
 * ship while it works. beginWaitingForSlewingClear stores the ship id, pending action and
 * activator on the block entity. tickWaiting must then be called repeatedly: it polls
 * SlewingDriveRegistry until the chain is clear, ends the packing guard for that ship, resets the
 * fields and dispatches the action. beginWorkGuard and endWorkGuard pair up through the
 * workGuardActive and workGuardShipId fields, and cleanupOnRemove releases whichever guards are
 * still recorded.
 */
package com.misator.heavybullet.shiprepairer;

import com.misator.heavybullet.slewingdrive.SlewingDriveRegistry;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Slewing guard and waiting-state helpers for ShipRepairerBlockEntity.
 *
 * Waiting flow:
 * - Wait until the slewing chain of the guarded ship is clear, end its guard, then perform the pending action.
 * - Sets/clears BE waiting flags and status strings.
 *
 * Work guard flow:
 * - Resolve shipId from the repairer block position and hold a packing guard on it until released.
 */
final class ShipRepairerBESlewing {

    void beginWaitingForSlewingClear(ShipRepairerBlockEntity be, ServerLevel level, long shipId, ShipRepairerBlockEntity.PendingAction action, UUID activator) {
        // A zero ship id or a NONE action means there is nothing to wait for, so the call returns
        // and leaves the block entity untouched.
        if (be == null || level == null || shipId == 0L || action == null || action == ShipRepairerBlockEntity.PendingAction.NONE) return;
        be.waitingSlewingClear = true;
        be.guardedShipId = shipId;
        be.pendingAction = action;
        be.pendingActivatorUuid = activator;
        be.status = "gui.heavybullet.ship_repairer.status.waiting_slewing_clear";
        be.setChangedSync();
    }

    void tickWaiting(ShipRepairerBlockEntity be, ServerLevel serverWL) {
        if (be == null || serverWL == null) return;
        if (!be.waitingSlewingClear) return;

        boolean clear = SlewingDriveRegistry.get().isChainClear(serverWL, be.guardedShipId);
        if (!clear) {
            // The status is only rewritten when something else has changed it, which avoids a
            // setStatus call on every tick while the chain stays busy.
            if (!"gui.heavybullet.ship_repairer.status.waiting_slewing_clear".equals(be.getStatus())) {
                be.setStatus("gui.heavybullet.ship_repairer.status.waiting_slewing_clear");
            }
            return;
        }

        // Release diagnostic guard and perform the action
        try { SlewingDriveRegistry.get().endPackingGuardForShip(be.guardedShipId); } catch (Throwable ignored) {}

        // The action and activator are copied to locals before the fields are reset, because the
        // reset would otherwise lose them.
        ShipRepairerBlockEntity.PendingAction act = be.pendingAction;
        UUID activatorId = be.pendingActivatorUuid;
        // clear waiting flags first
        be.waitingSlewingClear = false;
        be.guardedShipId = 0L;
        be.pendingAction = ShipRepairerBlockEntity.PendingAction.NONE;
        be.pendingActivatorUuid = null;
        // Because the reset happens before dispatch, a startScanning or startBuild call that
        // begins a new wait is not overwritten afterwards.
        be.setChangedSync();

        switch (act) {
            case SCAN -> be.startScanning(activatorId);
            case START_REPAIR -> {
                // A null activator id skips the player lookup, and startBuild then receives a null
                // activator.
                ServerPlayer activator = activatorId == null ? null
                        : serverWL.m_7654_().m_6846_().m_11259_(activatorId);
                ShipRepairerLogic.startBuild(serverWL, be.getPos(), activator);
            }
            // DISABLE_GUARD has no work to run, so reaching it only reports that the wait has
            // finished.
            case DISABLE_GUARD -> be.setStatus("gui.heavybullet.ship_repairer.status.slewing_disassembly_done");
            default -> {}
        }
    }

    void beginWorkGuard(ShipRepairerBlockEntity be, ServerLevel server) {
        if (be == null || server == null) return;
        long shipId = SlewingDriveRegistry.resolveShipIdAt(server, be.getPos());
        // A zero id means no ship was resolved at the block position, so no guard is taken and
        // workGuardActive stays as it was.
        if (shipId == 0L) return;
        try {
            SlewingDriveRegistry.get().beginPackingGuardForShip(shipId);
            // The flags are set only after beginPackingGuardForShip returns without throwing, so
            // endWorkGuard will not end a guard whose begin call failed.
            be.workGuardActive = true;
            be.workGuardShipId = shipId;
        } catch (Throwable ignored) {}
    }

    void endWorkGuard(ShipRepairerBlockEntity be) {
        if (be == null) return;
        try {
            if (be.workGuardActive && be.workGuardShipId != 0L) {
                SlewingDriveRegistry.get().endPackingGuardForShip(be.workGuardShipId);
            }
        } catch (Throwable ignored) {
        } finally {
            // The finally block resets the fields even when ending the guard throws, so a second
            // call does nothing.
            be.workGuardActive = false;
            be.workGuardShipId = 0L;
        }
    }

    void cleanupOnRemove(ShipRepairerBlockEntity be) {
        if (be == null) return;
        // Only the waiting guard's ship is released here; the work guard is released through
        // endWorkGuard below.
        if (be.waitingSlewingClear && be.guardedShipId != 0L) {
            try { SlewingDriveRegistry.get().endPackingGuardForShip(be.guardedShipId); } catch (Throwable ignored) {}
        }
        be.waitingSlewingClear = false;
        be.guardedShipId = 0L;
        be.pendingAction = ShipRepairerBlockEntity.PendingAction.NONE;
        be.pendingActivatorUuid = null;
        endWorkGuard(be);
    }
}
