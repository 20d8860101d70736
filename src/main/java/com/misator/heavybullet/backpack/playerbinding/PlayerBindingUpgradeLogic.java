package com.misator.heavybullet.backpack.playerbinding;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * Per-player open container tracking. When the player opens the PlayerBinding upgrade GUI,
 * we store the reference so that the bind action can access the active container.
 */
public class PlayerBindingUpgradeLogic {

    /**
     * Keyed by player UUID, so each player has at most one entry, and a newer open replaces the
     * older one. Entries stay until clearOpenContainer is called for that player.
     */
    private static final Map<UUID, PlayerBindingUpgradeContainer> OPEN_CONTAINERS = new HashMap<>();

    public static void setOpenContainer(ServerPlayer player, PlayerBindingUpgradeContainer container) {
        if (player == null || container == null) return;
        OPEN_CONTAINERS.put(player.m_20148_(), container);
    }

    public static void clearOpenContainer(ServerPlayer player) {
        if (player == null) return;
        OPEN_CONTAINERS.remove(player.m_20148_());
    }

    public static PlayerBindingUpgradeContainer getOpenContainer(ServerPlayer player) {
        if (player == null) return null;
        return OPEN_CONTAINERS.get(player.m_20148_());
    }

    /**
     * Performs the bind action on the player's open container, if any.
     */
    public static void handleBind(ServerPlayer player) {
        // If the player has no registered container, the bind request does nothing.
        PlayerBindingUpgradeContainer container = getOpenContainer(player);
        if (container != null) {
            container.serverBind(player);
        }
    }
}
