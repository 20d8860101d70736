/*
 * Tests the dockyard's ship slots: packing a ship over time, releasing it, renaming,
 * unregistering, template file names, and the upgrade tab's first click. Setup registers a plain
 * hull block and sets the pack time to 20 ticks, so the tests count ticks against that value. Ship
 * actions go through `click`, which first moves the stored `_until` deadlines back and then sends
 * the packet for the given slot and packed dockyard position. The results are read back from the
 * client cache, the block entity and files under the world's "generated" folder.
 */
package com.misator.heavybullet.backpack.dockyard;

import com.misator.heavybullet.ModItems;
import com.misator.heavybullet.TestHost;
import com.misator.heavybullet.config.ModConfigHandler;
import com.misator.heavybullet.network.C2SHandleDockyardShipPacket;
import com.misator.heavybullet.network.NetworkHandler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.StandInHost;
import net.minecraftforge.registries.ForgeRegistries;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.BackpackItem;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.wrapper.BackpackWrapper;
import net.p3pp3rf1y.sophisticatedbackpacks.common.gui.BackpackContainer;
import net.p3pp3rf1y.sophisticatedbackpacks.init.ModBlocks;
import net.p3pp3rf1y.sophisticatedcore.client.gui.utils.Position;
import nimble.portable_blueprints.altro.Blueprint;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.valkyrienskies.mod.common.assembly.ShipAssembler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DockyardShipSlotsTest {
    static StandInHost host;
    static ServerPlayer alex;
    static ServerLevel level;
    /**
     * A plain block registered as minecraft:stone and placed above the dockyard to build test
     * ships.
     */
    static Block hull;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(Dist.CLIENT);
        TestHost.registerOtherMods(ModBlocks.BLOCKS, net.p3pp3rf1y.sophisticatedbackpacks.init.ModItems.ITEMS);
        hull = new Block(BlockBehaviour.Properties.m_284310_());
        ForgeRegistries.BLOCKS.register(new ResourceLocation("minecraft", "stone"), hull);
        // The tests count ticks against this value: after 19 ticks the ship is not stored yet, and
        // on the 20th it is.
        ModConfigHandler.COMMON.blockDockyardPackTime.set(20);
        alex = host.login("Alex");
        level = alex.m_284548_();
        host.tick();
    }

    /**
     * Places a diamond backpack with the dockyard upgrade at pos and opens it with an empty hand.
     * It returns the same pos so that callers can keep it.
     */
    private static BlockPos placeDockyard(BlockPos pos) {
        ItemStack backpack = new ItemStack(net.p3pp3rf1y.sophisticatedbackpacks.init.ModItems.DIAMOND_BACKPACK.get());
        new BackpackWrapper(backpack).getUpgradeHandler().setStackInSlot(0, new ItemStack(ModItems.DOCKYARD_UPGRADE.get()));
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false);
        alex.m_21008_(InteractionHand.MAIN_HAND, backpack);
        ((BackpackItem) backpack.m_41720_()).tryPlace(alex, Direction.UP, new BlockPlaceContext(new UseOnContext(alex, InteractionHand.MAIN_HAND, hit)));
        alex.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        alex.f_8941_.m_7179_(alex, level, ItemStack.f_41583_, InteractionHand.MAIN_HAND, hit);
        return pos;
    }

    /**
     * Sets hull blocks 4 and 5 cells above the dockyard, assembles those two cells into a ship at
     * scale 1.0, and returns that ship's id.
     */
    private static long shipAbove(BlockPos pos) {
        BlockPos a = pos.m_7918_(0, 4, 0), b = pos.m_7918_(0, 5, 0);
        level.m_7731_(a, hull.m_49966_(), 3);
        level.m_7731_(b, hull.m_49966_(), 3);
        return ShipAssembler.assembleToShip(level, Set.of(a, b), 1.0).getId();
    }

    // The dockyard's click locks and cooldowns run on the wall clock: move them ten seconds back.
    private static void letTenSecondsPass() {
        DockyardSavedData data = DockyardSavedData.get(level);
        CompoundTag tag = data.getDockyardData(alex.m_20148_());
        for (String k : tag.m_128431_()) if (k.endsWith("_until") && !k.startsWith("dockyard_status")) tag.m_128356_(k, tag.m_128454_(k) - 10_001L);
        data.setDockyardData(alex.m_20148_(), tag);
    }

    /**
     * Waits out the click deadlines first, then sends a ship action. Release is false to store and
     * true to let the ship out.
     */
    private static void click(int slot, boolean release, BlockPos dockyard) {
        letTenSecondsPass();
        NetworkHandler.CHANNEL.sendToServer(new C2SHandleDockyardShipPacket(slot, release, true, dockyard.m_121878_()));
    }

    @Test
    void aShipAboveThePlacedBackpackIsPackedOverTimeAndUnpackedAgain() {
        BlockPos dockyard = placeDockyard(new BlockPos(4, 0, 0));
        // Opening the placed backpack puts the client cache in block mode with the dockyard's
        // packed position.
        assertTrue(DockyardClientCache.getBlockMode());
        assertEquals(dockyard.m_121878_(), DockyardClientCache.getBlockPos());
        long shipId = shipAbove(dockyard);

        click(0, false, dockyard);
        assertEquals("Process started", DockyardClientCache.getStatusText());
        assertTrue(DockyardClientCache.isProcessActive());
        assertTrue(DockyardDataHelper.isProcessActive(level.m_7702_(dockyard)));
        // A second request for slot 1 is sent while slot 0 is still packing and without clearing
        // the deadlines. The test later expects slot 1 to stay empty.
        NetworkHandler.CHANNEL.sendToServer(new C2SHandleDockyardShipPacket(1, false, true, dockyard.m_121878_()));
        // 19 ticks are one short of the pack time of 20, so slot 0 must still be empty. The next
        // tick finishes the process.
        host.tick(19);
        assertFalse(DockyardClientCache.hasShipInSlot(0));
        host.tick();
        assertFalse(DockyardDataHelper.isProcessActive(level.m_7702_(dockyard)));
        assertEquals("Ship stored", DockyardClientCache.getStatusText());
        assertEquals(shipId, DockyardClientCache.getShipId(0));
        assertFalse(DockyardClientCache.hasShipInSlot(1));
        // The stored template is expected at heavybullet/structures/ships/<owner
        // uuid>_slot0_<signature name>.nbt under the world's "generated" folder.
        String slug = DockyardClientCache.getSignatureName(0);
        assertTrue(Files.exists(level.m_7654_().m_129843_(new net.minecraft.world.level.storage.LevelResource("generated"))
                .resolve("heavybullet/structures/ships/" + alex.m_20148_() + "_slot0_" + slug + ".nbt")));

        // Releasing empties the slot but still reports a ship id. It must be non-zero and differ
        // from the packed ship's id, which shows that a new ship was made.
        click(0, true, dockyard);
        assertEquals("Ship released", DockyardClientCache.getStatusText());
        assertFalse(DockyardClientCache.hasShipInSlot(0));
        long released = DockyardClientCache.getShipId(0);
        assertNotEquals(0L, released);
        assertNotEquals(shipId, released);
    }

    @Test
    void aTemplateThatAlreadyHasItsSlotNameStaysWhenTheSlotIsNormalized() throws Exception {
        // A one-byte file already carries the slot name "gull" for a random owner in slot 0.
        // Normalizing that slot with the same name must leave the file in place.
        UUID owner = UUID.randomUUID();
        Path file = level.m_7654_().m_129843_(new net.minecraft.world.level.storage.LevelResource("generated"))
                .resolve("heavybullet/structures/ships/" + owner + "_slot0_gull.nbt");
        Files.createDirectories(file.getParent());
        Files.write(file, new byte[] {1});
        DockyardUpgradeLogic.normalizeAndBackupLatestTemplateForSlot(level, owner, 0, "gull");
        assertTrue(Files.exists(file));
    }

    @Test
    void aStoredShipIsRenamedUnlessTheNameIsTakenAndUnregisteringKeepsTheShip() throws Exception {
        BlockPos dockyard = placeDockyard(new BlockPos(-4, 0, 0));
        shipAbove(dockyard);
        click(1, false, dockyard);
        // 20 ticks equal the configured pack time, so slot 1 holds the ship afterwards.
        host.tick(20);
        assertTrue(DockyardClientCache.hasShipInSlot(1));

        letTenSecondsPass();
        DockyardClientNameEditPacket.send(1, "Raven");
        assertEquals("Raven", DockyardClientCache.getDisplayName(1));

        // A server blueprint named "Gull.bp" makes the lower-case name "gull" be refused with a
        // conflict status, and the earlier name "Raven" stays.
        Files.createDirectories(Blueprint.getServerBlueprintFile(level).toPath());
        Files.writeString(Blueprint.getServerBlueprintFile(level).toPath().resolve("Gull.bp"), "");
        letTenSecondsPass();
        DockyardClientNameEditPacket.send(1, "gull");
        assertEquals("Name conflicts with server blueprint: gull", DockyardClientCache.getStatusText());
        assertEquals("Raven", DockyardClientCache.getDisplayName(1));

        letTenSecondsPass();
        // Unregistering by slot and ship id resets the display name to "SET SHIP NAME", but the
        // slot still reports a ship.
        DockyardClientUnregisterPacket.send(1, DockyardClientCache.getShipId(1));
        assertEquals("SET SHIP NAME", DockyardClientCache.getDisplayName(1));
        assertTrue(DockyardClientCache.hasShipInSlot(1));
    }

    @Test
    void theTabAsksForTheDockyardStateWhenItOpens() {
        BlockPos dockyard = placeDockyard(new BlockPos(0, 0, -4));
        // Finds the dockyard's upgrade container among the open backpack's upgrade containers, and
        // fails if there is none.
        DockyardUpgradeContainer container = (DockyardUpgradeContainer) ((BackpackContainer) alex.f_36096_).getUpgradeContainers().values().stream()
                .filter(c -> c instanceof DockyardUpgradeContainer).findFirst().orElseThrow();
        // Clears the cache to empty maps, no block mode and position 0, so the asserts below can
        // only pass if the tab's click asks the server again.
        DockyardClientCache.sync(Map.of(), Map.of(), false, 0L, Map.of());
        DockyardUpgradeTab tab = new DockyardUpgradeTab(container, new Position(0, 0), null);
        // A click at (1,1) with button 0 must be handled, and afterwards the cache shows block
        // mode and this dockyard's position again.
        assertTrue(tab.m_6375_(1, 1, 0));
        assertTrue(DockyardClientCache.getBlockMode());
        assertEquals(dockyard.m_121878_(), DockyardClientCache.getBlockPos());
    }
}
