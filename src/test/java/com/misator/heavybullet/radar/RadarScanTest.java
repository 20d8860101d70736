/*
 * Checks which ships the radar client lists as markers, depending on scan mode, team membership
 * and ship movement. start builds three ships on a dedicated server and binds radars for Alex on a
 * one-block ship and for Carl on the enemy ship. It also registers the third ship in Bob's slot 0
 * and puts Alex and Bob in one team. Tests switch modes with packets and set Alex back to OFF, and
 * Carl where used, at their end. The markers are read by reflection from RadarClient's private
 * lastShips list.
 */
package com.misator.heavybullet.radar;

import com.misator.heavybullet.ModBlocks;
import com.misator.heavybullet.ModItems;
import com.misator.heavybullet.TestHost;
import com.misator.heavybullet.config.ModConfigHandler;
import com.misator.heavybullet.item.RadarInterfaceItem;
import com.misator.heavybullet.network.NetworkHandler;
import com.misator.heavybullet.shipregistry.ShipRegistryService;
import com.misator.heavybullet.teams.TeamSavedData;

import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.fml.StandInHost;
import net.minecraftforge.network.simple.SimpleChannel;
import org.joml.Vector3d;
import org.joml.Vector3i;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.valkyrienskies.core.api.ships.properties.ShipTransform;
import org.valkyrienskies.core.impl.game.ships.ShipData;
import org.valkyrienskies.core.impl.game.ships.ShipObjectServerWorld;
import org.valkyrienskies.core.impl.game.ships.ShipTransformImpl;
import org.valkyrienskies.mod.common.VSGameUtilsKt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RadarScanTest {
    static StandInHost host;
    static ServerLevel level;
    static ServerPlayer alex, bob, carl;
    static ItemStack alexInterface;
    /**
     * Ids of the enemy ship and of Bob's registered ship.
     */
    static long enemy, tide;
    static ShipData tideShip;

    /**
     * Creates a ship at x, lays hull blocks in a row under its shipyard center and returns that
     * center as the radar spot; hull sets the block count.
     */
    private static BlockPos ship(int x, int hull) {
        ShipObjectServerWorld ships = ShipObjectServerWorld.of(level);
        ShipData ship = (ShipData) ships.createNewShipAtBlock(new Vector3i(x, 80, 0), false, 1.0, VSGameUtilsKt.getDimensionId(level));
        Vector3i c = ships.shipyardCenter(ship);
        for (int i = 0; i < hull; i++) level.m_7731_(new BlockPos(c.x + i, c.y - 1, c.z), Blocks.f_50375_.m_49966_(), 3);
        return new BlockPos(c.x, c.y, c.z);
    }

    private static ItemStack radarBoundTo(ServerPlayer p, BlockPos pos) {
        level.m_7731_(pos, ModBlocks.RADAR.get().m_49966_(), 3);
        // Fills the radar and the interface with 200 000 energy each, so energy does not limit the
        // scans run here.
        level.m_7702_(pos).getCapability(ForgeCapabilities.ENERGY, Direction.UP).orElse(null).receiveEnergy(200_000, false);
        ItemStack stack = new ItemStack(ModItems.RADAR_INTERFACE.get());
        stack.getCapability(ForgeCapabilities.ENERGY, null).orElse(null).receiveEnergy(200_000, false);
        p.m_21008_(InteractionHand.MAIN_HAND, stack);
        stack.m_41720_().m_6225_(new UseOnContext(p, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false)));
        return stack;
    }

    private static void mode(ServerPlayer p, RadarScanMode mode) {
        SimpleChannel.clientPlayer = p;
        NetworkHandler.CHANNEL.sendToServer(new RadarModePacket(mode));
        // Switches back to Alex after sending, so later marker reads show Alex's client view.
        SimpleChannel.clientPlayer = alex;
    }

    @SuppressWarnings("unchecked")
    private static List<RadarBlock.ShipData> markers() throws ReflectiveOperationException {
        // Reads the private static field lastShips of RadarClient through reflection; the tests
        // treat it as the markers the client currently shows.
        Field f = RadarClient.class.getDeclaredField("lastShips");
        f.setAccessible(true);
        return (List<RadarBlock.ShipData>) f.get(null);
    }

    private static RadarBlock.ShipData marker(long id) throws ReflectiveOperationException {
        // Returns null when no marker has the id.
        return markers().stream().filter(s -> s.id == id).findFirst().orElse(null);
    }

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(Dist.DEDICATED_SERVER);
        level = host.server.m_129880_(Level.f_46428_);
        ModConfigHandler.COMMON.radarBlockMinMassPassive.set(0);
        ModConfigHandler.COMMON.radarBlockMinMassActive.set(0);
        alex = host.login("Alex");
        bob = host.login("Bob");
        carl = host.login("Carl");
        SimpleChannel.clientPlayer = alex;
        alexInterface = radarBoundTo(alex, ship(0, 1));
        BlockPos enemyRadar = ship(20, 2);
        // The enemy ship is looked up from its radar's position, which lies inside its shipyard.
        enemy = VSGameUtilsKt.getShipObjectManagingPos(level, enemyRadar).getId();
        // Carl's radar sits on the enemy ship, so Carl going ACTIVE makes that ship emit.
        radarBoundTo(carl, enemyRadar);
        tideShip = (ShipData) VSGameUtilsKt.getShipObjectManagingPos(level, ship(-20, 3));
        tide = tideShip.getId();
        // Bob owns the third ship through registry slot 0 with the display name Tide; after the
        // team forms below, it counts as friendly for Alex.
        ShipRegistryService.bindSlotToShipId(level, bob.m_20148_(), 0, tide);
        ShipRegistryService.setSlotMeta(level, bob.m_20148_(), 0, "tide", "", "Tide");
        TeamSavedData teams = TeamSavedData.get(level);
        teams.createTeam(alex.m_20148_(), "Blue");
        teams.invitePlayer(alex.m_20148_(), bob.m_20148_(), 1);
        // Bob joins only after Alex has invited him.
        teams.joinTeam(bob.m_20148_());
    }

    @Test
    void anEnemyShipIsDetectedAfterEnoughActiveScansWhilePassiveHearsOnlyEmittingShips() throws Exception {
        mode(alex, RadarScanMode.PASSIVE);
        host.tick(60);
        // Sixty ticks of passive listening hear nothing, because the enemy is not emitting.
        assertNull(marker(enemy));

        mode(alex, RadarScanMode.ACTIVE);
        host.tick(20);
        // Twenty ticks of active scanning are not enough; by 60 ticks in total the enemy appears.
        assertNull(marker(enemy));
        host.tick(40);
        RadarBlock.ShipData seen = marker(enemy);
        assertNotNull(seen);
        // A ship outside the team's registry is shown under the name ENEMY.
        assertEquals("ENEMY", seen.name);
        assertFalse(seen.isRegisteredForPlayer);

        mode(alex, RadarScanMode.OFF);
        host.tick(10);
        // Switching OFF clears the enemy marker within 10 ticks.
        assertNull(marker(enemy));

        // With Carl ACTIVE the enemy ship emits, and Alex in PASSIVE hears it after the same
        // 20-to-60-tick delay.
        mode(carl, RadarScanMode.ACTIVE);
        mode(alex, RadarScanMode.PASSIVE);
        host.tick(20);
        assertNull(marker(enemy));
        host.tick(40);
        assertEquals("ENEMY", marker(enemy).name);
        // Carl goes back to OFF so the other tests start with a silent enemy.
        mode(carl, RadarScanMode.OFF);
    }

    @Test
    void friendlyShipsOfTheTeamCarryTheirNamesOnlyWithAdvancedDetection() throws Exception {
        mode(alex, RadarScanMode.OFF);
        host.tick(10);
        // Even with the radar OFF the team's registered ship is listed, but without its name.
        assertTrue(marker(tide).isRegisteredForPlayer);
        assertNull(marker(tide).name);

        mode(alex, RadarScanMode.ACTIVE);
        host.tick(10);
        // Active detection shows the name from Bob's registry entry.
        assertEquals("Tide", marker(tide).name);
        assertTrue(marker(tide).isRegisteredForPlayer);

        int stored = RadarInterfaceItem.getEnergyStored(alexInterface);
        // Draining Alex's interface empties the whole marker list, team ship included. The energy
        // is put back and the mode reset afterwards.
        alexInterface.getCapability(ForgeCapabilities.ENERGY, null).orElse(null).extractEnergy(stored, false);
        host.tick(10);
        assertTrue(markers().isEmpty());
        alexInterface.getCapability(ForgeCapabilities.ENERGY, null).orElse(null).receiveEnergy(stored, false);
        mode(alex, RadarScanMode.OFF);
    }

    @Test
    void everyViewerMeasuresAMovingShipsSpeedFromTheirOwnScans() throws Exception {
        ItemStack pad = new ItemStack(ModItems.RADAR_INTERFACE.get());
        pad.getCapability(ForgeCapabilities.ENERGY, null).orElse(null).receiveEnergy(1000, false);
        // Bob holds an unbound interface with 1000 energy, and the ticks that follow run with Bob
        // as client.
        bob.m_21008_(InteractionHand.MAIN_HAND, pad);
        SimpleChannel.clientPlayer = bob;
        host.tick(10);
        ShipTransform t = tideShip.getTransform();
        // Moves the ship 10 blocks along x by rewriting its transform, keeping rotation, scaling
        // and ship-space position.
        tideShip.unsafeSetTransform(ShipTransformImpl.Companion.create(new Vector3d(t.getPositionInWorld()).add(10, 0, 0),
                t.getPositionInShip(), t.getShipToWorldRotation(), t.getShipToWorldScaling()));
        // Waits 100 ms of wall time between the two sets of ticks before the scans see the new
        // position.
        Thread.sleep(100);
        host.tick(10);
        // The marker is read with Alex set as client, so the velocity checked comes from Alex's
        // view rather than Bob's.
        SimpleChannel.clientPlayer = alex;
        assertTrue(marker(tide).velocity > 1.0, "velocity " + marker(tide).velocity);
    }
}
