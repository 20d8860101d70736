/*
 * Handles a repairer's blueprint preview: scheduling an expiry game time, hiding the preview when
 * it expires or is stopped, and building a fresh portable blueprint stack for the preview slot.
 * All state lives on the block entity, and each method that changes it calls setChangedSync
 * afterwards.
 */
package com.misator.heavybullet.shiprepairer;

import com.misator.heavybullet.portableblueprints.PBBlueprintStackService;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

final class ShipRepairerBEPreview {

    void schedulePreviewTimeoutTicks(ShipRepairerBlockEntity be, Level level, long ticksFromNow) {
        if (be == null || level == null) return;
        long now = level.m_46467_();
        // A non-positive delay clears the timeout; otherwise, for example, now 1000 plus 200
        // expires at 1200.
        be.previewExpireAtGameTime = ticksFromNow <= 0 ? 0L : (now + ticksFromNow);
        be.setChangedSync();
    }

    void stopPreviewIfEnabled(ShipRepairerBlockEntity be, ServerLevel server) {
        if (be == null || server == null) return;
        if (!be.previewEnabled) return;

        final UUID owner = be.owner;
        final String name = be.blueprintName;

        // Hiding is broadcast only with an owner, a blueprint and a resolvable anchor, but the
        // flags below are cleared in every case.
        if (owner != null && be.hasBlueprint()) {
            BlockPos anchor = ShipRepairerAnchor.resolveStable(server, be.getPos(), be);
            if (anchor != null) {
                PBPreviewBridge.broadcastPreview(server, anchor, owner, name, false);
            }
        }

        be.previewEnabled = false;
        be.previewExpireAtGameTime = 0L;
        be.setChangedSync();
    }

    void tickPreviewTimeout(ShipRepairerBlockEntity be, ServerLevel server, long nowGameTime) {
        if (be == null || server == null) return;
        if (!be.previewEnabled || be.previewExpireAtGameTime <= 0L) return;
        // Fires once game time reaches the expiry; stopping resets it to 0, so later ticks return
        // early.
        if (nowGameTime < be.previewExpireAtGameTime) return;
        stopPreviewIfEnabled(be, server);
    }

    void spawnFreshPreviewBlueprint(ShipRepairerBlockEntity be, ServerLevel server) {
        if (be == null || server == null) return;
        if (!be.hasBlueprint()) return;

        // The owner must be online, since the stack is built for and sent to that player.
        ServerPlayer p = server.m_7654_().m_6846_().m_11259_(be.owner);
        if (p == null) return;

        ItemStack stack = PBBlueprintStackService.createPortableBlueprintStack(p, be.owner, be.blueprintName);
        if (stack.m_41619_()) return;

        // A copy is kept on the block entity while the stack itself goes to the client.
        be.previewBlueprintStack = stack.m_41777_();
        be.setChangedSync();

        S2CSyncShipRepairerBlueprintSlotPacket.send(p, stack);
    }
}
