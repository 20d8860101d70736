package com.misator.heavybullet.backpack.protectedslots;

import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Utility to push Protected Slots selectors from server to client.
 */
public final class ProtectedSlotsSync {

    private ProtectedSlotsSync() {}

    /**
     * Send current selectors to a specific player.
     */
    public static void sendTo(ServerPlayer player) {
        // A null player is ignored.
        if (player == null) return;
        ServerLevel level = player.m_284548_();
        ProtectedSlotsManager.init(level);
        Set<String> selectors = ProtectedSlotsManager.getSelectors(level);
        S2CProtectedSlotsSyncPacket.sendTo(player, selectors);
    }

    /**
     * Broadcast current selectors to all online players.
     */
    public static void broadcast(ServerLevel level) {
        if (level == null) return;
        ProtectedSlotsManager.init(level);
        Set<String> selectors = ProtectedSlotsManager.getSelectors(level);
        // Each send is guarded, so one failing player does not stop the rest. Everyone gets the
        // same snapshot.
        for (ServerPlayer p : level.m_7654_().m_6846_().m_11314_()) {
            try {
                S2CProtectedSlotsSyncPacket.sendTo(p, selectors);
            } catch (Throwable ignored) {}
        }
    }
}
