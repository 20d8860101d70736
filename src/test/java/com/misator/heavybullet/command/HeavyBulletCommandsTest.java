/*
 * Runs the mod's heavybullet subcommands on a dedicated-server host and checks their text output
 * and return values. Commands go through TestHost.command, either with the source the console
 * helper uses or with a logged-in player's source, and run copies TestHost.result into the static
 * result after each call so assertions can read the return value. Teams, config, biomes and chunk
 * contents are changed directly before commands run; apart from the starter-kit flag these changes
 * are not undone.
 */
package com.misator.heavybullet.command;

import com.misator.heavybullet.ModItems;
import com.misator.heavybullet.TestHost;
import com.misator.heavybullet.config.ModConfigHandler;
import com.misator.heavybullet.teams.TeamSavedData;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.StandInHost;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HeavyBulletCommandsTest {
    static StandInHost host;
    static MinecraftServer server;
    static ServerLevel level;
    static int result;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(Dist.DEDICATED_SERVER);
        server = host.server;
        level = server.m_129880_(Level.f_46428_);
    }

    private static String run(CommandSourceStack src, String cmd) {
        String out = TestHost.command(server, src, cmd);
        result = TestHost.result;
        return out;
    }

    private static String console(String cmd) {
        return run(server.m_129893_(), "heavybullet " + cmd);
    }

    /**
     * Registers an empty biome under the id and binds the given tag keys to its holder, so
     * tag-based filters such as the nether listing can match it; the holder is returned for
     * filling chunks.
     */
    private static Holder<Biome> biome(Registry<Biome> reg, String id, String... tags) {
        ResourceLocation rl = new ResourceLocation(id);
        Registry.m_122965_(reg, rl, new Biome());
        Holder.Reference<Biome> h = reg.m_246971_(ResourceKey.m_135785_(Registries.f_256952_, rl));
        h.m_205769_(Arrays.stream(tags).map(t -> TagKey.m_203882_(Registries.f_256952_, new ResourceLocation(t))).toList());
        return h;
    }

    /**
     * Sums the counts of radar stacks over inventory slots 0 to 35 only.
     */
    private static int radars(ServerPlayer p) {
        int n = 0;
        for (int i = 0; i < 36; i++)
            if (p.m_150109_().m_8020_(i).m_41720_() == ModItems.RADAR.get()) n += p.m_150109_().m_8020_(i).m_41613_();
        return n;
    }

    @Test
    void teamsAllListsEveryTeamWithCaptainAndMembers() {
        // The empty-list message is checked before any team is created in this method.
        assertTrue(console("teams all").contains("No teams found."));
        ServerPlayer captain = host.login("Cap");
        ServerPlayer mate = host.login("Mate");
        TeamSavedData teams = TeamSavedData.get(level);
        teams.createTeam(captain.m_20148_(), "Reds");
        assertTrue(teams.invitePlayer(captain.m_20148_(), mate.m_20148_(), 1));
        assertTrue(teams.joinTeam(mate.m_20148_()));
        // The Solo captain is a random id with no player behind it, so the listing prints the raw
        // UUID and no Members part.
        UUID lone = UUID.randomUUID();
        teams.createTeam(lone, "Solo");

        String out = console("teams all");
        // The command returns the number of teams, 2.
        assertEquals(2, result, out);
        assertTrue(out.contains("Team: Reds | Captain: Cap | Members: Mate\n"), out);
        assertTrue(out.contains("Team: Solo | Captain: " + lone + "\n"), out);
    }

    @Test
    void starterKitInfoListsTheKitAndGiveFillsFreeSlots() {
        // Each entry reads slot;item;count, so the radar x2 goes to slot 4 and the dockyard
        // upgrade x1 to slot 1; info lists them sorted by slot.
        ModConfigHandler.COMMON.starterKit.set(List.of("4;heavybullet:radar;2", "1;heavybullet:dockyard_upgrade;1"));
        String info = console("starterkit info");
        assertEquals(2, result);
        assertTrue(info.contains("slot 1: heavybullet:dockyard_upgrade x1\nslot 4: heavybullet:radar x2"), info);

        ServerPlayer deckhand = host.login("Deckhand");
        // Slot 4 already holds a radar interface, so the non-replacing give leaves it in place and
        // puts the two radars elsewhere, as the count over all main slots confirms.
        deckhand.m_150109_().m_6836_(4, new ItemStack(ModItems.RADAR_INTERFACE.get(), 1));
        int before = radars(deckhand);
        assertTrue(console("starterkit give deckhand").contains("Starter kit (non-replacing) granted to Deckhand"));
        assertEquals(before + 2, radars(deckhand));
        assertEquals(ModItems.RADAR_INTERFACE.get(), deckhand.m_150109_().m_8020_(4).m_41720_());

        // The lower-case "deckhand" above found Deckhand, while an unknown name gets a not-found
        // reply.
        assertTrue(console("starterkit give Nobody").contains("Player not found: Nobody"));
        // Disabling the kit changes both messages and makes give return 0; the flag is set back to
        // true so later tests see the kit enabled.
        ModConfigHandler.COMMON.starterKitEnabled.set(false);
        assertTrue(console("starterkit info").contains("Starter kit is empty or disabled."));
        assertTrue(console("starterkit give Deckhand").contains("Starter kit is empty or disabled in config."));
        assertEquals(0, result);
        ModConfigHandler.COMMON.starterKitEnabled.set(true);
    }

    @Test
    void biomesListByTagAndNamespaceAndLocateDesertClusters() {
        // Four biomes are registered, and only nether_wastes carries the is_nether tag that the
        // nether listing filters on.
        Registry<Biome> reg = level.m_9598_().m_175515_(Registries.f_256952_);
        Holder<Biome> desert = biome(reg, "minecraft:desert");
        biome(reg, "minecraft:plains");
        biome(reg, "minecraft:nether_wastes", "minecraft:is_nether");
        Holder<Biome> spires = biome(reg, "terralith:desert_spires");

        // The full list is sorted by id, and the result is the biome count.
        String all = console("biomes list");
        assertEquals(4, result);
        assertTrue(all.contains("Biomes registered (4):\n- minecraft:desert\n- minecraft:nether_wastes\n- minecraft:plains\n- terralith:desert_spires"), all);
        assertTrue(console("biomes list nether").contains("Nether biomes (1):\n- minecraft:nether_wastes"));
        // The namespace argument "Terralith" is lower-cased before matching.
        assertTrue(console("biomes list bynamespace Terralith").contains("Biomes in namespace 'terralith' (1):\n- terralith:desert_spires"));

        level.m_6325_(0, 0).m_183442_((x, y, z, s) -> desert, null);
        level.m_6325_(32, 0).m_183442_((x, y, z, s) -> spires, null);
        level.m_6325_(-32, 32).m_183442_((x, y, z, s) -> desert, null);
        // Radius 512 with step 512 samples a 3x3 grid of 9 points, and 3 hits give 33.3%, the
        // spires sample counting as a desert hit. The hits at (0,0) and (512,0) are neighbours and
        // form cluster #1: 2 nodes × 512² = 524288 blocks, centre (256,0). The third hit forms a
        // second cluster, and the final argument 1 keeps only the top one in the output.
        String found = console("biomes locate HBDesert 512 512 1");
        assertEquals(1, result, found);
        assertTrue(found.contains("HBDesert locate: radius=512, step=512, samples=9, desertHits=3 (33.3%), clusters=2, top=1"), found);
        assertTrue(found.contains("#1: nodes=2, approxArea=524288 blocks, bbox=[(0,0) .. (512,0)] size≈512x1, center≈(256,0)"), found);
        assertFalse(found.contains("#2"), found);
    }

    @Test
    void eachSubcommandKeepsItsOwnPermission() {
        ServerPlayer crew = host.login("Crew");
        CommandSourceStack src = crew.m_20203_();
        // A plain player's source gets "Incorrect argument" and result 0 from each gated
        // subcommand, while teams all and biomes list stay open to it.
        for (String denied : List.of("ships list all", "starterkit info", "biomes locate HBDesert", "protectslots list", "restrictslots help")) {
            String out = run(src, "heavybullet " + denied);
            assertEquals(0, result, denied);
            assertTrue(out.contains("Incorrect argument for command"), denied + ": " + out);
        }
        assertFalse(run(src, "heavybullet teams all").contains("Incorrect argument"));
        assertFalse(run(src, "heavybullet biomes list").contains("Incorrect argument"));

        // After this player-list call with Crew's profile, a fresh source from Crew can run the
        // subcommands that were refused before.
        server.m_6846_().m_5749_(crew.m_36316_());
        assertTrue(run(crew.m_20203_(), "heavybullet ships list all").contains("No ships found in the world."));
        assertTrue(run(crew.m_20203_(), "heavybullet starterkit info").contains("slot "));
    }
}
