/*
 * Plain mutable data holders for teams and their slots, plus the state describing the player's own
 * team, every team, and name lookups. A Team keeps members in a fixed-length slot array, where
 * null marks an empty place. The list helpers filter those slots by flag. TeamSyncedState combines
 * this data to list the captains who invited a given player.
 */
package com.misator.heavybullet.teams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Team models & synchronized state.
 */
public class TeamModel {
    public static class Team {
        public String name;
        public UUID captain;
        /**
         * Fixed-length slots array. Length equals team size at creation time.
         * Each element may be null (empty) or a TeamMember.
         */
        public TeamMember[] slots;

        /**
         * A team created without a size has four slots.
         */
        public Team() {
            this(4);
        }

        public Team(int size) {
            // A negative size gives a team with no slots rather than an exception.
            int s = Math.max(0, size);
            this.slots = new TeamMember[s];
            for (int i = 0; i < s; i++) this.slots[i] = null;
        }

        public int size() {
            // slots is public and may be replaced or set to null; every accessor here treats null
            // as a team with no members.
            return slots != null ? slots.length : 0;
        }

        public List<UUID> memberUUIDs() {
            List<UUID> list = new ArrayList<>();
            if (slots == null) return list;
            // Only joined members with a UUID are listed; a member flagged both joined and invited
            // appears in both this list and invitedUUIDs.
            for (TeamMember m : slots) if (m != null && m.joined && m.uuid != null) list.add(m.uuid);
            return list;
        }

        public List<UUID> invitedUUIDs() {
            List<UUID> list = new ArrayList<>();
            if (slots == null) return list;
            for (TeamMember m : slots) if (m != null && m.invited && m.uuid != null) list.add(m.uuid);
            return list;
        }

        public List<TeamMember> allMembers() {
            List<TeamMember> list = new ArrayList<>();
            if (slots == null) return list;
            for (TeamMember m : slots) if (m != null) list.add(m);
            return list;
        }
    }

    public static class TeamMember {
        public UUID uuid;
        public String name;
        public boolean isCaptain;
        public boolean invited;
        public boolean joined;
        public int slot;
        public String lastKnownName = "";
        public boolean offline = false;
    }

    public static class TeamSyncedState {
        public boolean inTeam = false;
        public Team team = null;
        public List<Team> allTeams = new ArrayList<>();
        public Map<String, UUID> nameToUUID = new HashMap<>();
        public Map<UUID, String> uuidToLastKnownName = new HashMap<>();

        public UUID getUUIDForName(String name) {
            // Returns null when the name is unknown.
            return nameToUUID.getOrDefault(name, null);
        }

        /**
         * For each team whose invited list contains the player, the captain's name is chosen in
         * this order: a linear reverse scan of nameToUUID, then uuidToLastKnownName, then
         * TeamsMenuScreen.getPlayerNameByUUID, and finally the captain UUID as text. Teams without
         * a captain are skipped. One name is added per matching team, in allTeams order.
         */
        public List<String> getInvitedCaptainsForPlayer(UUID playerUUID) {
            List<String> invitedCaptains = new ArrayList<>();
            for (Team team : allTeams) {
                if (team == null || team.captain == null) continue;
                List<UUID> invited = team.invitedUUIDs();
                if (invited.contains(playerUUID)) {
                    String captainName = null;
                    for (Map.Entry<String, UUID> entry : nameToUUID.entrySet()) {
                        if (entry.getValue().equals(team.captain)) {
                            captainName = entry.getKey();
                            break;
                        }
                    }
                    if (captainName == null && uuidToLastKnownName.containsKey(team.captain)) {
                        captainName = uuidToLastKnownName.get(team.captain);
                    }
                    if (captainName == null) {
                        captainName = TeamsMenuScreen.getPlayerNameByUUID(team.captain);
                    }
                    invitedCaptains.add(captainName != null ? captainName : team.captain.toString());
                }
            }
            return invitedCaptains;
        }
    }
}
