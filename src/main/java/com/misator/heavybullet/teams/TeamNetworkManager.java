/*
 * Client-side helpers that turn team actions into C2STeamActionPacket messages sent to the server
 * over NetworkHandler.CHANNEL. Each packet carries an action type and a string payload, which is a
 * name, a slot index, a UUID, or null. The request for all players goes through TeamNetHandler
 * instead.
 */
package com.misator.heavybullet.teams;

import com.misator.heavybullet.network.C2STeamActionPacket;
import com.misator.heavybullet.network.NetworkHandler;
import com.misator.heavybullet.network.TeamNetHandler;

import java.util.UUID;

/**
 * Centralized helper for client -> server team actions.
 */
public class TeamNetworkManager {

    /**
     * Запросить у сервера список всех игроков.
     */
    public static void requestAllPlayersFromServer() {
        TeamNetHandler.sendRequestAllPlayers();
    }

    public static void createTeam(String teamName) {
        NetworkHandler.CHANNEL.sendToServer(new C2STeamActionPacket(C2STeamActionPacket.ActionType.CREATE, teamName));
    }

    public static void deleteTeam() {
        NetworkHandler.CHANNEL.sendToServer(new C2STeamActionPacket(C2STeamActionPacket.ActionType.DELETE, null));
    }

    public static void editTeamName(String newName) {
        NetworkHandler.CHANNEL.sendToServer(new C2STeamActionPacket(C2STeamActionPacket.ActionType.EDIT_NAME, newName));
    }

    /**
     * Invite: player UUID + slot index (and optionally captain UUID; the captain is never invited)
     */
    public static void invitePlayer(UUID playerUUID, int slotIndex, UUID captainUUID) {
        // Nothing is sent for a null player or when the player is the given captain. The payload
        // joins the UUID text and the slot with a colon; slot 2 gives the UUID followed by ':2'.
        if (playerUUID == null || (captainUUID != null && playerUUID.equals(captainUUID))) return;
        NetworkHandler.CHANNEL.sendToServer(new C2STeamActionPacket(C2STeamActionPacket.ActionType.INVITE, playerUUID.toString() + ":" + slotIndex));
    }

    public static void cancelInvite(int slotIndex) {
        // Slot indices travel as decimal text, the same as in kickPlayer.
        NetworkHandler.CHANNEL.sendToServer(new C2STeamActionPacket(C2STeamActionPacket.ActionType.CANCEL_INVITE, String.valueOf(slotIndex)));
    }

    public static void joinTeam(UUID captainUUID) {
        // captainUUID must not be null, since toString is called on it directly.
        NetworkHandler.CHANNEL.sendToServer(new C2STeamActionPacket(C2STeamActionPacket.ActionType.JOIN, captainUUID.toString()));
    }

    public static void kickPlayer(int slotIndex) {
        NetworkHandler.CHANNEL.sendToServer(new C2STeamActionPacket(C2STeamActionPacket.ActionType.KICK, String.valueOf(slotIndex)));
    }

    public static void leaveTeam() {
        // LEAVE, like DELETE, carries a null payload.
        NetworkHandler.CHANNEL.sendToServer(new C2STeamActionPacket(C2STeamActionPacket.ActionType.LEAVE, null));
    }
}
