/*
 * Carries a team command from a client, made of an ActionType plus an optional string argument,
 * and applies it to the TeamSavedData of the sender's level on the server thread. The argument's
 * meaning depends on the action: a team name for CREATE and EDIT_NAME, "uuid:slot" for INVITE, a
 * slot number for CANCEL_INVITE and KICK, and a captain UUID for JOIN. DELETE, EDIT_NAME, INVITE,
 * CANCEL_INVITE and KICK check that the sender captains their team, and invalid input is dropped
 * without a reply. Each successful change, and REQUEST_SYNC, ends with a sync sent to the sender.
 */
package com.misator.heavybullet.network;

import com.misator.heavybullet.teams.TeamSavedData;

import java.util.UUID;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class C2STeamActionPacket {
    public enum ActionType {
        CREATE,          // Create new team
        DELETE,          // Delete team (captain only)
        EDIT_NAME,       // Edit team name (captain only)
        INVITE,          // Invite player to team (captain only)
        CANCEL_INVITE,   // Cancel invite (captain only)
        JOIN,            // Accept invite (player)
        KICK,            // Kick player (captain only)
        LEAVE,           // Leave team (not captain)
        REQUEST_SYNC     // Request team data sync
    }

    public final ActionType actionType;
    public final String data; // Can be team name, UUID string, or slot info
    
    /**
     * Names may hold only ASCII letters, digits, spaces, underscores and hyphens, and must have at
     * least one character.
     */
    private static final Pattern TEAM_NAME_PATTERN = Pattern.compile("^[A-Za-z0-9 _-]+$");
    private static final int TEAM_NAME_MAX_LENGTH = 15;
    /**
     * The placeholder is never accepted as a real name, and a missing CREATE argument falls back
     * to it, so such a request is refused.
     */
    private static final String DEFAULT_TEAM_NAME = "SET TEAM NAME";

    public C2STeamActionPacket(ActionType actionType, String data) {
        this.actionType = actionType;
        this.data = data;
    }

    public static void encode(C2STeamActionPacket pkt, FriendlyByteBuf buf) {
        buf.m_130068_(pkt.actionType);

        // A presence flag comes before the string so that null data survives the round trip;
        // decode reads the same flag first.
        buf.writeBoolean(pkt.data != null);
        if (pkt.data != null) {
            buf.m_130072_(pkt.data, 64);
        }
    }

    public static C2STeamActionPacket decode(FriendlyByteBuf buf) {
        ActionType actionType = buf.m_130066_(ActionType.class);
        String data = buf.readBoolean() ? buf.m_130136_(64) : null;
        return new C2STeamActionPacket(actionType, data);
    }

    public static void handle(C2STeamActionPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sender = ctx.get().getSender();
            if (sender == null || sender.m_9236_() == null) return;

            ServerLevel serverLevel = sender.m_284548_();
            TeamSavedData data = TeamSavedData.get(serverLevel);
            UUID playerId = sender.m_20148_();
            
            // Set only by branches that changed team data; failed checks leave it false, so no
            // sync is sent.
            boolean sendSync = false;

            switch (pkt.actionType) {
                case CREATE -> {
                    // Check if player already has a team
                    if (data.getTeamByPlayer(playerId) != null) {
                        // This break leaves the switch, so a player already in a team cannot
                        // create another.
                        break;
                    }
                    
                    String teamName = pkt.data != null ? pkt.data.trim() : DEFAULT_TEAM_NAME;
                    // Example: " Red Fox " trims to "Red Fox", 7 characters that match the
                    // pattern, so the team is created; "Ships&Co" fails on the &, and a
                    // 16-character name fails the length limit.
                    if (!teamName.isEmpty() && !teamName.equals(DEFAULT_TEAM_NAME)
                            && teamName.length() <= TEAM_NAME_MAX_LENGTH
                            && TEAM_NAME_PATTERN.matcher(teamName).matches()) {
                        data.createTeam(playerId, teamName);
                        sendSync = true;
                    }
                }

                case DELETE -> {
                    TeamSavedData.Team team = data.getTeamByPlayer(playerId);
                    if (team != null && team.captain.equals(playerId)) {
                        data.deleteTeam(playerId);
                        sendSync = true;
                    }
                }

                case EDIT_NAME -> {
                    TeamSavedData.Team team = data.getTeamByPlayer(playerId);
                    if (team != null && team.captain.equals(playerId) && pkt.data != null && !pkt.data.isEmpty()) {
                        String newName = pkt.data.trim();
                        if (!newName.isEmpty() && !newName.equals(DEFAULT_TEAM_NAME)
                                && newName.length() <= TEAM_NAME_MAX_LENGTH
                                && TEAM_NAME_PATTERN.matcher(newName).matches()) {
                            team.name = newName;
                            // Renaming writes to the team object directly, so the saved data is
                            // then passed through m_77762_ and syncAll, in addition to the sender
                            // sync below.
                            data.m_77762_();
                            data.syncAll();
                            sendSync = true;
                        }
                    }
                }

                case INVITE -> {
                    TeamSavedData.Team team = data.getTeamByPlayer(playerId);
                    if (team != null && team.captain.equals(playerId) && pkt.data != null) {
                        // Format: "playerUUID:slotPosition"
                        try {
                            String[] parts = pkt.data.split(":");
                            // A missing colon makes parts[1] throw, and a bad UUID or slot throws
                            // as well; the catch drops the request.
                            UUID invitedUUID = UUID.fromString(parts[0]);
                            int slot = Integer.parseInt(parts[1]);
                            
                            // A captain cannot invite themselves.
                            if (!invitedUUID.equals(playerId)) {
                                data.invitePlayer(playerId, invitedUUID, slot);
                                sendSync = true;
                            }
                        } catch (Exception e) {
                            // Invalid data format
                        }
                    }
                }

                case CANCEL_INVITE -> {
                    TeamSavedData.Team team = data.getTeamByPlayer(playerId);
                    if (team != null && team.captain.equals(playerId) && pkt.data != null) {
                        try {
                            // A non-numeric slot throws NumberFormatException, and the catch
                            // leaves sendSync false.
                            int slot = Integer.parseInt(pkt.data);
                            data.cancelInvite(playerId, slot);
                            sendSync = true;
                        } catch (Exception e) {
                            // Invalid slot number
                        }
                    }
                }

                case JOIN -> {
                    try {
                        // A null or malformed argument makes fromString throw, and the join is
                        // skipped.
                        UUID captainUUID = UUID.fromString(pkt.data);
                        if (data.isPlayerInvited(playerId)) {
                            TeamSavedData.InviteInfo invite = data.getInviteInfo(playerId);
                            // The join happens only when the sender's pending invite comes from
                            // the captain named in the packet.
                            if (invite != null && invite.captain.equals(captainUUID)) {
                                data.joinTeam(playerId);
                                sendSync = true;
                            }
                        }
                    } catch (Exception e) {
                        // Invalid UUID
                    }
                }

                case KICK -> {
                    TeamSavedData.Team team = data.getTeamByPlayer(playerId);
                    if (team != null && team.captain.equals(playerId) && pkt.data != null) {
                        try {
                            int slot = Integer.parseInt(pkt.data);
                            data.kickPlayer(playerId, slot);
                            sendSync = true;
                        } catch (Exception e) {
                            // Invalid slot number
                        }
                    }
                }

                case LEAVE -> {
                    TeamSavedData.Team team = data.getTeamByPlayer(playerId);
                    // Only members who are not the captain can leave; a LEAVE from the captain
                    // does nothing.
                    if (team != null && !team.captain.equals(playerId)) {
                        data.leaveTeam(playerId);
                        sendSync = true;
                    }
                }

                case REQUEST_SYNC -> {
                    // Sends the current data without setting sendSync, so this handler makes only
                    // this one sendSync call.
                    data.sendSync(sender);
                }
            }

            // Send sync to player after modification
            if (sendSync) {
                data.sendSync(sender);
            }
        });
        
        ctx.get().setPacketHandled(true);
    }
}
