/*
 * Drives the "heavybullet ships" command tree end to end on one dedicated-server host that every
 * test shares. Each test builds ships from rotor blocks, ties them to registry slots, templates or
 * archives, then runs a subcommand from the console or from the logged-in player "Admiral". It
 * checks both the text the command returns and the world, registry, archive and dockyard state
 * afterwards. After every command, run copies TestHost.result into the static result field, so an
 * assert on result always refers to the latest call. emptyWorld clears all ships and dockyard data
 * before each test, so counts and "first ship" lookups only see that test's ships.
 */
package com.misator.heavybullet.command;

import com.misator.heavybullet.ModBlocks;
import com.misator.heavybullet.TestHost;
import com.misator.heavybullet.backpack.dockyard.DockyardSavedData;
import com.misator.heavybullet.backpack.dockyard.DockyardUpgradeLogic;
import com.misator.heavybullet.shiparchive.ShipArchiveService;
import com.misator.heavybullet.shipregistry.ShipRegistryService;
import com.misator.heavybullet.slewingdrive.SlewingDriveRegistry;

import g_mungus.vlib.api.VLibGameUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.StandInHost;

import org.joml.Vector3dc;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.valkyrienskies.core.api.ships.ServerShip;
import org.valkyrienskies.core.internal.world.VsiServerShipWorld;
import org.valkyrienskies.mod.common.IShipObjectWorldServerProvider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ShipsCommandTest {
    static StandInHost host;
    static MinecraftServer server;
    static ServerLevel level;
    static VsiServerShipWorld ships;
    static ServerPlayer op;
    /**
     * Value of the last command run through run. Successful list commands set it to the number of
     * ships listed; failures leave 0. It is overwritten by each call, so read it straight after
     * the command it belongs to.
     */
    static int result;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(Dist.DEDICATED_SERVER);
        server = host.server;
        level = server.m_129880_(Level.f_46428_);
        // Ship world that the tests use to look up, count and delete ships directly, without going
        // through the command.
        ships = ((IShipObjectWorldServerProvider) level).getShipObjectWorld();
        // Admiral stays online for the whole class, which is why the cooldownreset tab completion
        // at the end expects exactly "Admiral" and "all".
        op = host.login("Admiral");
        server.m_6846_().m_5749_(op.m_36316_());
    }

    @BeforeEach
    void emptyWorld() {
        // Iterates over a copy because deleteShip changes the live map that the loop would
        // otherwise walk.
        for (ServerShip s : new ArrayList<>(ships.getAllShips().getIdToShipData().values())) ships.deleteShip(s);
        // Dockyard entries are overwritten with empty tags rather than removed, so cooldowns set
        // by an earlier test no longer appear in later ones.
        for (Object owner : new ArrayList<>(DockyardSavedData.get(level).getAllDockyardsView().keySet()))
            DockyardSavedData.get(level).setDockyardData((UUID) owner, new CompoundTag());
    }

    private static String run(CommandSourceStack src, String cmd) {
        String out = TestHost.command(server, src, cmd);
        // Captured right after the command, before any other TestHost call can replace it.
        result = TestHost.result;
        return out;
    }

    private static String console(String cmd) {
        // The console source has no player, which the tests use to reach the "Only players" and
        // "Player context required." branches.
        return run(server.m_129893_(), "heavybullet ships " + cmd);
    }

    private static String asOp(String cmd) {
        return run(op.m_20203_(), "heavybullet ships " + cmd);
    }

    /** A ship of n blocks in a row along +X from (x, y, z), assembled as a player's build would be. */
    private static ServerShip ship(int x, int y, int z, int n) {
        // Blocks share y and z, with x stepping by one. The asserts treat each rotor block as 100
        // mass: 1 block gives 100.00 and 3 blocks give 300.00.
        for (int i = 0; i < n; i++) level.m_7731_(new BlockPos(x + i, y, z), ModBlocks.SHIP_REPAIRER_ROTOR.get().m_49966_(), 3);
        // join blocks until assembly finishes, so the returned ship is already in the ship world
        // when the test continues.
        return (ServerShip) VLibGameUtils.INSTANCE.assembleByConnectivity(level, new BlockPos(x, y, z)).join();
    }

    private static void register(UUID owner, int slot, ServerShip s, String name) {
        // Slot indexes here are zero-based: list output shows slot 0 as "Slot: 1", and "unregister
        // sailor 2" clears index 1.
        ShipRegistryService.bindSlotToShipId(level, owner, slot, s.getId());
        // The lowercased name is the slug that ends up in file names. For example, "Alpha" in slot
        // 0 gives "<owner>_slot0_alpha.nbt".
        ShipRegistryService.setSlotMeta(level, owner, slot, name.toLowerCase(), "", name);
    }

    /** What the command line offers for its last, partly typed word, as a player's tab would list it. */
    private static List<String> complete(String cmd) {
        var dispatcher = server.m_129892_().m_82094_();
        // Parses as Admiral, so the suggestions are the ones a player gets, including the online
        // player names.
        var suggestions = dispatcher.getCompletionSuggestions(dispatcher.parse("heavybullet ships " + cmd, op.m_20203_())).join();
        return suggestions.getList().stream().map(Object::toString).toList();
    }

    private static String idIn(String line) {
        // (?s) lets the pattern span lines, and the lazy .*? stops at the first "ID: " followed by
        // digits and two spaces, so only the first listed id comes back. For example, "ID: 7
        // Signame: ship-7 ..." gives "7". With no match the input string is returned unchanged.
        return line.replaceAll("(?s).*?ID: (\\d+)  .*", "$1");
    }

    @Test
    void listShowsEachKindOfShipAndFiltersThem() {
        UUID owner = UUID.randomUUID();
        ServerShip alpha = ship(0, 100, 0, 1);
        ServerShip tramp = ship(20, 100, 0, 3);
        ServerShip turret = ship(40, 100, 0, 2);
        register(owner, 0, alpha, "Alpha");
        // The turret becomes a pseudo ship tied to alpha. It still counts in "list all" but is
        // kept out of "list unregistered".
        SlewingDriveRegistry.get().registerPseudoChildIfParentRegistered(level, alpha.getId(), turret.getId());

        String all = console("list all");
        assertEquals(3, result, all);
        assertTrue(all.contains("ID: " + alpha.getId() + "  Signame: ship-" + alpha.getId() + "  Owner: " + owner + "  Registered: Alpha  Mass: 100.00  Size: 1x1x1  Coords: [1 101 1]"), all);
        assertTrue(all.contains("ID: " + tramp.getId() + "  Signame: ship-" + tramp.getId() + "  Owner: -  Registered: -  Mass: 300.00  Size: 3x1x1"), all);

        // The bounds come high-first and use a comma decimal, and are still accepted. Tramp's 300
        // lies in 250.5..350 and its smallest side 1 is below 2. Alpha (100) and the 2-block
        // turret (200) fall outside the mass range.
        String heavy = console("list all mass between 350 250,5 min_size lt 2");
        assertEquals(1, result, heavy);
        assertTrue(heavy.contains("ID: " + tramp.getId() + "  "), heavy);

        // Only alpha is bound, so the count is 1, and its zero-based slot 0 is printed as "Slot:
        // 1".
        String registered = console("list registered");
        assertEquals(1, result, registered);
        assertTrue(registered.contains("Owner: " + owner + "  Slot: 1  Status: in_world  Name: Alpha  ID: " + alpha.getId()
                + "  Signame: ship-" + alpha.getId() + "  File: " + owner + "_slot0_alpha.nbt"), registered);
        assertTrue(registered.contains("Mass: 100.00  Size: 1x1x1"), registered);

        // Alpha is excluded as registered and the turret as pseudo, which leaves tramp as the
        // single line.
        String unregistered = console("list unregistered");
        assertEquals(1, result, unregistered);
        assertEquals(String.valueOf(tramp.getId()), idIn(unregistered.strip()));

        // The turret is 2 blocks long, so max_size 2 passes "gt 1". The next line's mass filter at
        // 1000 excludes it, which gives the empty-result message.
        String pseudo = console("list pseudo max_size gt 1");
        assertEquals(1, result, pseudo);
        assertEquals(String.valueOf(turret.getId()), idIn(pseudo.strip()));
        assertTrue(console("list pseudo mass gt 1000").contains("No pseudo ships found."));

        // Each malformed filter answers with a message and leaves result at 0 instead of listing
        // anything.
        assertTrue(console("list all mass around 5").contains("Unknown operator: 'around'"));
        assertEquals(0, result);
        assertTrue(console("list all mass between 1").contains("Operator 'between' expects two numbers."));
        assertTrue(console("list all size lt 3").contains("Unknown filter key: 'size'"));
    }

    @Test
    void tpShipBringsTheShipOverThePlayer() {
        ServerShip s = ship(0, 100, 50, 2);
        // The player stands off-grid at half coordinates. The ship's world position must match x
        // and z exactly, and its bounding box must bottom out at the player's y of 80.
        op.m_6034_(300.5, 80, -200.5);
        asOp("tp_ship " + s.getId());
        assertEquals(1, result);
        Vector3dc pos = s.getTransform().getPositionInWorld();
        assertEquals(300.5, pos.x(), 1e-6);
        assertEquals(-200.5, pos.z(), 1e-6);
        assertEquals(80.0, s.getWorldAABB().minY(), 1e-6);

        // Adding 100 to the only existing id gives an id no ship has, which takes the failure
        // branch.
        assertTrue(asOp("tp_ship " + (s.getId() + 100)).contains("Ship not found or teleport failed."));
        assertTrue(console("tp_ship " + s.getId()).contains("Only players can use this command."));
        assertEquals(0, result);
    }

    @Test
    void deleteRemovesShipsByIdMassHeightAndRegistration() throws Exception {
        UUID owner = UUID.randomUUID();
        ServerShip small = ship(0, 100, 0, 1);
        ServerShip big = ship(20, 100, 0, 3);
        ServerShip high = ship(40, 200, 0, 1);
        ServerShip kept = ship(60, 100, 0, 1);
        register(owner, 1, kept, "Kept");

        // Of 100, 300, 100 and 100 mass, only big's 300 exceeds 250.
        assertTrue(console("delete mass greater_than 250").contains("Deleted ships by mass (greater_than): 1"));
        assertFalse(ships.getAllShips().contains(big.getId()));
        // The bounds come reversed again. Only high, built at y 200, lies between 150.5 and 300.
        assertTrue(console("delete y between 300 150.5").contains("Deleted ships by Y (between): 1"));
        assertFalse(ships.getAllShips().contains(high.getId()));
        // "below" is reported as the less_than operator, and none of the remaining y-100 ships
        // counts as below 100.5.
        assertTrue(console("delete below 100.5").contains("Deleted ships by Y (less_than): 0"));

        // Built after the mass and height deletions, so that "delete unregistered" has two
        // targets: small and stray.
        ServerShip stray = ship(80, 100, 0, 2);
        assertTrue(console("delete unregistered").contains("Deleted unregistered ships: 2"));
        assertFalse(ships.getAllShips().contains(small.getId()));
        assertFalse(ships.getAllShips().contains(stray.getId()));
        assertTrue(ships.getAllShips().contains(kept.getId()));
        // Ships deleted as unregistered are archived first. The archive name carries "_<id>_".
        assertTrue(ShipArchiveService.listArchives(level).stream().anyMatch(n -> n.contains("_" + stray.getId() + "_")));

        assertTrue(console("delete id " + kept.getId()).contains("Deleted ship: " + kept.getId()));
        assertFalse(ships.getAllShips().contains(kept.getId()));
        // Deleting the same id a second time finds nothing and sets result to 0.
        assertTrue(console("delete id " + kept.getId()).contains("Ship not found: " + kept.getId()));
        assertEquals(0, result);
    }

    @Test
    void spawnPlacesTheRegisteredTemplateInFrontOfThePlayerAndAssemblesIt() throws Exception {
        UUID owner = UUID.randomUUID();
        ServerShip original = ship(0, 100, 0, 3);
        // Only the template remains after the original ship is deleted, so the spawn must rebuild
        // the ship from the file.
        VLibGameUtils.INSTANCE.saveShipToTemplate("heavybullet:ships/" + owner + "_slot1_skiff", level, original.getId(), true, true);
        ships.deleteShip(original);
        // Only metadata is written, with no ship id bound, which mirrors a registered ship that is
        // not in the world.
        ShipRegistryService.setSlotMeta(level, owner, 1, "skiff", "", "Skiff");

        op.m_6034_(0.5, 64, 0.5);
        op.m_146922_(-90f);
        op.m_146926_(0f);
        String out = asOp("spawn skiff");
        assertEquals(1, result, out);
        Matcher m = Pattern.compile("Spawned 'skiff' \\(current\\) at (-?\\d+) (-?\\d+) (-?\\d+)").matcher(out);
        assertTrue(m.find(), out);
        // With the player at x 0.5 and this facing, the command reports the spawn at x 12, ahead
        // along +X.
        assertEquals(12, Integer.parseInt(m.group(1)));
        host.tick();
        // emptyWorld cleared the ship world and the original was deleted, so the only ship left is
        // the spawned one.
        ServerShip spawned = ships.getAllShips().getIdToShipData().values().iterator().next();
        // Three rotor blocks at 100 each give the rebuilt ship's 300.
        assertEquals(300.0, spawned.getInertiaData().getMass(), 1e-6);
        assertEquals("skiff", spawned.getSlug());

        // The lookup ignores case ("Skiff" finds "skiff"). Version "backup_3" becomes the
        // ".backup_3" suffix on the resource location, and no template by that name exists.
        assertTrue(asOp("spawn Skiff backup_3").contains("Failed to load template by RL: heavybullet:ships/" + owner + "_slot1_skiff.backup_3"));
        assertTrue(asOp("spawn Skiff old").contains("Version not found: old"));
        assertTrue(asOp("spawn Dinghy").contains("Registered ship not found: Dinghy"));
        assertTrue(console("spawn Skiff").contains("Player context required."));
        // A block placed at (6, 65, 0) sits in the spawn area worked out above, so the same spawn
        // is now refused.
        level.m_7731_(new BlockPos(6, 65, 0), Blocks.f_50083_.m_49966_(), 3);
        assertTrue(asOp("spawn Skiff").contains("Spawn blocked by terrain."));
        assertEquals(0, result);
    }

    @Test
    void unregisterClearsOneSlotOrAllOfAPlayer() {
        ServerPlayer sailor = host.login("Sailor");
        UUID id = sailor.m_20148_();
        register(id, 0, ship(0, 100, 0, 1), "First");
        register(id, 1, ship(20, 100, 0, 1), "Second");

        // The lowercase "sailor" still finds the player Sailor. Slot "2" is index 1, and index 0
        // keeps its name.
        assertTrue(console("unregister sailor 2").contains("Unregistered and cleared slot 2 for player sailor"));
        assertEquals("", ShipRegistryService.getSlotRegisteredName(level, id, 1));
        assertEquals(0L, ShipRegistryService.resolveShipIdForSlot(level, id, 1));
        assertEquals("First", ShipRegistryService.getSlotRegisteredName(level, id, 0));

        assertTrue(console("unregister Sailor all").contains("Unregistered all ships for player Sailor. Slots cleared."));
        assertEquals("", ShipRegistryService.getSlotRegisteredName(level, id, 0));
        assertEquals(0L, ShipRegistryService.resolveShipIdForSlot(level, id, 0));

        // Only 1, 2 and all are accepted as slot arguments.
        assertTrue(console("unregister Sailor 3").contains("Slot must be 1, 2 or all"));
        assertTrue(console("unregister Ghost 1").contains("Player not found: Ghost"));
        assertEquals(0, result);
        // Logging out keeps later tab completion down to Admiral.
        host.logout(sailor);
    }

    @Test
    void cooldownResetClearsOnePlayerOrEveryone() {
        ServerPlayer rower = host.login("Rower");
        UUID other = UUID.randomUUID();
        DockyardSavedData data = DockyardSavedData.get(level);
        for (UUID u : new UUID[] {rower.m_20148_(), other}) {
            CompoundTag d = data.getDockyardData(u);
            // Long.MAX_VALUE keeps the cooldown from running out by itself, so only the command
            // can clear it.
            d.m_128356_("dockyard_cooldown_until", Long.MAX_VALUE);
            data.setDockyardData(u, d);
        }

        // "ROWER" matches Rower regardless of case, and only that player's key is removed.
        assertTrue(console("cooldownreset ROWER").contains("Dockyard cooldown cleared for player ROWER."));
        assertFalse(data.getDockyardData(rower.m_20148_()).m_128441_("dockyard_cooldown_until"));
        assertTrue(data.getDockyardData(other).m_128441_("dockyard_cooldown_until"));

        // "all" also clears the offline random UUID, so it covers stored dockyard entries and not
        // just online players.
        assertTrue(console("cooldownreset all").contains("Dockyard cooldown cleared for all players."));
        assertFalse(data.getDockyardData(other).m_128441_("dockyard_cooldown_until"));

        assertTrue(console("cooldownreset Nobody").contains("Player not found: Nobody"));
        assertEquals(0, result);
        // Logging out keeps later tab completion down to Admiral.
        host.logout(rower);
    }

    @Test
    void archiveListsSpawnsPlacesAndPrunes() throws Exception {
        ServerShip s = ship(0, 100, 0, 2);
        long id = s.getId();
        String name = "ship_" + id + "_cmd";
        ShipArchiveService.archiveShipById(level, id, name, "test");
        // Deleting the ship leaves the archive file as the only copy.
        ships.deleteShip(s);

        String list = console("archive list");
        assertEquals(1, result, list);
        assertTrue(list.contains("Archives (1): " + name), list);

        op.m_6034_(500.5, 90, 500.5);
        // The trailing "true" makes the copy static, as the isStatic check shows.
        String spawned = asOp("archive spawn " + id + " true");
        assertTrue(spawned.contains("Spawned archive '" + name + "' as ship id="), spawned);
        // The original was deleted, so the copy is the only ship in the world.
        ServerShip copy = ships.getAllShips().getIdToShipData().values().iterator().next();
        assertTrue(copy.isStatic());
        // Two rotor blocks at 100 each give 200.
        assertEquals(200.0, copy.getInertiaData().getMass(), 1e-6);
        assertTrue(asOp("archive spawn nosuch").contains("Failed to spawn archive as ship: nosuch"));

        op.m_6034_(-300.5, 70, 40.5);
        assertTrue(asOp("archive place " + name).contains("Placed archive '" + name + "' into world at"));
        int placed = 0;
        // The box surrounds the player's spot at (-300.5, 70, 40.5). Exactly the two archived
        // rotor blocks must turn up inside it.
        for (BlockPos p : BlockPos.m_121940_(new BlockPos(-301, 70, 40), new BlockPos(-297, 73, 43)))
            if (level.m_8055_(p).m_60734_() == ModBlocks.SHIP_REPAIRER_ROTOR.get()) placed++;
        assertEquals(2, placed);
        assertTrue(asOp("archive place nosuch").contains("Failed to place archive into world: nosuch"));

        // A freshly written archive is too new to prune.
        assertTrue(console("archive prune").contains("Pruned archives: 0"));
        Path file = server.m_129843_(new LevelResource("generated")).resolve("heavybullet/structures/ships/archive/" + name + ".nbt");
        // Moving the file's modified time 8 days back (8 × 24 × 3600 × 1000 ms) makes it old
        // enough for the next prune.
        Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis() - 8L * 24 * 3600 * 1000));
        assertTrue(console("archive prune").contains("Pruned archives: 1"));
        assertTrue(console("archive list").contains("No archives."));
    }

    @Test
    void tabOffersArchiveIdsTemplateVersionsAndOnlinePlayers() throws Exception {
        ServerShip s = ship(0, 100, 0, 1);
        String name = "ship_" + s.getId() + "_tab";
        ShipArchiveService.archiveShipById(level, s.getId(), name, "test");
        // Archive spawn offers both the numeric id and the archive name, in that order.
        assertEquals(List.of(String.valueOf(s.getId()), name), complete("archive spawn "));
        // Removes the archive so it cannot show up in later tests' archive lists.
        ShipArchiveService.deleteArchiveFile(level, name, "test");

        UUID owner = UUID.randomUUID();
        DockyardUpgradeLogic.setSlotMeta(level, owner, 0, "ketch", "Ketch");
        VLibGameUtils.INSTANCE.saveShipToTemplate("heavybullet:ships/" + owner + "_slot0_ketch", level, s.getId(), true, true);
        // The ".backup" template is what produces the "backup" version suggestion next to
        // "current".
        VLibGameUtils.INSTANCE.saveShipToTemplate("heavybullet:ships/" + owner + "_slot0_ketch.backup", level, s.getId(), true, true);
        // Suggestions use the display name "Ketch", not the slug "ketch".
        assertEquals(List.of("Ketch"), complete("spawn K"));
        assertEquals(List.of("backup", "current"), complete("spawn Ketch "));
        assertEquals(List.of("Admiral", "all"), complete("cooldownreset "));
    }
}
