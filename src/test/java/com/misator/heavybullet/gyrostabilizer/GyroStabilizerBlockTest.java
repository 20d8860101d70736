/*
 * Checks gyro stabilizer power and energy use on Valkyrien Skies ships. Gyros are placed, a block
 * returning 15 is put next to some, part of the layout is assembled into a ship, and the gyros are
 * charged through the Forge energy capability. After server ticks it checks each gyro's POWERED
 * state, its stored energy, and the active count kept in the ship's GyroStabilizerAttachment. A
 * physics tick resets that count to 0 and the next server tick rebuilds it. The test ends with the
 * capability's behaviour under a lowered energy cap and after the block entity is removed.
 */
package com.misator.heavybullet.gyrostabilizer;

import com.misator.heavybullet.ModBlocks;
import com.misator.heavybullet.TestHost;
import com.misator.heavybullet.config.ModConfigHandler;

import java.lang.reflect.Field;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fml.StandInHost;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;
import org.valkyrienskies.core.api.ships.ServerShip;
import org.valkyrienskies.mod.common.ValkyrienSkiesMod;
import org.valkyrienskies.mod.common.assembly.ShipAssembler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GyroStabilizerBlockTest {
    /**
     * Test-only block whose m_6378_ returns 15 for any position and side. It is placed between a
     * and b, and beside world.
     */
    static final Block REDSTONE = new Block(BlockBehaviour.Properties.m_284310_()) {
        @Override
        public int m_6378_(BlockState state, BlockGetter level, BlockPos pos, Direction dir) {
            return 15;
        }
    };

    @Test
    void poweredGyrosOnAShipPayEnergyAndGiveTheirCountToTheShip() throws Exception {
        StandInHost host = TestHost.start(Dist.DEDICATED_SERVER);
        ServerLevel level = host.server.m_129880_(Level.f_46428_);
        // a and b flank (1, 64, 0). idle at (0, 64, 2) is not next to that block. world at (10,
        // 64, 0) has its own block at x 11 but is never assembled into the ship.
        BlockPos a = new BlockPos(0, 64, 0), b = new BlockPos(2, 64, 0), idle = new BlockPos(0, 64, 2), world = new BlockPos(10, 64, 0);
        for (BlockPos p : new BlockPos[] {a, b, idle, world}) level.m_7731_(p, ModBlocks.GYRO_STABILIZER.get().m_49966_(), 3);
        level.m_7731_(new BlockPos(1, 64, 0), REDSTONE.m_49966_(), 3);
        level.m_7731_(new BlockPos(11, 64, 0), REDSTONE.m_49966_(), 3);
        // The world gyro is charged before assembly because it stays where it is. The ship gyros
        // are charged only after their positions are remapped.
        charge(level, world, 1000);
        ServerShip ship = ShipAssembler.assembleToShip(level, Set.of(a, b, idle, new BlockPos(1, 64, 0)), 1.0);
        // After assembly the blocks live in ship coordinates, so a, b and idle are converted
        // before any further block lookup.
        a = onShip(ship, a);
        b = onShip(ship, b);
        idle = onShip(ship, idle);
        charge(level, a, 1000);
        charge(level, b, 50);
        charge(level, idle, 1000);

        host.tick(2);
        assertTrue(powered(level, a) && powered(level, b));
        assertEquals(2, count(ship));
        // Each powered tick costs 21: two ticks take 42 from a's 1000.
        assertEquals(1000 - 2 * 21, energy(level, a));
        ValkyrienSkiesMod.physTick(0.05);
        // The physics tick resets the active count until the next server tick counts the gyros
        // again.
        assertEquals(0, count(ship));

        host.tick();
        assertTrue(powered(level, a));
        assertFalse(powered(level, b));
        // b held 50 and paid 42, leaving 8. That is below the 21 a tick needs, so b turns off and
        // only a is counted.
        assertEquals(8, energy(level, b));
        assertEquals(1, count(ship));
        assertFalse(powered(level, idle));
        // idle is not beside the block, so it stays off and keeps its full 1000.
        assertEquals(1000, energy(level, idle));
        assertFalse(powered(level, world));
        // Power beside a gyro that is not on a ship neither turns it on nor drains it.
        assertEquals(1000, energy(level, world));

        // Under a lowered capacity a full gyro takes nothing, and a removed gyro offers no energy.
        ModConfigHandler.COMMON.gyroStabilizerMaxEnergy.set(10);
        IEnergyStorage storage = level.m_7702_(world).getCapability(ForgeCapabilities.ENERGY, Direction.UP).orElse(null);
        assertEquals(0, storage.receiveEnergy(100, true));
        LazyOptional<IEnergyStorage> cap = level.m_7702_(world).getCapability(ForgeCapabilities.ENERGY, Direction.UP);
        // The capability was fetched before removal, and removing the block entity invalidates it.
        level.m_7471_(world, false);
        assertFalse(cap.isPresent());
    }

    private static BlockPos onShip(ServerShip ship, BlockPos p) {
        // Maps the block's centre through the ship's world-to-ship transform to find where the
        // assembled block now sits.
        Vector3d v = ship.getTransform().getWorldToShip().transformPosition(new Vector3d(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5));
        return BlockPos.m_274561_(v.x, v.y, v.z);
    }

    private static void charge(ServerLevel level, BlockPos p, int fe) {
        // Charges from the UP side. Does nothing if the capability is absent.
        level.m_7702_(p).getCapability(ForgeCapabilities.ENERGY, Direction.UP).ifPresent(e -> e.receiveEnergy(fe, false));
    }

    private static int energy(ServerLevel level, BlockPos p) {
        return ((GyroStabilizerBlockEntity) level.m_7702_(p)).getEnergyStored();
    }

    private static boolean powered(ServerLevel level, BlockPos p) {
        return level.m_8055_(p).m_61143_(GyroStabilizerBlock.POWERED);
    }

    private static int count(ServerShip ship) throws ReflectiveOperationException {
        // activeGyroCount is private, so the test reads it by reflection from the ship's
        // attachment.
        Field f = GyroStabilizerAttachment.class.getDeclaredField("activeGyroCount");
        f.setAccessible(true);
        return f.getInt(((org.valkyrienskies.core.api.ships.LoadedServerShip) ship).getAttachment(GyroStabilizerAttachment.class));
    }
}
