/*
 * Tests random respawn on a checkerboard floor built around (1000, 1000), with the search ring set
 * to 16 to 24 blocks and a tries radius of 4. The first test starts the search UI by packet, kills
 * Alex, waits for a found spot and checks that the respawn lands in the ring on the right kind of
 * floor square. The second test respawns Bea at once and expects a reserve spot inside the ring.
 * Both tests share the host, the level and Alex, all created once in start.
 */
package com.misator.heavybullet.respawn;

import com.misator.heavybullet.TestHost;
import com.misator.heavybullet.config.ModConfigHandler;
import com.misator.heavybullet.network.NetworkHandler;
import com.misator.heavybullet.respawn.network.C2SRandomRespawnUiStartPacket;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.StandInHost;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RandomRespawnTest {
    private static final int CX = 1000, CZ = 1000;

    /**
     * Returns the texts the client has recorded, as strings in arrival order; the asserts compare
     * them with message keys.
     */
    private static List<String> shown() {
        return Minecraft.m_91087_().f_91074_.shownMessages.stream().map(Component::getString).toList();
    }

    private static String lastShown() {
        List<String> all = shown();
        return all.get(all.size() - 1);
    }

    static StandInHost host;
    static ServerLevel level;
    static ServerPlayer alex;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(Dist.CLIENT);
        ModConfigHandler.COMMON.randomRespawnMinDistance.set(16);
        ModConfigHandler.COMMON.randomRespawnMaxDistance.set(24);
        ModConfigHandler.COMMON.randomRespawnTriesRadius.set(4);
        level = host.server.m_129880_(Level.f_46428_);
        // Lays an 81 by 81 layer at y 63 that reaches 40 blocks from the centre in each direction.
        // The block alternates by the parity of x + z: an even sum such as (1000, 1000) gets
        // f_49991_, and an odd sum gets f_50375_, which the tests expect under a respawned
        // player's feet.
        for (int x = CX - 40; x <= CX + 40; x++) {
            for (int z = CZ - 40; z <= CZ + 40; z++) {
                level.m_7731_(new BlockPos(x, 63, z), (((x + z) & 1) == 0 ? Blocks.f_49991_ : Blocks.f_50375_).m_49966_(), 3);
            }
        }
        alex = host.login("Alex");
    }

    @Test
    void aDeadPlayerRespawnsOnASafeSpotInTheSearchedRing() {
        alex.m_6034_(CX + 0.5, 64, CZ + 0.5);

        // Starting the UI while Alex is still alive shows no message.
        NetworkHandler.CHANNEL.sendToServer(new C2SRandomRespawnUiStartPacket());
        assertTrue(shown().isEmpty());

        // The 100-point hit kills Alex and starts the search, which shows the started message
        // once; opening the death screen shows it a second time.
        alex.m_6469_(alex.m_269291_().m_269264_(), 100.0F);
        assertEquals("heavybullet.rr.started", lastShown());
        Minecraft.m_91087_().m_91152_(new DeathScreen(null, false));
        assertEquals(List.of("heavybullet.rr.started", "heavybullet.rr.started"), shown());

        // Sixty ticks give the search time to report a found spot before the respawn.
        host.tick(60);
        assertTrue(shown().contains("heavybullet.rr.found"), shown().toString());
        ServerPlayer respawned = host.respawn(alex);
        assertEquals("heavybullet.rr.success", lastShown());

        BlockPos feet = respawned.m_20183_();
        double dist = Math.hypot(feet.m_123341_() - CX, feet.m_123343_() - CZ);
        // The upper bound allows the 24-block ring, plus the 4-block tries radius, plus one block
        // of slack for block coordinates, which makes 29.
        assertTrue(dist >= 16 && dist <= 24 + 4 + 1, feet.toString());
        assertEquals(64, feet.m_123342_());
        assertSame(Blocks.f_50375_, level.m_8055_(feet.m_7495_()).m_60734_(), feet.toString());

        // After the respawn, another start packet adds no message, so the search does not start
        // again for a living player.
        host.tick(1);
        int before = shown().size();
        NetworkHandler.CHANNEL.sendToServer(new C2SRandomRespawnUiStartPacket());
        assertEquals(before, shown().size());
    }

    @Test
    void aPlayerWhoRespawnsAtOnceLandsOnASafeReserveSpotInsideTheRing() {
        // Bea respawns with no search run beforehand, yet still lands at y 64 on an f_50375_
        // square, closer to the centre than the 16-block minimum.
        ServerPlayer bea = host.login("Bea");
        bea.m_6034_(CX + 0.5, 64, CZ + 0.5);
        bea.m_6469_(bea.m_269291_().m_269264_(), 100.0F);
        BlockPos feet = host.respawn(bea).m_20183_();
        assertTrue(Math.hypot(feet.m_123341_() - CX, feet.m_123343_() - CZ) < 16, feet.toString());
        assertEquals(64, feet.m_123342_());
        assertSame(Blocks.f_50375_, level.m_8055_(feet.m_7495_()).m_60734_(), feet.toString());
    }
}
