/*
 * Carries team state from server to client and applies it to the client's team menu state. Encode
 * writes the player's own team, a UUID-to-name map, a list of teams as TeamData, and two health
 * maps, and decode must read those fields back in exactly that order with the same string limits.
 * On receipt, handle runs as queued work, merges names into TeamsMenuScreen.syncedState, forwards
 * health to TeamSidebarOverlay, rebuilds the own team and the team list slot by slot using
 * resolveName, and then applies the state through setSyncedTeamState.
 */
package com.misator.heavybullet.network;

import com.misator.heavybullet.teams.TeamModel;
import com.misator.heavybullet.teams.TeamSidebarOverlay;
import com.misator.heavybullet.teams.TeamsMenuScreen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S2CTeamStatePacket {

    private static final Logger logger = LoggerFactory.getLogger("HeavyBulletTeamsNet");

    public final String teamName;
    public final UUID captain;
    /**
     * Slot positions matter: index i of slots pairs with index i of invited, a null entry marks an
     * empty position, and handle rejects the packet when the two lists differ in length.
     */
    public final List<UUID> slots;
    public final List<UUID> invited;

    // Optional extended sync fields
    public final List<TeamData> allTeams;
    /**
     * Top-level UUID-to-name map, used when resolving names for the player's own team and merged
     * into the client's central name map.
     */
    public final Map<UUID, String> lastKnownNames;

    // Health data keyed by player UUID
    public final Map<UUID, Float> healthMap;
    /**
     * Both maps are written and read as independent count-plus-entries blocks, so a UUID may
     * appear in one and not the other.
     */
    public final Map<UUID, Float> maxHealthMap;

    // TeamData structure for all teams sync
    public static class TeamData {
        public String name;
        public UUID captain;
        /**
         * Same slot rules as the packet's own lists: index-aligned with invited, null for an empty
         * position, and equal length, or handle skips this team.
         */
        public List<UUID> slots;
        public List<UUID> invited;
        // Last known names for UUIDs in this team
        public Map<UUID, String> lastKnownNames;

        public TeamData(String name, UUID captain, List<UUID> slots, List<UUID> invited, Map<UUID, String> lastKnownNames) {
            this.name = name;
            this.captain = captain;
            this.slots = slots;
            this.invited = invited;
            this.lastKnownNames = lastKnownNames;
        }
        public TeamData(String name, UUID captain, List<UUID> slots, List<UUID> invited) {
            // Falls back to an empty name map, so encode writes a zero count for it.
            this(name, captain, slots, invited, new HashMap<>());
        }
    }

    // Basic constructor (no all teams)
    public S2CTeamStatePacket(String teamName, UUID captain, List<UUID> slots, List<UUID> invited) {
        // Every shorter constructor delegates to the full one with empty collections, so the name
        // and health blocks are still encoded, as zero counts.
        this(teamName, captain, slots, invited, new ArrayList<>(), new HashMap<>(), new HashMap<>(), new HashMap<>());
    }

    // allTeams only (no lastKnownNames top-level map)
    public S2CTeamStatePacket(String teamName, UUID captain, List<UUID> slots, List<UUID> invited, List<TeamData> allTeams) {
        this(teamName, captain, slots, invited, allTeams, new HashMap<>(), new HashMap<>(), new HashMap<>());
    }

    // Constructor with top-level lastKnownNames map
    public S2CTeamStatePacket(String teamName, UUID captain, List<UUID> slots, List<UUID> invited, List<TeamData> allTeams, Map<UUID, String> lastKnownNames) {
        this(teamName, captain, slots, invited, allTeams, lastKnownNames, new HashMap<>(), new HashMap<>());
    }

    // Full constructor with health data
    public S2CTeamStatePacket(String teamName, UUID captain, List<UUID> slots, List<UUID> invited,
                              List<TeamData> allTeams, Map<UUID, String> lastKnownNames,
                              Map<UUID, Float> healthMap, Map<UUID, Float> maxHealthMap) {
        this.teamName = teamName;
        this.captain = captain;
        // Null lists become empty ones so encode can call size() without checks; a packet built
        // with null slots encodes zero slots and, on the client, clears the own team.
        this.slots = slots != null ? slots : List.of();
        this.invited = invited != null ? invited : List.of();
        this.allTeams = allTeams != null ? allTeams : new ArrayList<>();
        this.lastKnownNames = lastKnownNames != null ? lastKnownNames : new HashMap<>();
        this.healthMap = healthMap != null ? healthMap : new HashMap<>();
        this.maxHealthMap = maxHealthMap != null ? maxHealthMap : new HashMap<>();
    }

    public static void encode(S2CTeamStatePacket pkt, FriendlyByteBuf buf) {
        // The name uses the same limit of 32 that decode reads with; the captain is preceded by a
        // presence flag so a null captain comes back as null.
        buf.m_130072_(pkt.teamName, 32);
        buf.writeBoolean(pkt.captain != null);
        if (pkt.captain != null) buf.m_130077_(pkt.captain);

        // Each slot is a flag followed by a UUID only when present, so nulls keep their position;
        // slots [A, null, B] write count 3, then true A, false, true B.
        buf.m_130130_(pkt.slots.size());
        for (UUID uuid : pkt.slots) {
            buf.writeBoolean(uuid != null);
            if (uuid != null) buf.m_130077_(uuid);
        }
        buf.m_130130_(pkt.invited.size());
        for (UUID uuid : pkt.invited) {
            buf.writeBoolean(uuid != null);
            if (uuid != null) buf.m_130077_(uuid);
        }

        // Top-level lastKnownNames (count + entries)
        buf.m_130130_(pkt.lastKnownNames.size());
        for (Map.Entry<UUID, String> e : pkt.lastKnownNames.entrySet()) {
            buf.m_130077_(e.getKey());
            // A null name is sent as an empty string, so the client receives "" rather than null;
            // resolveName treats empty as missing and moves on to its next source.
            buf.m_130072_(e.getValue() != null ? e.getValue() : "", 64);
        }

        // allTeams - each TeamData: name, captain, slots, invited, and per-team lastKnownNames
        buf.m_130130_(pkt.allTeams.size());
        for (TeamData td : pkt.allTeams) {
            // Team names use the same limit of 32 as the top-level name, with null sent as empty.
            buf.m_130072_(td.name != null ? td.name : "", 32);
            buf.writeBoolean(td.captain != null);
            if (td.captain != null) buf.m_130077_(td.captain);

            buf.m_130130_(td.slots.size());
            for (UUID uuid : td.slots) {
                buf.writeBoolean(uuid != null);
                if (uuid != null) buf.m_130077_(uuid);
            }
            buf.m_130130_(td.invited.size());
            for (UUID uuid : td.invited) {
                buf.writeBoolean(uuid != null);
                if (uuid != null) buf.m_130077_(uuid);
            }

            // Per-team lastKnownNames (count + entries)
            buf.m_130130_(td.lastKnownNames != null ? td.lastKnownNames.size() : 0);
            // A null per-team map was written as a zero count just above, so decode still reads a
            // count and produces an empty map.
            if (td.lastKnownNames != null) {
                for (Map.Entry<UUID, String> e : td.lastKnownNames.entrySet()) {
                    buf.m_130077_(e.getKey());
                    buf.m_130072_(e.getValue() != null ? e.getValue() : "", 64);
                }
            }
        }

        // Health comes last on the wire, after the team list; each entry is a UUID followed by a
        // float.
        buf.m_130130_(pkt.healthMap.size());
        for (Map.Entry<UUID, Float> e : pkt.healthMap.entrySet()) {
            buf.m_130077_(e.getKey());
            buf.writeFloat(e.getValue());
        }
        buf.m_130130_(pkt.maxHealthMap.size());
        for (Map.Entry<UUID, Float> e : pkt.maxHealthMap.entrySet()) {
            buf.m_130077_(e.getKey());
            buf.writeFloat(e.getValue());
        }
    }

    /**
     * Reads fields in exactly encode's order; any difference in order, flag use or string limit
     * would misalign every later read.
     */
    public static S2CTeamStatePacket decode(FriendlyByteBuf buf) {
        String name = buf.m_130136_(32);
        UUID cap = buf.readBoolean() ? buf.m_130259_() : null;
        int n = buf.m_130242_();
        // Absent UUIDs come back as null entries, so list length and positions match what encode
        // was given.
        List<UUID> slots = new ArrayList<>(n);
        for (int i = 0; i < n; ++i)
            slots.add(buf.readBoolean() ? buf.m_130259_() : null);
        int m = buf.m_130242_();
        List<UUID> invited = new ArrayList<>(m);
        for (int i = 0; i < m; ++i)
            invited.add(buf.readBoolean() ? buf.m_130259_() : null);

        // Top-level lastKnownNames
        int lknCount = buf.m_130242_();
        Map<UUID, String> lastKnownNames = new HashMap<>();
        for (int i = 0; i < lknCount; ++i) {
            UUID k = buf.m_130259_();
            String v = buf.m_130136_(64);
            lastKnownNames.put(k, v);
        }

        // allTeams
        int teamsCount = buf.m_130242_();
        List<TeamData> allTeams = new ArrayList<>();
        for (int t = 0; t < teamsCount; ++t) {
            String tName = buf.m_130136_(32);
            UUID tCaptain = buf.readBoolean() ? buf.m_130259_() : null;
            int tSlotsCount = buf.m_130242_();
            List<UUID> tSlots = new ArrayList<>(tSlotsCount);
            for (int i = 0; i < tSlotsCount; ++i)
                tSlots.add(buf.readBoolean() ? buf.m_130259_() : null);
            int tInvitedCount = buf.m_130242_();
            List<UUID> tInvited = new ArrayList<>(tInvitedCount);
            for (int i = 0; i < tInvitedCount; ++i)
                tInvited.add(buf.readBoolean() ? buf.m_130259_() : null);

            // Per-team lastKnownNames
            int tLknCount = buf.m_130242_();
            Map<UUID, String> tLastKnownNames = new HashMap<>();
            for (int i = 0; i < tLknCount; ++i) {
                UUID k = buf.m_130259_();
                String v = buf.m_130136_(64);
                tLastKnownNames.put(k, v);
            }

            // Decoded teams always carry a non-null name map, possibly empty.
            allTeams.add(new TeamData(tName, tCaptain, tSlots, tInvited, tLastKnownNames));
        }

        // Health data
        int healthCount = buf.m_130242_();
        Map<UUID, Float> healthMap = new HashMap<>();
        for (int i = 0; i < healthCount; ++i) {
            UUID uuid = buf.m_130259_();
            float h = buf.readFloat();
            healthMap.put(uuid, h);
        }
        int maxHealthCount = buf.m_130242_();
        Map<UUID, Float> maxHealthMap = new HashMap<>();
        for (int i = 0; i < maxHealthCount; ++i) {
            UUID uuid = buf.m_130259_();
            float h = buf.readFloat();
            maxHealthMap.put(uuid, h);
        }

        // Goes through the full constructor, whose null fallbacks never apply here because every
        // collection was just created.
        return new S2CTeamStatePacket(name, cap, slots, invited, allTeams, lastKnownNames, healthMap, maxHealthMap);
    }

    /**
     * The state changes run inside the queued task, while the packet is marked handled as soon as
     * the task is queued.
     */
    public static void handle(S2CTeamStatePacket pkt, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            // Defensive: reject malformed packets
            if (pkt.slots == null || pkt.invited == null || pkt.slots.size() != pkt.invited.size()) {
                logger.info("[S2CTeamStatePacket] Invalid packet: slotsSize={} invitedSize={}",
                    (pkt.slots != null ? pkt.slots.size() : -1),
                    (pkt.invited != null ? pkt.invited.size() : -1)
                );
                // On a length mismatch, for example 4 slots against 3 invites, the own team is
                // cleared and applied at once; names, health and the team list stay unchanged for
                // this packet.
                TeamsMenuScreen.syncedState.team = null;
                TeamsMenuScreen.syncedState.inTeam = false;
                TeamsMenuScreen.setSyncedTeamState(TeamsMenuScreen.syncedState);
                return;
            }

            // Merge top-level lastKnownNames into central synced state (defensive)
            if (pkt.lastKnownNames != null && !pkt.lastKnownNames.isEmpty()) {
                // The central map is created on first need; the following putAll replaces any
                // existing name for a UUID with the received one.
                if (TeamsMenuScreen.syncedState.uuidToLastKnownName == null) {
                    TeamsMenuScreen.syncedState.uuidToLastKnownName = new HashMap<>();
                }
                // Overwrite/augment with received entries
                TeamsMenuScreen.syncedState.uuidToLastKnownName.putAll(pkt.lastKnownNames);
            }

            // Update health data
            if (pkt.healthMap != null) {
                // Reached for every packet that passed the length check, since the constructor
                // never leaves healthMap null.
                TeamSidebarOverlay.updateHealthMap(pkt.healthMap, pkt.maxHealthMap);
            }

            // Build main team
            if (pkt.teamName != null && !pkt.teamName.isEmpty() && pkt.captain != null && !pkt.slots.isEmpty()) {
                // Only reached with a non-empty name, a captain and at least one slot; the team
                // gets one array position per received slot.
                int size = pkt.slots.size();
                TeamModel.Team syncedTeam = new TeamModel.Team(size);
                syncedTeam.name = pkt.teamName;
                syncedTeam.captain = pkt.captain;

                for (int i = 0; i < size; i++) {
                    UUID member = pkt.slots.get(i);
                    UUID inv = pkt.invited.get(i);

                    // A joined member takes precedence over an invite at the same index; slots [C,
                    // null, null] with invited [null, X, null] give C joined at 0, X invited at 1
                    // and an empty slot 2.
                    if (member != null) {
                        String nm = resolveName(member, pkt.lastKnownNames);
                        // The captain flag is set only at index 0, so a captain UUID found in
                        // another slot is shown as an ordinary member.
                        boolean isCaptain = i == 0 && member.equals(pkt.captain);
                        TeamModel.TeamMember tm = new TeamModel.TeamMember();
                        tm.uuid = member;
                        // resolveName can return null from its last fallback, so the name defaults
                        // to empty.
                        tm.name = nm != null ? nm : "";
                        tm.isCaptain = isCaptain;
                        tm.invited = false;
                        tm.joined = true;
                        tm.slot = i;
                        syncedTeam.slots[i] = tm;
                    } else if (inv != null) {
                        String nm = resolveName(inv, pkt.lastKnownNames);
                        TeamModel.TeamMember tm = new TeamModel.TeamMember();
                        tm.uuid = inv;
                        tm.name = nm != null ? nm : "";
                        tm.isCaptain = false;
                        tm.invited = true;
                        tm.joined = false;
                        tm.slot = i;
                        syncedTeam.slots[i] = tm;
                    } else {
                        syncedTeam.slots[i] = null;
                    }
                }
                TeamsMenuScreen.syncedState.team = syncedTeam;
                TeamsMenuScreen.syncedState.inTeam = true;
            } else {
                // Without a name, captain or slots the client is treated as teamless.
                TeamsMenuScreen.syncedState.team = null;
                TeamsMenuScreen.syncedState.inTeam = false;
            }

            // Build all teams - use per-team lastKnownNames if present
            TeamsMenuScreen.syncedState.allTeams.clear();
            // The list was cleared just before, so a packet with no teams leaves the client with
            // none rather than the previous ones.
            if (pkt.allTeams != null) {
                for (TeamData td : pkt.allTeams) {
                    // Malformed entries are logged and skipped one by one; the remaining teams are
                    // still built.
                    if (td == null || td.slots == null || td.invited == null || td.slots.size() != td.invited.size()) {
                        logger.info("[S2CTeamStatePacket] Invalid TeamData in allTeams: captain={} slotsSize={} invitedSize={}",
                            (td != null ? td.captain : null),
                            (td != null && td.slots != null ? td.slots.size() : -1),
                            (td != null && td.invited != null ? td.invited.size() : -1)
                        );
                        continue;
                    }

                    // Merge per-team last known names into central map
                    if (td.lastKnownNames != null && !td.lastKnownNames.isEmpty()) {
                        // Per-team names go into the same central map, so a name from a later team
                        // overwrites one given earlier or at top level for the same UUID.
                        if (TeamsMenuScreen.syncedState.uuidToLastKnownName == null) {
                            TeamsMenuScreen.syncedState.uuidToLastKnownName = new HashMap<>();
                        }
                        TeamsMenuScreen.syncedState.uuidToLastKnownName.putAll(td.lastKnownNames);
                    }

                    int size = td.slots.size();
                    TeamModel.Team t = new TeamModel.Team(size);
                    t.name = td.name;
                    t.captain = td.captain;
                    for (int i = 0; i < size; i++) {
                        UUID member = td.slots.get(i);
                        UUID inv = td.invited.get(i);

                        if (member != null) {
                            String nm = resolveName(member, td.lastKnownNames);
                            // Unlike the own team, the captain here may be null, hence the extra
                            // null check before comparing.
                            boolean isCaptain = i == 0 && td.captain != null && member.equals(td.captain);
                            TeamModel.TeamMember tm = new TeamModel.TeamMember();
                            tm.uuid = member;
                            tm.name = nm != null ? nm : "";
                            tm.isCaptain = isCaptain;
                            tm.invited = false;
                            tm.joined = true;
                            tm.slot = i;
                            t.slots[i] = tm;
                        } else if (inv != null) {
                            String nm = resolveName(inv, td.lastKnownNames);
                            TeamModel.TeamMember tm = new TeamModel.TeamMember();
                            tm.uuid = inv;
                            tm.name = nm != null ? nm : "";
                            tm.isCaptain = false;
                            tm.invited = true;
                            tm.joined = false;
                            tm.slot = i;
                            t.slots[i] = tm;
                        } else {
                            t.slots[i] = null;
                        }
                    }
                    TeamsMenuScreen.syncedState.allTeams.add(t);
                }
            }

            // Apply the central synced state
            TeamsMenuScreen.setSyncedTeamState(TeamsMenuScreen.syncedState);
        });
        // Marked handled right away, before the queued work has necessarily run.
        context.setPacketHandled(true);
    }

    /**
     * Resolve a UUID into a name using, in order:
     * - central synced nameToUUID mapping
     * - provided lastKnownNames map
     * - TeamsMenuScreen.getPlayerNameByUUID fallback
     */
    private static String resolveName(UUID uuid, Map<UUID, String> lastKnownNames) {
        // The first source is a reverse scan over nameToUUID, linear in its size, taking the first
        // key whose value equals the UUID.
        String name = null;
        for (Map.Entry<String, UUID> entry : TeamsMenuScreen.syncedState.nameToUUID.entrySet()) {
            if (entry.getValue().equals(uuid)) {
                name = entry.getKey();
                break;
            }
        }
        // An empty string from any source counts as missing, which is how names sent as "" by
        // encode reach the later sources.
        if ((name == null || name.isEmpty()) && lastKnownNames != null) {
            String lkn = lastKnownNames.get(uuid);
            if (lkn != null && !lkn.isEmpty()) name = lkn;
        }
        if (name == null || name.isEmpty()) {
            // Callers turn a null result into an empty string.
            name = TeamsMenuScreen.getPlayerNameByUUID(uuid);
        }
        return name;
    }
}
