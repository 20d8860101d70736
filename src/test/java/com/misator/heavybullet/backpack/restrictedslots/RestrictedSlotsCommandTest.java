/*
 * Runs the "heavybullet restrictslots" command as the dedicated server's console and captures what
 * it prints to check list, add, remove, clear and help. The starting rules are main:17 for
 * pointblank:ammo* and main:35 for edible. Failed actions print a message and return 0, while help
 * returns 1. The tests build on each other, so the order of steps matters.
 */
package com.misator.heavybullet.backpack.restrictedslots;

import com.misator.heavybullet.TestHost;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.StandInHost;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RestrictedSlotsCommandTest {
    static MinecraftServer server;
    /**
     * Holds the return value of the last console() call so the assertions can read it after the
     * text.
     */
    static int result;

    /**
     * Swaps System.out for a UTF-8 buffer while the command runs because console feedback is
     * printed to stdout. The finally block puts the old stream back even if dispatch throws, and
     * the buffer's text is returned.
     */
    private static String console(String cmd) {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            result = server.m_129892_().m_230957_(server.m_129893_(), "heavybullet restrictslots " + cmd);
        } finally {
            System.setOut(old);
        }
        return buf.toString(StandardCharsets.UTF_8);
    }

    @Test
    void restrictslotsListsAddsRemovesClearsAndHelps() throws Exception {
        StandInHost host = TestHost.start(Dist.DEDICATED_SERVER);
        server = host.server;

        String list = console("list");
        assertTrue(list.contains("Restricted slots:\n- main:17 -> [pointblank:ammo*]\n- main:35 -> [edible]\n"), list);

        // "MAIN:35" is listed afterwards as "main:35", so selectors are matched and stored without
        // regard to case.
        String added = console("add MAIN:35 minecraft:golden_carrot");
        assertTrue(added.contains("Added restriction: main:35 -> minecraft:golden_carrot"), added);
        list = console("list");
        assertTrue(list.contains("- main:35 -> [edible, minecraft:golden_carrot]\n"), list);
        assertTrue(console("add main:35 minecraft:golden_carrot").contains("Already present or invalid selector/pattern."));
        assertEquals(0, result);
        // An unknown selector gets the same message as a duplicate, so the text alone does not
        // tell which of the two failed.
        assertTrue(console("add hotbar:1 minecraft:apple").contains("Already present or invalid selector/pattern."));
        // With the pattern missing, the command prints usage instead of adding anything.
        assertTrue(console("add main:20").contains("Usage: /heavybullet restrictslots add <selector> <pattern>"));

        assertTrue(console("remove main:35 minecraft:golden_carrot").contains("Removed restriction: main:35 -> minecraft:golden_carrot"));
        assertTrue(console("list").contains("- main:35 -> [edible]\n"));
        assertTrue(console("remove main:35 minecraft:golden_carrot").contains("Not found."));
        assertEquals(0, result);

        // Two patterns are added so that clear is seen removing every pattern of a selector in one
        // call.
        console("add main:20 pointblank:ammo*");
        console("add main:20 meds");
        assertTrue(console("clear main:20").contains("Cleared all restrictions for selector: main:20"));
        assertFalse(console("list").contains("main:20"));
        // A second clear finds nothing and reports the same message used for a bad selector.
        assertTrue(console("clear main:20").contains("Nothing to clear or invalid selector."));
        assertEquals(0, result);

        String help = console("help");
        assertEquals(1, result);
        assertTrue(help.startsWith("Restricted slots help:\n - Selector formats:"), help);
        assertTrue(help.contains(" /heavybullet restrictslots clear main:35\n"), help);
    }
}
