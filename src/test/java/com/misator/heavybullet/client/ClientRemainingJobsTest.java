/*
 * Exercises three client-side features on a client-side test host: the teammate revive status the
 * client receives, teammate markers on the JourneyMap display, and the mod's tooltip handlers. The
 * setup logs in Alex and Bob and puts them on one team created by Alex, which the revive-status
 * and map tests rely on. All tests share the static host and players, so config values set here
 * and Bob's re-login carry over to tests that run later.
 */
package com.misator.heavybullet.client;

import com.misator.heavybullet.ModItems;
import com.misator.heavybullet.TestHost;
import com.misator.heavybullet.config.ModConfigHandler;
import com.misator.heavybullet.network.NetworkHandler;
import com.misator.heavybullet.network.S2CTeamReviveMeStatusPacket;
import com.misator.heavybullet.teams.ReviveMeTeamStatusClient;
import com.misator.heavybullet.teams.TeamSavedData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.cozary.nameless_trinkets.items.trinkets.WhatMagnet;
import journeymap.client.api.impl.ClientAPI;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.fml.StandInHost;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.valkyrienskies.mod.mixin.server.world.MixinServerLevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ClientRemainingJobsTest {
    static StandInHost host;
    static ServerLevel overworld;
    static ServerPlayer alex, bob;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(Dist.CLIENT);
        alex = host.login("Alex");
        bob = host.login("Bob");
        overworld = host.server.m_129880_(Level.f_46428_);
        TeamSavedData teams = TeamSavedData.get(overworld);
        teams.createTeam(alex.m_20148_(), "Alpha");
        // The invite comes before the join, the same order the command test uses when it asserts
        // that both calls return true.
        teams.invitePlayer(alex.m_20148_(), bob.m_20148_(), 1);
        teams.joinTeam(bob.m_20148_());
    }

    @Test
    void teammatesReviveStatusReachesTheClient() {
        // Twenty ticks give the server time to send team status; the test only checks that Bob's
        // entry exists afterwards, not the tick on which it arrived.
        host.tick(20);
        ReviveMeTeamStatusClient.Entry seen = ReviveMeTeamStatusClient.get(bob.m_20148_());
        assertNotNull(seen);
        assertFalse(seen.fallen);
        assertTrue(ReviveMeTeamStatusClient.isFresh(seen));
        // No entry is expected under Alex's own id, only under Bob's.
        assertNull(ReviveMeTeamStatusClient.get(alex.m_20148_()));

        // A hand-built packet addressed to Alex replaces Bob's entry; the values are read straight
        // after the send with no tick between, so in this host the packet takes effect within the
        // send call.
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> alex), new S2CTeamReviveMeStatusPacket(
                Map.of(bob.m_20148_(), new S2CTeamReviveMeStatusPacket.Entry(true, true, 0.25F, 15.0F, 0.5))));
        seen = ReviveMeTeamStatusClient.get(bob.m_20148_());
        assertTrue(seen.fallen && seen.beingRevived);
        assertEquals(0.25F, seen.timeLeftFraction);
        assertEquals(15.0F, seen.timeLeftSeconds);
        assertEquals(0.5, seen.overhealPercentage);
    }

    /**
     * Ticks the server, sleeps 110 ms of real time and ticks once more, so both ticks and wall
     * time pass before it checks whether JourneyMap's client API holds a display under Bob's radar
     * marker id.
     */
    private static boolean bobOnMap() throws InterruptedException {
        host.tick(20);
        Thread.sleep(110);
        host.tick();
        return ClientAPI.INSTANCE.displays.containsKey("heavybullet:radar_player_" + bob.m_20148_());
    }

    @Test
    void anOnlineTeammateInTheSameDimensionIsMarkedOnTheMap() throws Exception {
        bob.m_6034_(40.5, 70, -8.5);
        assertTrue(bobOnMap());
        // Moving Bob into a second level built with a different level constant must remove his
        // marker, and moving him back must restore it.
        bob.m_8999_(new MixinServerLevel(host.server, Level.f_46429_), 0, 64, 0, 0, 0);
        assertFalse(bobOnMap());
        bob.m_8999_(overworld, 40.5, 70, -8.5, 0, 0);
        assertTrue(bobOnMap());
        // After logout the marker must be gone too; Bob logs back in at the end so the static
        // field again holds an online Bob for later tests.
        host.logout(bob);
        Thread.sleep(110);
        host.tick();
        assertFalse(ClientAPI.INSTANCE.displays.containsKey("heavybullet:radar_player_" + bob.m_20148_()));
        bob = host.login("Bob");
    }

    /**
     * Turns the given strings into tooltip lines and posts them to the Forge event bus as the
     * client player's tooltip event, so the mod's handlers can add, drop or rewrite lines; it
     * returns the resulting text.
     */
    private static List<String> tooltip(ItemStack stack, String... lines) {
        List<Component> tips = new ArrayList<>();
        for (String l : lines) tips.add(Component.m_237113_(l));
        MinecraftForge.EVENT_BUS.post(new ItemTooltipEvent(stack, Minecraft.m_91087_().f_91074_, tips));
        return tips.stream().map(Component::getString).toList();
    }

    /**
     * Registers a plain new item under the nameless_trinkets namespace with the given path, so
     * handlers see that registry id without needing the trinket's own item class.
     */
    private static ItemStack trinket(String path) {
        Item item = new Item(new Item.Properties());
        ForgeRegistries.ITEMS.register(new ResourceLocation("nameless_trinkets", path), item);
        return new ItemStack(item);
    }

    @Test
    void tooltipHandlersAddAndRewriteLines() {
        // With the default config, a chain gains one estimated stamina line; once the base cost is
        // set to zero the line is left out, and the zero stays set for the rest of the run.
        assertEquals(List.of("Chain", "[ParCool] Melee stamina cost (est.): 10"), tooltip(new ItemStack(Items.CHAIN), "Chain"));
        ModConfigHandler.COMMON.parcoolMeleeStaminaBaseCost.set(0);
        assertEquals(List.of("Chain"), tooltip(new ItemStack(Items.CHAIN), "Chain"));

        List<String> hook = tooltip(new ItemStack(ModItems.HOOK_LAUNCHER.get()), "Hook");
        // Only the first four lines and the last one are checked, so lines between them can change
        // without failing; the range is printed with two decimals.
        assertEquals(List.of("Hook", "", "Hook Launcher", String.format("Max range: %.2f", 48.0)), hook.subList(0, 4));
        assertEquals("Energy capacity: 200000", hook.get(hook.size() - 1));
        // Once a cooldown is configured, the cooldown line takes the last place instead of the
        // energy capacity.
        ModConfigHandler.COMMON.hookLauncherCooldownSeconds.set(1.5);
        hook = tooltip(new ItemStack(ModItems.HOOK_LAUNCHER.get()));
        assertEquals(String.format("Cooldown: %.2fs", 1.5), hook.get(hook.size() - 1));

        // 90 seconds is shown as 2 minutes, so the 1.5 is not cut down to 1; the handler replaces
        // every line after the name, including the stray "old", with its own text.
        ModConfigHandler.COMMON.creeperSenseCooldownSeconds.set(90);
        assertEquals(List.of("Creeper Sense", "YOU EXPLODE when you do a charged jump",
                        "(While standing in place, squat down and jump from this position after a few seconds)",
                        "Yes, the BIG explosion does a LOT of damage to you.", "Cooldown: 2 minutes"),
                tooltip(trinket("creeper_sense"), "Creeper Sense", "You explode on sneak jump", "old"));
        // The blindfold's lines come back reordered, with one added line between them.
        assertEquals(List.of("Blindfold", "You're invisible.", "But you don't see either", "Mobs detect you from very close."),
                tooltip(trinket("blindfold"), "Blindfold", "Mobs detect you from very close.", "You're invisible."));
        // The jacket's TNT line is dropped while its other line stays.
        assertEquals(List.of("Jacket", "Fire resistant"),
                tooltip(trinket("explosion_proof_jacket"), "Jacket", "Immune to TNT explosion", "Fire resistant"));
        // The magnet line is rebuilt from WhatMagnet's live config range, so setting it to 6 shows
        // 6.0 in place of the stock 4 blocks.
        WhatMagnet.INSTANCE.getConfig().range = 6;
        assertEquals(List.of("Magnet", "Crouching attracts entities within a 6.0 block radius."),
                tooltip(trinket("what_magnet"), "Magnet", "Attracts entities within 4 blocks"));
    }
}
