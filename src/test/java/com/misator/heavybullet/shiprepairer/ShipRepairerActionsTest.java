/*
 * Runs the ship repairer end to end on a client host. The owner and another player log in once,
 * each test assembles a fresh ship carrying a repairer, and actions are sent as packets after the
 * owner opens the repairer menu. The tests cover who may open the menu, scanning into a blueprint
 * file, handing out and previewing the blueprint, and repair runs. A repair spends energy each
 * tick, takes items from storage, and ends on completion, a stall, a stop request or lack of
 * energy. The results checked are the block entity's status keys and the action-bar messages sent
 * to players.
 */
package com.misator.heavybullet.shiprepairer;

import com.misator.heavybullet.ModBlocks;
import com.misator.heavybullet.ModItems;
import com.misator.heavybullet.TestHost;
import com.misator.heavybullet.config.ModConfigHandler;
import com.misator.heavybullet.network.NetworkHandler;
import com.misator.heavybullet.portableblueprints.PBPreviewArbiterClient;
import com.misator.heavybullet.shipregistry.ShipRegistryService;
import com.misator.heavybullet.shiprepairer.C2SShipRepairerActionPacket.Action;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.fml.StandInHost;
import nimble.portable_blueprints.altro.Blueprint;
import org.joml.primitives.AABBic;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.valkyrienskies.core.api.ships.ServerShip;
import org.valkyrienskies.mod.common.assembly.ShipAssembler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ShipRepairerActionsTest {
    static StandInHost host;
    static ServerLevel level;
    static ServerPlayer owner, other;
    /**
     * Shared x offset: each new ship starts 10 blocks further along x than the last, so the
     * three-block hulls from different tests do not touch.
     */
    static int nextX = 0;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(Dist.CLIENT);
        TestHost.registerOtherMods(nimble.portable_blueprints.init.ModItems.ITEMS);
        level = host.server.m_129880_(Level.f_46428_);
        owner = host.login("Owner");
        other = host.login("Other");
    }

    private static Block hull() {
        return ModBlocks.SHIP_REPAIRER_ROTOR.get();
    }

    /** A three-block hull with a repairer on top, assembled into a ship; returns the repairer's position on it. */
    private static BlockPos shipWithRepairer(int slot) {
        int x = nextX += 10;
        Set<BlockPos> blocks = new LinkedHashSet<>();
        for (int dx = 0; dx < 3; dx++) blocks.add(new BlockPos(x + dx, 64, 0));
        for (BlockPos p : blocks) level.m_7731_(p, hull().m_49966_(), 3);
        BlockPos r = new BlockPos(x + 1, 65, 0);
        level.m_7731_(r, ModBlocks.SHIP_REPAIRER.get().m_49966_(), 3);
        blocks.add(r);
        ServerShip ship = ShipAssembler.assembleToShip(level, blocks, 1.0);
        // A negative slot leaves the ship unregistered; otherwise the ship is bound to that slot
        // of the owner.
        if (slot >= 0) ShipRegistryService.bindSlotToShipId(level, owner.m_20148_(), slot, ship.getId());
        AABBic b = ship.getShipAABB();
        host.tick();
        // The position is in the ship's own coordinates, one block up and one along x from the box
        // minimum, which is the middle hull block's top where the repairer was placed.
        return new BlockPos(b.minX() + 1, b.minY() + 1, b.minZ());
    }

    private static ShipRepairerBlockEntity be(BlockPos pos) {
        return (ShipRepairerBlockEntity) level.m_7702_(pos);
    }

    /** Presses the action's button in the repairer menu, opened by the owner first. */
    private static void send(Action action, BlockPos pos) {
        // The menu has to be open for the packet to act; the first test shows that a SCAN sent
        // after closing the menu changes nothing.
        use(owner, pos);
        NetworkHandler.CHANNEL.sendToServer(new C2SShipRepairerActionPacket(action, pos));
    }

    private static String lastActionBar(ServerPlayer p) {
        // Walks the packets sent to the player from newest to oldest and returns the text of the
        // last overlay chat packet, or null if no such packet was sent.
        List<Packet<?>> sent = p.f_8906_.sent;
        for (int i = sent.size() - 1; i >= 0; i--)
            if (sent.get(i) instanceof ClientboundSystemChatPacket c && c.overlay()) return c.content().getString();
        return null;
    }

    private static void use(ServerPlayer p, BlockPos pos) {
        // Uses the block at its centre, clicked on the top face with an empty main hand.
        p.f_8941_.m_7179_(p, level, ItemStack.f_41583_, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
    }

    private static BlockPos scanned(int slot) {
        // Builds a ship bound to the slot and scans it at once, so the test starts with a saved
        // blueprint.
        BlockPos pos = shipWithRepairer(slot);
        send(Action.SCAN, pos);
        return pos;
    }

    @Test
    void onlyTheOwnerOfARegisteredShipWithOneRepairerOpensTheMenu() {
        // Each refusal gives its own action-bar message: a repairer that is not on a ship, a ship
        // with no registered slot, a player other than the owner, and a ship holding more than one
        // repairer.
        BlockPos offShip = new BlockPos(-50, 64, 0);
        level.m_7731_(offShip, ModBlocks.SHIP_REPAIRER.get().m_49966_(), 3);
        use(owner, offShip);
        assertEquals("gui.heavybullet.ship_repairer.not_on_ship", lastActionBar(owner));

        use(owner, shipWithRepairer(-1));
        assertEquals("gui.heavybullet.ship_repairer.ship_not_registered", lastActionBar(owner));

        BlockPos pos = shipWithRepairer(0);
        use(other, pos);
        assertEquals("gui.heavybullet.ship_repairer.not_owner", lastActionBar(other));
        assertFalse(other.f_36096_ instanceof ShipRepairerMenu);
        use(owner, pos);
        assertInstanceOf(ShipRepairerMenu.class, owner.f_36096_);
        owner.m_6915_();
        NetworkHandler.CHANNEL.sendToServer(new C2SShipRepairerActionPacket(Action.SCAN, pos));
        assertFalse(be(pos).hasBlueprint(), "no action without the open menu");

        // A second repairer placed above the first gives the ship two repairers, so the menu is
        // refused.
        level.m_7731_(pos.m_7494_(), ModBlocks.SHIP_REPAIRER.get().m_49966_(), 3);
        use(owner, pos);
        assertEquals("gui.heavybullet.ship_repairer.too_many_on_ship", lastActionBar(owner));
    }

    @Test
    void scanSavesTheBlueprintWhichTheOwnerGetsAndPreviewsWhileBlocksAreMissing() {
        // The slot's registered name Flagship becomes the blueprint name, and the .bp file is
        // stored in the owner's blueprint folder.
        ShipRegistryService.setSlotMeta(level, owner.m_20148_(), 1, "", "", "Flagship");
        BlockPos pos = scanned(1);
        ShipRepairerBlockEntity be = be(pos);
        assertEquals("gui.heavybullet.ship_repairer.status.scanning_done", be.getStatus());
        String name = be.getBlueprintName();
        assertEquals("Flagship", name);
        assertTrue(new File(Blueprint.getFileForBlueprints(level, owner.m_20148_()), name + ".bp").isFile());
        assertEquals(owner.m_20148_(), be.getOwner());
        assertEquals(name, ShipBlueprintSavedData.get(level).getForPosition(level, pos).blueprintName);

        // GET_BLUEPRINT gives the client a blueprint item whose nome tag holds the blueprint name.
        send(Action.GET_BLUEPRINT, pos);
        ItemStack cached = ShipRepairerBlueprintClientCache.getCopy();
        assertEquals(nimble.portable_blueprints.init.ModItems.BLUEPRINT.get(), cached.m_41720_());
        assertEquals(name, cached.m_41783_().m_128461_("nome"));

        // With no blocks missing, the preview stays off and the status reads ship healthy.
        send(Action.TOGGLE_PREVIEW, pos);
        assertEquals("gui.heavybullet.ship_repairer.status.ship_healthy", be.getStatus());
        assertFalse(be.isPreviewEnabled());

        // Replacing a neighbouring hull block with f_50016_ damages the ship. The preview can then
        // be turned on, which forces the client preview active, and the next toggle turns both off
        // with a damage detected status.
        level.m_7731_(pos.m_7495_().m_122024_(), Blocks.f_50016_.m_49966_(), 3);
        send(Action.TOGGLE_PREVIEW, pos);
        assertEquals("gui.heavybullet.ship_repairer.status.previewing", be.getStatus());
        assertTrue(be.isPreviewEnabled());
        assertTrue(PBPreviewArbiterClient.isForcedActive());
        send(Action.TOGGLE_PREVIEW, pos);
        assertEquals("gui.heavybullet.ship_repairer.status.damage_detected", be.getStatus());
        assertFalse(be.isPreviewEnabled());
        assertFalse(PBPreviewArbiterClient.isForcedActive());

        send(Action.DISABLE_SLEWING, pos);
        assertEquals("gui.heavybullet.ship_repairer.status.slewing_disassembly_done", be.getStatus());
    }

    @Test
    void aRescanAfterTheHullGrewAtItsMinimumCornerListsNothingOnTheIntactShip() {
        BlockPos pos = scanned(0);
        // Adds a hull block two steps from the block under the repairer, one past the end of the
        // row, so the ship grows at its minimum corner. The rescan still lines up with the ship
        // and lists nothing missing.
        level.m_7731_(pos.m_7495_().m_122025_(2), hull().m_49966_(), 3);
        send(Action.SCAN, pos);
        assertEquals("gui.heavybullet.ship_repairer.status.scanning_done", be(pos).getStatus());
        assertEquals(List.of(), be(pos).getMissingListClient());
    }

    private static ShipRepairerBlockEntity damagedWithEnergy(BlockPos pos, int energy) {
        ShipRepairerBlockEntity be = be(pos);
        // Fills the repairer's energy through the Forge energy capability, then removes one hull
        // block so there is something to repair.
        be.getCapability(ForgeCapabilities.ENERGY, null).orElse(null).receiveEnergy(energy, false);
        level.m_7731_(pos.m_7495_().m_122024_(), Blocks.f_50016_.m_49966_(), 3);
        return be;
    }

    @Test
    void repairQueuesTheBlueprintSpendsEnergyFeedsFromStorageAndEndsWhenNothingIsMissing() {
        BlockPos pos = scanned(0);
        ShipRepairerBlockEntity be = damagedWithEnergy(pos, 10000);
        send(Action.START_REPAIR, pos);
        assertTrue(be.isRepairing());
        assertEquals("gui.heavybullet.ship_repairer.status.repairing", be.getStatus());
        // The newest queued structure carries the blueprint name, with the repairer's current
        // anchor as its offset.
        Blueprint.BlueprintStructure queued = Blueprint.structureDaFare.get(Blueprint.structureDaFare.size() - 1);
        assertEquals(be.getBlueprintName(), queued.bd.nome);
        assertEquals(be.getCurrentAnchor(), queued.bd.offset);

        host.tick(4);
        // Four ticks cost 80 each, so 10000 - 320 = 9680 is left, and the block state shows
        // REPAIRING while the repair runs.
        assertEquals(10000 - 4 * 80, be.getEnergyStored());
        assertTrue(level.m_8055_(pos).m_61143_(ShipRepairerBlock.REPAIRING));

        // Taking from storage is spaced out: with 2 items in slot 3, one is taken, a second take
        // right away fails, and after four more ticks the last one is taken. An item type that is
        // not stored is refused.
        be.getItemsDirect().setStackInSlot(3, new ItemStack(ModItems.SHIP_REPAIRER.get(), 2));
        assertTrue(be.tryConsumeOneItemFromStorage(ModItems.SHIP_REPAIRER.get()));
        assertEquals(1, be.getItemsDirect().getStackInSlot(3).m_41613_());
        assertFalse(be.tryConsumeOneItemFromStorage(ModItems.SHIP_REPAIRER.get()));
        host.tick(4);
        assertFalse(be.tryConsumeOneItemFromStorage(ModItems.RADAR.get()));
        assertTrue(be.tryConsumeOneItemFromStorage(ModItems.SHIP_REPAIRER.get()));
        assertTrue(be.getItemsDirect().getStackInSlot(3).m_41619_());

        // Putting the hull block back ends the repair on the next tick, and storage is not drawn
        // from after that.
        level.m_7731_(pos.m_7495_().m_122024_(), hull().m_49966_(), 3);
        host.tick();
        assertFalse(be.isRepairing());
        assertEquals("gui.heavybullet.ship_repairer.status.repair_done", be.getStatus());
        assertFalse(be.tryConsumeOneItemFromStorage(ModItems.SHIP_REPAIRER.get()));

        // A new start on an intact ship reports healthy. After the ship is damaged again, the
        // start is refused with a cooldown status.
        send(Action.START_REPAIR, pos);
        assertEquals("gui.heavybullet.ship_repairer.status.ship_healthy", be.getStatus());
        level.m_7731_(pos.m_7495_().m_122024_(), Blocks.f_50016_.m_49966_(), 3);
        send(Action.START_REPAIR, pos);
        assertFalse(be.isRepairing());
        assertEquals("gui.heavybullet.ship_repairer.status.cooldown_active", be.getStatus());
    }

    @Test
    void aBrokenBlockIsMissingAsItsItemAndARepairWithoutItStopsForLackOfMaterials() {
        BlockPos pos = shipWithRepairer(0);
        // A radar is placed at the spot beside the block under the repairer before the scan and
        // removed afterwards. The missing list then names the radar item in the form
        // M|id|count|display name.
        level.m_7731_(pos.m_7495_().m_122024_(), ModBlocks.RADAR.get().m_49966_(), 3);
        send(Action.SCAN, pos);
        ShipRepairerBlockEntity be = damagedWithEnergy(pos, 10000);
        send(Action.TOGGLE_PREVIEW, pos);
        String radar = new ItemStack(ModItems.RADAR.get()).m_41786_().getString();
        assertEquals(List.of("M|heavybullet:radar|1|" + radar), be.getMissingListClient().stream().map(Component::getString).toList());

        // With the stall timeout at 5 seconds and no radar in storage, 102 ticks (just over 100
        // ticks, or 5 seconds at 20 ticks a second) stop the repair for lack of materials.
        ModConfigHandler.COMMON.shipRepairerStallTimeoutSeconds.set(5);
        send(Action.START_REPAIR, pos);
        host.tick(102);
        assertFalse(be.isRepairing());
        assertEquals("gui.heavybullet.ship_repairer.status.repair_materials_lack", be.getStatus());
    }

    @Test
    void repairStopsOnRequestAndForLackOfEnergy() {
        BlockPos pos = scanned(0);
        ShipRepairerBlockEntity be = damagedWithEnergy(pos, 10000);
        send(Action.START_REPAIR, pos);
        // STOP_REPAIR ends the running repair with the stopped status.
        send(Action.STOP_REPAIR, pos);
        assertFalse(be.isRepairing());
        assertEquals("gui.heavybullet.ship_repairer.status.repair_stopped", be.getStatus());

        pos = scanned(0);
        // With only 100 energy, four ticks at 80 each run out the store: the repair stops, the
        // store reads 0, and the status reports lack of energy.
        be = damagedWithEnergy(pos, 100);
        send(Action.START_REPAIR, pos);
        assertTrue(be.isRepairing());
        host.tick(4);
        assertFalse(be.isRepairing());
        assertEquals(0, be.getEnergyStored());
        assertEquals("gui.heavybullet.ship_repairer.status.repair_energy_lack", be.getStatus());

        pos = scanned(0);
        // With no energy at all, START_REPAIR does not begin a repair.
        be = damagedWithEnergy(pos, 0);
        send(Action.START_REPAIR, pos);
        assertFalse(be.isRepairing());
        assertEquals("gui.heavybullet.ship_repairer.status.repair_energy_lack", be.getStatus());
    }
}
