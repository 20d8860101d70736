/*
 * Drives the team system end to end through C2STeamActionPacket and the request packets on one
 * client-side test host. Each action is sent as if from a chosen player's client, the server
 * updates TeamSavedData, and its replies land in the TeamsMenuScreen and TeamSidebarOverlay state
 * in this process. The tests read both sides, the client's synced team and the server's stored
 * team, to show which actions take effect and which are refused. All tests share one host, and
 * each logs in its own players.
 */
package com.misator.heavybullet.network;

import com.misator.heavybullet.TestHost;
import com.misator.heavybullet.config.ModConfigHandler;
import com.misator.heavybullet.network.C2STeamActionPacket.ActionType;
import com.misator.heavybullet.teams.TeamModel;
import com.misator.heavybullet.teams.TeamSavedData;
import com.misator.heavybullet.teams.TeamSidebarOverlay;
import com.misator.heavybullet.teams.TeamsMenuScreen;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.StandInHost;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.valkyrienskies.mod.mixin.server.world.MixinServerLevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TeamActionPacketTest {
    /**
     * Shared by every test and created once in start(), so teams and logins from one test stay on
     * the server for the next.
     */
    static StandInHost host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(Dist.CLIENT);
    }

    /** Sends the action from that player's client; the server's replies to that player reach the client in this process. */
    private static void act(ServerPlayer player, ActionType type, String data) {
        // Must be set before every send, since it decides which player the packet comes from.
        SimpleChannel.clientPlayer = player;
        NetworkHandler.CHANNEL.sendToServer(new C2STeamActionPacket(type, data));
    }

    /**
     * The client's view; it holds only what the last sync reply sent.
     */
    private static TeamModel.Team seen() {
        return TeamsMenuScreen.syncedState.team;
    }

    private static TeamSavedData.Team stored(ServerPlayer player) {
        // The team data is always read from the Level.f_46428_ level, including for a captain who
        // was moved elsewhere.
        return TeamSavedData.get(host.server.m_129880_(Level.f_46428_)).getTeamByPlayer(player.m_20148_());
    }

    private static String id(ServerPlayer player) {
        return player.m_20148_().toString();
    }

    @Test
    void aCaptainInTheNetherRunsATeamThroughTheActionPackets() {
        ServerPlayer alex = host.login("Alex"), bob = host.login("Bob"), carol = host.login("Carol");
        // The captain is moved to another level before any action, and team actions and stored()
        // must still work.
        alex.m_8999_(new MixinServerLevel(host.server, Level.f_46429_), 0, 64, 0, 0, 0);

        act(alex, ActionType.CREATE, "Red Team");
        assertEquals("Red Team", seen().name);
        assertEquals(alex.m_20148_(), seen().captain);
        act(alex, ActionType.EDIT_NAME, "Blue_Team-2");
        assertEquals("Blue_Team-2", seen().name);

        // Slot 0, slot 5 (past a team size of 5, which gives slots 0 to 4) and the captain himself
        // are all refused, so no invite remains.
        act(alex, ActionType.INVITE, id(bob) + ":0");
        act(alex, ActionType.INVITE, id(bob) + ":5");
        act(alex, ActionType.INVITE, id(alex) + ":1");
        assertTrue(seen().invitedUUIDs().isEmpty());
        // After slot 3 is cancelled, no invite from it survives: carol's join is refused, and the
        // next check sees only bob's new slot-2 invite.
        act(alex, ActionType.INVITE, id(carol) + ":3");
        act(alex, ActionType.INVITE, id(bob) + ":3");
        act(alex, ActionType.CANCEL_INVITE, "3");
        act(carol, ActionType.JOIN, id(alex));
        assertNull(stored(carol));
        act(alex, ActionType.INVITE, id(bob) + ":2");
        assertEquals(List.of(bob.m_20148_()), seen().invitedUUIDs());

        // Joining a player whose team has not invited you is refused; joining the inviting captain
        // adds bob in slot 2 and keeps the name.
        act(bob, ActionType.JOIN, id(carol));
        assertNull(stored(bob));
        act(bob, ActionType.JOIN, id(alex));
        assertEquals(List.of(alex.m_20148_(), bob.m_20148_()), seen().memberUUIDs());
        assertEquals(2, seen().slots[2].slot);
        assertEquals("Blue_Team-2", seen().name);

        // Edit, kick, create and delete from a plain member are all refused, leaving the name and
        // captain unchanged.
        act(bob, ActionType.EDIT_NAME, "Bobs");
        act(bob, ActionType.KICK, "2");
        act(bob, ActionType.CREATE, "Bobs");
        act(bob, ActionType.DELETE, null);
        assertEquals("Blue_Team-2", stored(bob).name);
        assertEquals(alex.m_20148_(), stored(bob).captain);

        act(bob, ActionType.LEAVE, null);
        assertFalse(TeamsMenuScreen.syncedState.inTeam);
        assertNull(stored(bob));

        // KICK takes a slot index; slot 0 holds the captain and is kept, while slot 1 removes bob.
        act(alex, ActionType.INVITE, id(bob) + ":1");
        act(bob, ActionType.JOIN, id(alex));
        act(alex, ActionType.KICK, "0");
        act(alex, ActionType.KICK, "1");
        assertEquals(List.of(alex.m_20148_()), seen().memberUUIDs());
        assertNull(stored(bob));

        // A member in a slot that a smaller team size cuts off is free again.
        act(alex, ActionType.INVITE, id(carol) + ":4");
        act(carol, ActionType.JOIN, id(alex));
        assertEquals(alex.m_20148_(), stored(carol).captain);
        // The team size is config shared by every test, so it is put back to 5 straight after the
        // kick.
        ModConfigHandler.COMMON.teamsTeamSize.set(3);
        act(alex, ActionType.KICK, "1");
        ModConfigHandler.COMMON.teamsTeamSize.set(5);
        assertNull(stored(carol));

        // A captain's LEAVE is refused; only DELETE ends the team and tells the client it is in
        // none.
        act(alex, ActionType.LEAVE, null);
        assertNotNull(stored(alex));
        act(alex, ActionType.DELETE, null);
        assertFalse(TeamsMenuScreen.syncedState.inTeam);
        assertNull(stored(alex));
    }

    @Test
    void teamNamesAreOneToFifteenLettersDigitsSpacesDashesOrUnderscores() {
        ServerPlayer dave = host.login("Dave");
        // Refused: null, empty, blank, that exact placeholder text, 16 characters, punctuation and
        // non-Latin letters.
        List<String> refused = Arrays.asList(null, "", "   ", "SET TEAM NAME", "ABCDEFGHIJKLMNOP", "Team!", "Команда");
        for (String name : refused) {
            act(dave, ActionType.CREATE, name);
            assertNull(stored(dave), String.valueOf(name));
        }
        // Outer spaces are trimmed before the check and inner ones kept, giving a 15-character
        // name, the most allowed.
        act(dave, ActionType.CREATE, "  Abc_def-123 456 ");
        assertEquals("Abc_def-123 456", stored(dave).name);
        for (String name : refused) {
            act(dave, ActionType.EDIT_NAME, name);
            assertEquals("Abc_def-123 456", stored(dave).name, String.valueOf(name));
        }
        // A single letter after trimming is accepted.
        act(dave, ActionType.EDIT_NAME, " Z ");
        assertEquals("Z", stored(dave).name);
    }

    @Test
    void aMemberReceivesTheTeamStateTheHealthOfEachMemberAndTheOnlinePlayers() throws Exception {
        ServerPlayer fay = host.login("Fay"), gus = host.login("Gus");
        act(fay, ActionType.CREATE, "Scouts");
        act(fay, ActionType.INVITE, id(gus) + ":1");
        act(gus, ActionType.JOIN, id(fay));
        // This hit leaves gus at 12.0 of 20.0, as the health reply below shows.
        gus.m_6469_(gus.m_269291_().m_269264_(), 8.0F);

        // A member's sync lists members in slot order, marks only slot 0 as captain and includes
        // every team.
        act(gus, ActionType.REQUEST_SYNC, null);
        assertEquals("Scouts", seen().name);
        assertEquals(List.of("Fay", "Gus"), seen().allMembers().stream().map(m -> m.name).toList());
        assertTrue(seen().slots[0].isCaptain);
        assertFalse(seen().slots[1].isCaptain);
        assertTrue(TeamsMenuScreen.syncedState.allTeams.stream().anyMatch(t -> "Scouts".equals(t.name)));

        // Empties the sidebar map first, so the next reply alone fills it.
        TeamSidebarOverlay.updateHealthMap(Map.of(), Map.of());
        SimpleChannel.clientPlayer = fay;
        NetworkHandler.CHANNEL.sendToServer(new C2SRequestTeamHealthPacket());
        assertEquals(Map.of(fay.m_20148_(), 20.0F, gus.m_20148_(), 12.0F), sidebarHealth());

        // A logged-out member stays in the map at 0.0 and leaves the online list.
        host.logout(gus);
        NetworkHandler.CHANNEL.sendToServer(new C2SRequestTeamHealthPacket());
        assertEquals(0.0F, sidebarHealth().get(gus.m_20148_()));
        NetworkHandler.CHANNEL.sendToServer(new C2SRequestAllPlayersPacket());
        assertTrue(TeamsMenuScreen.allOnlinePlayers.contains("Fay"));
        assertFalse(TeamsMenuScreen.allOnlinePlayers.contains("Gus"));

        // A player in no team gets an empty map.
        ServerPlayer hal = host.login("Hal");
        TeamSidebarOverlay.updateHealthMap(Map.of(), Map.of());
        SimpleChannel.clientPlayer = hal;
        NetworkHandler.CHANNEL.sendToServer(new C2SRequestTeamHealthPacket());
        assertTrue(sidebarHealth().isEmpty());
    }

    @SuppressWarnings("unchecked")
    private static Map<UUID, Float> sidebarHealth() throws ReflectiveOperationException {
        // Passing null to get works only because the field is static.
        Field f = TeamSidebarOverlay.class.getDeclaredField("lastHealthMap");
        f.setAccessible(true);
        return (Map<UUID, Float>) f.get(null);
    }
}
