/*
 * Checks that ally positions streamed every 20 server ticks reach only online teammates. act and
 * streamTo both set SimpleChannel.clientPlayer first, so a send counts as coming from that player,
 * and a received stream lands in that player's client. streamTo also clears AllyPositionsClient
 * before ticking, so the cache then holds only what this viewer was sent. Alex creates a team and
 * invites Bob, who joins it, while Carol stays outside any team.
 */
package com.misator.heavybullet.teams;

import com.misator.heavybullet.TestHost;
import com.misator.heavybullet.network.C2STeamActionPacket;
import com.misator.heavybullet.network.C2STeamActionPacket.ActionType;
import com.misator.heavybullet.network.NetworkHandler;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.StandInHost;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;
import org.valkyrienskies.mod.mixin.server.world.MixinServerLevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

class TeamAllyPositionsTest {
    private static void act(ServerPlayer player, ActionType type, String data) {
        // The shared static must be set before every send. Otherwise the packet is attributed to
        // whichever player was set last.
        SimpleChannel.clientPlayer = player;
        NetworkHandler.CHANNEL.sendToServer(new C2STeamActionPacket(type, data));
    }

    /** Runs one ally stream period (20 server ticks) with that player's client in this process. */
    private static void streamTo(StandInHost host, ServerPlayer viewer) {
        SimpleChannel.clientPlayer = viewer;
        AllyPositionsClient.clear();
        host.tick(20);
    }

    @Test
    void eachPlayerReceivesThePositionsOfTheirOnlineTeammatesOnly() throws Exception {
        StandInHost host = TestHost.start(Dist.CLIENT);
        ServerPlayer alex = host.login("Alex"), bob = host.login("Bob"), carol = host.login("Carol");
        act(alex, ActionType.CREATE, "Pair");
        // The invite data is Bob's UUID followed by ":1". The join data is Alex's UUID.
        act(alex, ActionType.INVITE, bob.m_20148_() + ":1");
        act(bob, ActionType.JOIN, alex.m_20148_().toString());
        alex.m_6034_(1.5, 70, 2.5);
        bob.m_6034_(10.5, 65, -5.5);
        carol.m_6034_(3, 64, 3);

        // Alex must see Bob's exact coordinates and the overworld, and no entry for himself or for
        // Carol.
        streamTo(host, alex);
        AllyPositionsClient.PosEntry mate = AllyPositionsClient.get(bob.m_20148_());
        assertNotNull(mate);
        assertEquals("minecraft:overworld", mate.dimension.toString());
        assertEquals(10.5, mate.x);
        assertEquals(65, mate.y);
        assertEquals(-5.5, mate.z);
        assertNull(AllyPositionsClient.get(alex.m_20148_()));
        assertNull(AllyPositionsClient.get(carol.m_20148_()));

        // Alex is moved into a level built on Level.f_46429_. Bob's next stream must then report
        // the_nether and x 7 for him.
        alex.m_8999_(new MixinServerLevel(host.server, Level.f_46429_), 7, 40, 8, 0, 0);
        streamTo(host, bob);
        assertEquals("minecraft:the_nether", AllyPositionsClient.get(alex.m_20148_()).dimension.toString());
        assertEquals(7, AllyPositionsClient.get(alex.m_20148_()).x);

        // Carol has no team, so her stream must contain neither Alex nor Bob.
        streamTo(host, carol);
        assertNull(AllyPositionsClient.get(alex.m_20148_()));
        assertNull(AllyPositionsClient.get(bob.m_20148_()));

        // Once Bob has logged out, Alex's stream must no longer include him.
        host.logout(bob);
        streamTo(host, alex);
        assertNull(AllyPositionsClient.get(bob.m_20148_()));
    }
}
