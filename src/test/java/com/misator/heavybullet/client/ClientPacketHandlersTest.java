/*
 * Sends packets between the server and the client player Alex and checks the client-side caches
 * and overlays they update. Alex and Bob are put in team Alpha in setup so that team health and
 * ally position streams include Bob. The second test sends one server-to-client packet of each
 * kind and reads the matching client cache straight after, with no tick in between.
 */
package com.misator.heavybullet.client;

import com.misator.heavybullet.TestHost;
import com.misator.heavybullet.backpack.dockyard.DockyardBlueprintClientCache;
import com.misator.heavybullet.backpack.dockyard.DockyardClientCache;
import com.misator.heavybullet.client.hooklauncher.HookLauncherClientState;
import com.misator.heavybullet.network.C2SRequestTeamHealthPacket;
import com.misator.heavybullet.network.NetworkHandler;
import com.misator.heavybullet.network.S2CSlewingDriveTorqueAnglePacket;
import com.misator.heavybullet.network.S2CSyncDockyardBlueprintSlotsPacket;
import com.misator.heavybullet.network.S2CSyncDockyardClientPacket;
import com.misator.heavybullet.network.hooklauncher.S2CHookLauncherStatePacket;
import com.misator.heavybullet.respawn.network.S2CRandomRespawnStatusPacket;
import com.misator.heavybullet.slewingdrive.client.SlewingDriveTorqueAngleClientCache;
import com.misator.heavybullet.teams.AllyPositionsClient;
import com.misator.heavybullet.teams.TeamSavedData;
import com.misator.heavybullet.teams.TeamSidebarOverlay;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.StandInHost;
import net.minecraftforge.network.PacketDistributor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ClientPacketHandlersTest {
    static StandInHost host;
    static ServerPlayer alex, bob;
    static Minecraft mc;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(Dist.CLIENT);
        alex = host.login("Alex");
        bob = host.login("Bob");
        mc = Minecraft.m_91087_();
        ServerLevel overworld = host.server.m_129880_(Level.f_46428_);
        TeamSavedData teams = TeamSavedData.get(overworld);
        teams.createTeam(alex.m_20148_(), "Alpha");
        // Alex creates the team, invites Bob and Bob joins, in that order.
        teams.invitePlayer(alex.m_20148_(), bob.m_20148_(), 1);
        teams.joinTeam(bob.m_20148_());
    }

    /**
     * Sends over the mod channel to Alex, the client player, whose handlers have already run by
     * the next line.
     */
    static void toClient(Object packet) {
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> alex), packet);
    }

    /**
     * Reads the private static lastHealthMap of TeamSidebarOverlay through reflection. The cast is
     * unchecked.
     */
    @SuppressWarnings("unchecked")
    static Map<UUID, Float> sidebarHealth() throws ReflectiveOperationException {
        Field f = TeamSidebarOverlay.class.getDeclaredField("lastHealthMap");
        f.setAccessible(true);
        return (Map<UUID, Float>) f.get(null);
    }

    @Test
    void teamStreamsFeedTheSidebarAndAllyPositions() throws Exception {
        // Worked case: 8 damage takes Bob from 20 to 12.0, and that value reaches the sidebar map
        // after the request packet.
        bob.m_6469_(bob.m_269291_().m_269264_(), 8.0F);
        bob.m_6034_(40.5, 70, -8.5);
        NetworkHandler.CHANNEL.sendToServer(new C2SRequestTeamHealthPacket());
        assertEquals(12.0F, sidebarHealth().get(bob.m_20148_()));

        // Ally positions are read only after 20 ticks, and Bob's x of 40.5 and overworld dimension
        // id must match.
        host.tick(20);
        AllyPositionsClient.PosEntry bobAt = AllyPositionsClient.get(bob.m_20148_());
        assertNotNull(bobAt);
        assertEquals(40.5, bobAt.x);
        assertEquals(Level.f_46428_.m_135782_(), bobAt.dimension);
    }

    @Test
    void driveDockyardLauncherAndRespawnPacketsUpdateTheirClientState() {
        // getOrNaN returns the stored 1.25 for id 7, but NaN for id 0 and for id 8, whose packet
        // carried NaN.
        toClient(new S2CSlewingDriveTorqueAnglePacket(7L, 1.25));
        toClient(new S2CSlewingDriveTorqueAnglePacket(0L, 2.0));
        toClient(new S2CSlewingDriveTorqueAnglePacket(8L, Double.NaN));
        assertEquals(1.25, SlewingDriveTorqueAngleClientCache.getOrNaN(7L));
        assertTrue(Double.isNaN(SlewingDriveTorqueAngleClientCache.getOrNaN(0L)));
        assertTrue(Double.isNaN(SlewingDriveTorqueAngleClientCache.getOrNaN(8L)));

        // The two stacks fill blueprint cache slots 0 and 1, and the empty second stack reads back
        // empty.
        toClient(new S2CSyncDockyardBlueprintSlotsPacket(new ItemStack(Items.CHAIN), ItemStack.f_41583_));
        assertEquals(Items.CHAIN, DockyardBlueprintClientCache.get(0).m_41720_());
        assertTrue(DockyardBlueprintClientCache.get(1).m_41619_());

        // A ship tag with vs_ship_id at slot 0 marks that slot as holding a ship, while slot 1 has
        // none. The true flag becomes the block mode.
        CompoundTag ship = new CompoundTag();
        ship.m_128356_("vs_ship_id", 42L);
        toClient(new S2CSyncDockyardClientPacket(Map.of(0, ship), Map.of(0, "Brig"), true, 99L));
        assertTrue(DockyardClientCache.hasShipInSlot(0));
        assertFalse(DockyardClientCache.hasShipInSlot(1));
        assertEquals("Brig", DockyardClientCache.getDisplayName(0));
        assertTrue(DockyardClientCache.getBlockMode());

        toClient(new S2CHookLauncherStatePacket(true, false));
        assertTrue(HookLauncherClientState.isActive());

        // The status arrives as a translatable component whose argument stays the string "128", as
        // the last shown message's toString proves.
        S2CRandomRespawnStatusPacket.send(alex, "heavybullet.rr.searching", "128");
        Component shown = mc.f_91074_.shownMessages.get(mc.f_91074_.shownMessages.size() - 1);
        assertEquals("translation{key='heavybullet.rr.searching', args=[128]}", shown.toString());
    }
}
