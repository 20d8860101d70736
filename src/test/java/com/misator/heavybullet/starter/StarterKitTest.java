/*
 * Tests the starter kit handed out at login on a dedicated-server host. The default kit gives one
 * player binding upgrade in slot 2, on the first login only. Configured lines of the form
 * slot;item id;count fill the slots they name. filled turns each non-empty main stack into an item
 * x count string, which serves both for size checks and failure messages. The config test restores
 * the kit list and the enabled flag in a finally block because the config is shared by the whole
 * run.
 */
package com.misator.heavybullet.starter;

import com.misator.heavybullet.ModItems;
import com.misator.heavybullet.TestHost;
import com.misator.heavybullet.config.ModConfigHandler;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.StandInHost;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StarterKitTest {
    static StandInHost host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(Dist.DEDICATED_SERVER);
    }

    private static List<String> filled(Inventory inv) {
        return inv.f_35974_.stream().filter(s -> !s.m_41619_()).map(s -> s.m_41720_() + "x" + s.m_41613_()).toList();
    }

    @Test
    void theKitIsGivenOnTheFirstLoginOnly() {
        ServerPlayer alex = host.login("Alex");
        assertEquals(ModItems.PLAYER_BINDING_UPGRADE.get(), alex.m_150109_().m_8020_(2).m_41720_());
        assertEquals(1, alex.m_150109_().m_8020_(2).m_41613_());
        host.logout(alex);
        // Alex logs in a second time and gets nothing, so the record that the kit was given
        // survives logout.
        assertTrue(filled(host.login("Alex").m_150109_()).isEmpty());
    }

    @Test
    void configuredLinesFillTheirSlotsAndADisabledKitStillCountsAsGiven() {
        List<? extends String> defaults = ModConfigHandler.COMMON.starterKit.get();
        try {
            configuredLines();
        } finally {
            ModConfigHandler.COMMON.starterKit.set(defaults);
            ModConfigHandler.COMMON.starterKitEnabled.set(true);
        }
    }

    private static void configuredLines() {
        // Includes a comment line, a malformed line, a zero count and slot 40. The asserted
        // outcome is four filled slots: radar interfaces of one each in 5, 0 and 1, and two
        // dockyard upgrades in 7.
        ModConfigHandler.COMMON.starterKit.set(List.of("# comment", "bad line", "4;heavybullet:radar_interface;0",
                "40;heavybullet:radar_interface;1", "7;heavybullet:dockyard_upgrade;2", "5;heavybullet:radar_interface;3"));
        Inventory inv = host.login("Bob").m_150109_();
        assertEquals(4, filled(inv).size(), filled(inv).toString());
        for (int slot : new int[] {5, 0, 1}) {
            assertEquals(ModItems.RADAR_INTERFACE.get(), inv.m_8020_(slot).m_41720_(), "slot " + slot);
            assertEquals(1, inv.m_8020_(slot).m_41613_());
        }
        assertEquals(ModItems.DOCKYARD_UPGRADE.get(), inv.m_8020_(7).m_41720_());
        assertEquals(2, inv.m_8020_(7).m_41613_());

        // Carol's first login happens with the kit disabled and gets nothing. After re-enabling,
        // her next login still gets nothing, so the disabled login counted as given.
        ModConfigHandler.COMMON.starterKitEnabled.set(false);
        ServerPlayer carol = host.login("Carol");
        assertTrue(filled(carol.m_150109_()).isEmpty());
        ModConfigHandler.COMMON.starterKitEnabled.set(true);
        host.logout(carol);
        assertTrue(filled(host.login("Carol").m_150109_()).isEmpty());

        // An overflow stack keeps out of a slot that a later line fills.
        ModConfigHandler.COMMON.starterKit.set(List.of("0;heavybullet:radar_interface;2", "1;heavybullet:dockyard_upgrade;1"));
        // Dave has the dockyard upgrade in slot 1 and three filled slots in all, so the two radar
        // interfaces from slot 0's line take two slots, neither of them slot 1.
        Inventory dave = host.login("Dave").m_150109_();
        assertEquals(ModItems.DOCKYARD_UPGRADE.get(), dave.m_8020_(1).m_41720_());
        assertEquals(3, filled(dave).size(), filled(dave).toString());
    }
}
