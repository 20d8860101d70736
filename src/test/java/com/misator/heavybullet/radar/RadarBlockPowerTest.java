/*
 * Checks, tick by tick, when a radar block on a ship reports POWERED and how much energy it draws.
 * It needs stored energy, a player holding an interface bound to it, a mode other than OFF, and a
 * ship mass that passes the minimum for that mode. One test builds a ship from the radar and three
 * hull blocks and binds an interface. It then changes energy, mode packets, mass minimums and the
 * held item between ticks. Every assertion depends on the state left by the step before.
 */
package com.misator.heavybullet.radar;

import com.misator.heavybullet.ModBlocks;
import com.misator.heavybullet.ModItems;
import com.misator.heavybullet.TestHost;
import com.misator.heavybullet.config.ModConfigHandler;
import com.misator.heavybullet.network.NetworkHandler;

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
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fml.StandInHost;
import net.minecraftforge.network.simple.SimpleChannel;
import org.joml.Vector3i;
import org.junit.jupiter.api.Test;
import org.valkyrienskies.core.impl.game.ships.ShipData;
import org.valkyrienskies.core.impl.game.ships.ShipObjectServerWorld;
import org.valkyrienskies.mod.common.VSGameUtilsKt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RadarBlockPowerTest {
    /**
     * Shared with powered() and bind(); set by the test before either is used.
     */
    static ServerLevel level;
    static BlockPos pos;

    private static boolean powered() {
        // Reads the POWERED property of the block state at pos.
        return level.m_8055_(pos).m_61143_(RadarBlock.POWERED);
    }

    private static void mode(ServerPlayer p, RadarScanMode mode) {
        SimpleChannel.clientPlayer = p;
        NetworkHandler.CHANNEL.sendToServer(new RadarModePacket(mode));
    }

    private static void bind(ServerPlayer p) {
        ItemStack stack = new ItemStack(ModItems.RADAR_INTERFACE.get());
        p.m_21008_(InteractionHand.MAIN_HAND, stack);
        // Using the held interface on the radar's top face binds the stack to pos.
        stack.m_41720_().m_6225_(new UseOnContext(p, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false)));
    }

    @Test
    void theRadarIsPoweredOnlyWithEnergyAControllerAndAModeTheShipsMassAllows() throws Exception {
        StandInHost host = TestHost.start(Dist.DEDICATED_SERVER);
        level = host.server.m_129880_(Level.f_46428_);
        ModConfigHandler.COMMON.radarBlockMinMassPassive.set(300);
        ModConfigHandler.COMMON.radarBlockMinMassActive.set(600);
        int passive = ModConfigHandler.COMMON.radarBlockPassiveEnergyPerTick.get();
        int active = ModConfigHandler.COMMON.radarBlockActiveEnergyPerTick.get();
        ShipObjectServerWorld ships = ShipObjectServerWorld.of(level);
        // Ship at scale 1.0; its blocks are placed around the shipyard center that follows, not at
        // 0, 80, 0.
        ShipData ship = (ShipData) ships.createNewShipAtBlock(new Vector3i(0, 80, 0), false, 1.0, VSGameUtilsKt.getDimensionId(level));
        Vector3i c = ships.shipyardCenter(ship);
        pos = new BlockPos(c.x, c.y, c.z);
        // Three hull blocks under the radar. The later mass minimums show that this ship passes
        // 400 and fails 500.
        for (int i = 0; i < 3; i++) level.m_7731_(new BlockPos(c.x + i, c.y - 1, c.z), Blocks.f_50375_.m_49966_(), 3);
        level.m_7731_(pos, ModBlocks.RADAR.get().m_49966_(), 3);
        IEnergyStorage energy = level.m_7702_(pos).getCapability(ForgeCapabilities.ENERGY, Direction.NORTH).orElse(null);
        ServerPlayer alex = host.login("Alex");
        bind(alex);
        mode(alex, RadarScanMode.PASSIVE);

        host.tick();
        // PASSIVE mode and a bound interface do not power the block while its buffer is empty.
        assertFalse(powered());

        energy.receiveEnergy(1000, false);
        mode(alex, RadarScanMode.OFF);
        host.tick();
        assertFalse(powered());
        // In OFF mode the block draws nothing.
        assertEquals(1000, energy.getEnergyStored());

        mode(alex, RadarScanMode.PASSIVE);
        // Two ticks in PASSIVE cost twice the passive per-tick energy.
        host.tick(2);
        assertTrue(powered());
        assertEquals(1000 - 2 * passive, energy.getEnergyStored());

        mode(alex, RadarScanMode.ACTIVE);
        host.tick();
        // ACTIVE needs a mass of 600 here, which the ship lacks, so the block loses power and
        // draws nothing that tick.
        assertFalse(powered());
        assertEquals(1000 - 2 * passive, energy.getEnergyStored());

        ModConfigHandler.COMMON.radarBlockMinMassActive.set(400);
        host.tick();
        assertTrue(powered());
        // Lowering the active minimum to 400 powers the block, and one active tick is charged.
        assertEquals(1000 - 2 * passive - active, energy.getEnergyStored());

        ModConfigHandler.COMMON.radarBlockMinMassPassive.set(500);
        ModConfigHandler.COMMON.radarBlockMinMassActive.set(600);
        mode(alex, RadarScanMode.PASSIVE);
        host.tick();
        // With the passive minimum at 500, PASSIVE fails the mass check as well.
        assertFalse(powered());

        ModConfigHandler.COMMON.radarBlockMinMassActive.set(400);
        mode(alex, RadarScanMode.ACTIVE);
        // Emptying the main hand removes the controller, so even a mode the mass allows leaves the
        // block unpowered.
        alex.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        host.tick();
        assertFalse(powered());

        host.logout(alex);
        // After logging back in and binding again, no mode has been sent, so the block stays off.
        alex = host.login("Alex");
        bind(alex);
        host.tick();
        assertFalse(powered());

        mode(alex, RadarScanMode.ACTIVE);
        // Leaves active + 1 energy. The second tick still reports powered while the store ends at
        // 0, and the tick after that switches the block off.
        energy.extractEnergy(energy.getEnergyStored() - active - 1, false);
        host.tick(2);
        assertTrue(powered());
        assertEquals(0, energy.getEnergyStored());
        host.tick();
        assertFalse(powered());
    }
}
