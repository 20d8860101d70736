/*
 * Adds a server command at heavybullet, teams, all that sends one chat line per saved team, giving
 * its name, its captain and its members. register builds the command tree and hands execution to
 * listAllTeams, which reads the team map from TeamSavedData for the source's level and turns each
 * UUID into a display string through getPlayerName. The command's result is the number of teams
 * reported, or 0 when the map is empty.
 */
package com.misator.heavybullet.command;

import com.misator.heavybullet.teams.TeamSavedData;

import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;

public class TeamInfoCommand {
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("heavybullet")
                .then(Commands.m_82127_("teams")
                        .then(Commands.m_82127_("all")
                                .executes(ctx -> listAllTeams(ctx.getSource()))
                        )
                )
        );
    }

    private static int listAllTeams(CommandSourceStack source) {
        ServerLevel level = source.m_81372_();
        TeamSavedData teamData = TeamSavedData.get(level);
        Map<UUID, TeamSavedData.Team> teams = teamData.getTeamMap();
        if (teams.isEmpty()) {
            source.m_288197_(() -> Component.m_237113_("No teams found."), false);
            // With no teams the command reports 0 and sends only the single notice line.
            return 0;
        }
        int count = 0;
        for (Map.Entry<UUID, TeamSavedData.Team> entry : teams.entrySet()) {
            TeamSavedData.Team team = entry.getValue();
            // A null or empty team name is shown as "<no name>" so the line is never blank.
            String name = (team.name != null && !team.name.isEmpty()) ? team.name : "<no name>";
            String captainName = getPlayerName(level, team.captain);
            // Members: все слоты кроме 0
            StringBuilder members = new StringBuilder();
            for (int i = 1; i < team.slots.size(); i++) {
                Object raw = team.slots.get(i);
                // Slot entries that are not UUIDs, null included, are skipped rather than printed.
                UUID member = raw instanceof UUID ? (UUID) raw : null;
                if (member != null) {
                    String memberName = getPlayerName(level, member);
                    if (members.length() > 0) members.append(", ");
                    members.append(memberName);
                }
            }
            // The members part is left out when nothing was appended; for example, a team "Red"
            // whose captain resolves to Alex and has no members gives "Team: Red | Captain: Alex".
            String teamInfo = String.format("Team: %s | Captain: %s%s", name, captainName, (members.length() > 0 ? " | Members: " + members : ""));
            source.m_288197_(() -> Component.m_237113_(teamInfo), false);
            count++;
        }
        // count rises once per map entry, so it equals the number of teams listed.
        return count;
    }

    private static String getPlayerName(ServerLevel level, UUID uuid) {
        if (uuid == null) return "<none>";
        ServerPlayer player = level.m_7654_().m_6846_().m_11259_(uuid);
        if (player != null) return player.m_7755_().getString();
        return uuid.toString();
    }
}
