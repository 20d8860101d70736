/*
 * Checks that a radar ping reaches only online members of the sender's team. It also checks that a
 * marker appears only once the viewing client holds a charged radar interface and a radar mode
 * above OFF. Teams are built by sending team action packets as different players. The viewing
 * client is switched by assigning SimpleChannel.clientPlayer before each packet, and the resulting
 * markers are read back from RadarPingHandler.
 */
package com.misator.heavybullet.ping;

import com.misator.heavybullet.ModItems;
import com.misator.heavybullet.TestHost;
import com.misator.heavybullet.network.C2STeamActionPacket;
import com.misator.heavybullet.network.C2STeamActionPacket.ActionType;
import com.misator.heavybullet.network.NetworkHandler;
import com.misator.heavybullet.radar.PlatformEventListener;
import com.misator.heavybullet.radar.RadarPingHandler;
import com.misator.heavybullet.radar.RadarScanMode;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.StandInHost;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PingRelayTest {
    private static void act(ServerPlayer player, ActionType type, String data) {
        // The channel sends as whichever player this field names, so it must be set before every
        // packet.
        SimpleChannel.clientPlayer = player;
        NetworkHandler.CHANNEL.sendToServer(new C2STeamActionPacket(type, data));
    }

    /** The server's receipt of a ping from another client than the one in this process, which runs as viewer. */
    private static void pingFrom(ServerPlayer sender, ServerPlayer viewer) {
        SimpleChannel.clientPlayer = viewer;
        // Calls the handler directly with a context naming the sender, so the sender can differ
        // from the viewer held in clientPlayer.
        C2SPingPacket.handle(new C2SPingPacket(5, 64, 9, 0L), () -> new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, sender));
    }

    private static String marker(ServerPlayer owner) {
        return "radar_ping_" + owner.m_20148_();
    }

    @Test
    void aPingGoesToTheOnlineSlotsOfTheSendersTeamOnly() throws Exception {
        StandInHost host = TestHost.start(Dist.CLIENT);
        ServerPlayer alex = host.login("Alex"), bob = host.login("Bob"), carol = host.login("Carol"), dave = host.login("Dave");
        act(alex, ActionType.CREATE, "Pair");
        // The invite data joins the invitee's UUID and 1 with a colon.
        act(alex, ActionType.INVITE, bob.m_20148_() + ":1");
        act(bob, ActionType.JOIN, alex.m_20148_().toString());
        // Dave forms a separate team so his receipt covers the other-team case.
        act(dave, ActionType.CREATE, "Solo");

        pingFrom(bob, alex);
        // Alex is Bob's teammate yet gets no marker, because the client has no charged interface
        // and no radar mode yet.
        assertEquals(Set.of(), RadarPingHandler.getActivePingMarkerIds());

        ItemStack radarInterface = new ItemStack(ModItems.RADAR_INTERFACE.get());
        radarInterface.m_41784_().m_128405_("Energy", 1000);
        // The interface with 1000 Energy is handed to the client player through m_150109_ and
        // m_6836_ at index 0.
        Minecraft.m_91087_().f_91074_.m_150109_().m_6836_(0, radarInterface);
        SimpleChannel.clientPlayer = alex;
        PlatformEventListener.setGlobalRadarMode(RadarScanMode.PASSIVE);

        pingFrom(bob, carol);
        pingFrom(bob, dave);
        // Carol is in no team and Dave is in another, so neither viewer gets a marker.
        assertEquals(Set.of(), RadarPingHandler.getActivePingMarkerIds());

        pingFrom(bob, alex);
        // Markers are keyed by the sender's UUID, as built in marker.
        assertEquals(Set.of(marker(bob)), RadarPingHandler.getActivePingMarkerIds());
        SimpleChannel.clientPlayer = alex;
        NetworkHandler.CHANNEL.sendToServer(new C2SPingPacket(2, 64, 2, 0L));
        // Alex's own ping goes through the normal channel and adds his marker beside Bob's, since
        // the sender is on his own team.
        assertEquals(Set.of(marker(bob), marker(alex)), RadarPingHandler.getActivePingMarkerIds());
    }
}
