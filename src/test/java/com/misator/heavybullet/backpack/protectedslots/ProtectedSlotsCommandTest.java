/*
 * Tests the "heavybullet protectslots" command on a dedicated server host with one player. `scan`
 * lists the player's slots with their contents and needs a player. `list` shows the protected
 * selectors and works from the console. `add` and `remove` make selectors lower case before
 * checking whether they are already present or missing. Each command's output text and its numeric
 * result are checked.
 */
package com.misator.heavybullet.backpack.protectedslots;

import com.misator.heavybullet.ModItems;
import com.misator.heavybullet.TestHost;


import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.StandInHost;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProtectedSlotsCommandTest {
    static MinecraftServer server;
    /**
     * The numeric result of the last `run`, copied from the test host after each command.
     */
    static int result;

    private static String run(CommandSourceStack src, String cmd) {
        String out = TestHost.command(server, src, cmd);
        result = TestHost.result;
        return out;
    }

    @Test
    void protectslotsScansListsAddsAndRemovesSelectors() throws Exception {
        StandInHost host = TestHost.start(Dist.DEDICATED_SERVER);
        server = host.server;
        ServerPlayer keeper = host.login("Keeper");
        // Gives the player the server-side standing that the player commands below need, by
        // passing Keeper's profile to m_5749_.
        server.m_6846_().m_5749_(keeper.m_36316_());
        ItemStack radar = new ItemStack(ModItems.RADAR.get(), 3);
        keeper.m_150109_().m_6836_(5, radar);
        CommandSourceStack src = keeper.m_20203_();
        CommandSourceStack console = server.m_129893_();

        String scan = run(src, "heavybullet protectslots scan");
        // The scan lists main slot 5 with the item's name and count, and lists empty curios slots
        // as "(empty)".
        assertTrue(scan.contains("main:5 -> " + radar.m_41786_().getString() + " x3\n"), scan);
        assertTrue(scan.contains("curios:hooklauncher:0 -> (empty)\ncurios:radarinterface:0 -> (empty)\n"), scan);
        assertTrue(scan.endsWith("Use /heavybullet protectslots add <selector> to protect a slot.\n"), scan);
        // The console has no player to scan, so it gets "Player required." and result 0.
        assertTrue(run(console, "heavybullet protectslots scan").contains("Player required."));
        assertEquals(0, result);

        String list = run(console, "heavybullet protectslots list");
        // Before any change the list holds 15 default selectors, starting with
        // curios:back_weapon:0, and main:5 is not among them.
        assertTrue(list.contains("Protected slots (15):\n- curios:back_weapon:0\n"), list);
        assertFalse(list.contains("- main:5\n"), list);

        // "Main:5 " with a capital letter and a trailing space is stored as "main:5". Adding it
        // again reports it as already present with result 1, and the count grows to 16.
        assertTrue(run(src, "heavybullet protectslots add Main:5 ").contains("Added: main:5"));
        assertTrue(run(src, "heavybullet protectslots add main:5").contains("Already present: main:5"));
        assertEquals(1, result);
        list = run(console, "heavybullet protectslots list");
        assertTrue(list.contains("Protected slots (16):") && list.contains("- main:5\n"), list);

        // "tail" is not an armor slot, so the selector is refused with examples and result 0.
        String bad = run(src, "heavybullet protectslots add armor:tail");
        assertTrue(bad.contains("Invalid selector: armor:tail\nExamples: main:0, armor:head, offhand, curios:ring:0"), bad);
        assertEquals(0, result);

        // Removal is also case-insensitive. Removing a selector that is not in the list reports
        // "Not found" with result 0.
        assertTrue(run(src, "heavybullet protectslots remove MAIN:5").contains("Removed: main:5"));
        assertFalse(run(console, "heavybullet protectslots list").contains("- main:5\n"));
        assertTrue(run(src, "heavybullet protectslots remove main:0").contains("Not found: main:0"));
        assertEquals(0, result);
    }
}
