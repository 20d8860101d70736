package com.misator.heavybullet;

import com.misator.heavybullet.network.C2SRequestAllPlayersPacket;
import com.misator.heavybullet.network.NetworkHandler;
import com.misator.heavybullet.teams.TeamsMenuScreen;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.StandInHost;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StartClientTest {
    static StandInHost host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(Dist.CLIENT);
    }

    @Test
    void theClientSetUpRegistersKeysAndModelLayers() {
        // Every key mapping in the client options is reduced to its name string, and the mod's
        // ping key must be among them.
        List<String> keys = Arrays.stream(Minecraft.m_91087_().f_91066_.f_92059_).map(KeyMapping::m_90860_).toList();
        assertTrue(keys.contains("key.heavybullet.ping"), keys.toString());
        // Exactly three model layers in our namespace are expected.
        assertEquals(3, host.layerDefinitions.keySet().stream()
                .filter(l -> l.toString().startsWith("heavybullet:")).count());
    }

    @Test
    void aPacketReachesTheServerAndItsAnswerTheClient() {
        host.login("Alex");
        host.login("Steve");
        // No tick follows, so the test expects the request and the server's answer naming both
        // logged-in players to complete before sendToServer returns.
        NetworkHandler.CHANNEL.sendToServer(new C2SRequestAllPlayersPacket());
        assertEquals(List.of("Alex", "Steve"), TeamsMenuScreen.allOnlinePlayers);
    }
}
