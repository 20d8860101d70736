/*
 * Each public method sends one request to the server over NetworkHandler.CHANNEL, mostly as a
 * C2STeamActionPacket whose action type picks the operation and whose string payload carries its
 * argument. Slot-based actions check the index against TeamSizing.size() first and, when it is out
 * of range, only log, so nothing is sent; a null UUID argument is dropped silently.
 */
package com.misator.heavybullet.network;

import com.misator.heavybullet.teams.TeamSizing;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Client-side wrappers that send team actions to the server.
 * Includes lightweight client-side validation to avoid obviously-wrong slot indexes.
 */
public class TeamNetHandler {

    private static final Logger logger = LoggerFactory.getLogger("HeavyBulletTeamNet");

    public static void sendRequestAllPlayers() {
        NetworkHandler.CHANNEL.sendToServer(new C2SRequestAllPlayersPacket());
    }

    public static void sendRequestTeamState() {
        // Sync requests carry a null payload.
        NetworkHandler.CHANNEL.sendToServer(new C2STeamActionPacket(C2STeamActionPacket.ActionType.REQUEST_SYNC, null));
    }

    /**
     * Index 0 is never accepted, matching the state packet where only slot 0 can hold the captain;
     * with a team size of 4 the valid indexes are 1 to 3.
     */
    private static boolean isValidMemberSlot(int slotIndex) {
        int size = TeamSizing.size();
        return slotIndex >= 1 && slotIndex < size;
    }

    public static void sendInvitePlayer(UUID player, int slotIndex) {
        if (player == null) return;
        if (!isValidMemberSlot(slotIndex)) {
            logger.info("[TeamNet] Invalid slotIndex={} for INVITE (teamSize={})", slotIndex, TeamSizing.size());
            return;
        }
        // The payload is the UUID string, a colon and the slot, for example a UUID followed by
        // ":2".
        NetworkHandler.CHANNEL.sendToServer(new C2STeamActionPacket(C2STeamActionPacket.ActionType.INVITE, player.toString() + ":" + slotIndex));
    }

    public static void sendCancelInvite(int slotIndex) {
        if (!isValidMemberSlot(slotIndex)) {
            logger.info("[TeamNet] Invalid slotIndex={} for CANCEL_INVITE (teamSize={})", slotIndex, TeamSizing.size());
            return;
        }
        // Cancel and kick send only the slot number as text, for example "3".
        NetworkHandler.CHANNEL.sendToServer(new C2STeamActionPacket(C2STeamActionPacket.ActionType.CANCEL_INVITE, String.valueOf(slotIndex)));
    }

    public static void sendKickPlayer(int slotIndex) {
        if (!isValidMemberSlot(slotIndex)) {
            logger.info("[TeamNet] Invalid slotIndex={} for KICK (teamSize={})", slotIndex, TeamSizing.size());
            return;
        }
        NetworkHandler.CHANNEL.sendToServer(new C2STeamActionPacket(C2STeamActionPacket.ActionType.KICK, String.valueOf(slotIndex)));
    }

    public static void sendJoinTeam(UUID captain) {
        if (captain == null) return;
        NetworkHandler.CHANNEL.sendToServer(new C2STeamActionPacket(C2STeamActionPacket.ActionType.JOIN, captain.toString()));
    }

    public static void sendLeaveTeam() {
        NetworkHandler.CHANNEL.sendToServer(new C2STeamActionPacket(C2STeamActionPacket.ActionType.LEAVE, null));
    }

    public static void sendCreateTeam(String name) {
        // Names are not checked here; a null or empty name is sent as given.
        NetworkHandler.CHANNEL.sendToServer(new C2STeamActionPacket(C2STeamActionPacket.ActionType.CREATE, name));
    }

    public static void sendDeleteTeam() {
        NetworkHandler.CHANNEL.sendToServer(new C2STeamActionPacket(C2STeamActionPacket.ActionType.DELETE, null));
    }

    public static void sendEditTeamName(String name) {
        NetworkHandler.CHANNEL.sendToServer(new C2STeamActionPacket(C2STeamActionPacket.ActionType.EDIT_NAME, name));
    }
}
