/*
 * Tests ship archives in the shared level started once in start. One test archives a ship by id,
 * checks its stored corner, and places the archive back into the world as plain blocks. The other
 * test archives and deletes a ship, then spawns the archive as a new ship. Each test builds its
 * own small L-shaped ship at a different x, so the two ships do not overlap.
 */
package com.misator.heavybullet.shiparchive;

import com.misator.heavybullet.ModBlocks;
import com.misator.heavybullet.TestHost;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import org.joml.primitives.AABBic;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.valkyrienskies.core.api.ships.ServerShip;
import org.valkyrienskies.core.impl.game.ships.ShipObjectServerWorld;
import org.valkyrienskies.mod.common.assembly.ShipAssembler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ShipArchiveServiceTest {
    static ServerLevel level;

    @BeforeAll
    static void start() throws Exception {
        level = TestHost.start(Dist.DEDICATED_SERVER).server.m_129880_(Level.f_46428_);
    }

    /**
     * Four rotor blocks, three in a row along x at y 64 and one on top of the first, are set in
     * the world and then assembled into a ship at scale 1.0.
     */
    private static ServerShip ship(int x) {
        Set<BlockPos> blocks = new LinkedHashSet<>();
        for (int dx = 0; dx < 3; dx++) blocks.add(new BlockPos(x + dx, 64, 0));
        blocks.add(new BlockPos(x, 65, 0));
        for (BlockPos p : blocks) level.m_7731_(p, ModBlocks.SHIP_REPAIRER_ROTOR.get().m_49966_(), 3);
        return ShipAssembler.assembleToShip(level, blocks, 1.0);
    }

    @Test
    void anArchivedShipIsListedAndPlacedBackWithItsCornerAndThePlacedArchiveIsDropped() {
        ServerShip ship = ship(0);
        AABBic b = ship.getShipAABB();
        // The requested name is normalised: spaces and the hash sign are dropped and letters are
        // lower-cased, so " My Hull #1" is stored as myhull1.
        ShipArchiveService.ArchiveResult ar = ShipArchiveService.archiveShipById(level, ship.getId(), " My Hull #1", "test");
        assertTrue(ar.ok());
        assertEquals("myhull1", ar.name());
        assertTrue(ShipArchiveService.listArchives(level).contains("myhull1"));
        // The stored corner lies one block below the ship's bounding-box minimum on each axis.
        assertEquals(new BlockPos(b.minX() - 1, b.minY() - 1, b.minZ() - 1), ShipTemplatePivotTag.readCornerShipLocal(level, "myhull1"));

        // Placing at (100, 70, 100) maps the stored corner to that point, so the box minimum lands
        // at offset (1, 1, 1). The row then fills x offsets 1 to 3 at y offset 1, the top block
        // sits at (1, 2, 1), and (2, 2, 1) stays air.
        BlockPos at = new BlockPos(100, 70, 100);
        assertTrue(ShipArchiveService.placeArchiveToWorld(level, "myhull1", at, null, null, true, "test"));
        assertSame(ModBlocks.SHIP_REPAIRER_ROTOR.get(), level.m_8055_(at.m_7918_(1, 1, 1)).m_60734_());
        assertSame(ModBlocks.SHIP_REPAIRER_ROTOR.get(), level.m_8055_(at.m_7918_(3, 1, 1)).m_60734_());
        assertSame(ModBlocks.SHIP_REPAIRER_ROTOR.get(), level.m_8055_(at.m_7918_(1, 2, 1)).m_60734_());
        assertTrue(level.m_8055_(at.m_7918_(2, 2, 1)).m_60795_());
        // Placing with the true flag removes the archive from the list, and a name that was never
        // archived places nothing and returns false.
        assertFalse(ShipArchiveService.listArchives(level).contains("myhull1"));
        assertFalse(ShipArchiveService.placeArchiveToWorld(level, "nosuch", at, null, null, false, "test"));
    }

    @Test
    void archiveAndDeleteRemovesTheShipAndItsArchiveSpawnsAsANewShip() {
        ServerShip ship = ship(20);
        // An empty name falls back to ship_ followed by the ship id and a suffix. With ONE_SHOT
        // retention the ship is gone from the ship world, but its archive is still found as the
        // latest one for that id.
        ShipArchiveService.ArchiveResult ar = ShipArchiveService.archiveAndDelete(level, ship, "", "test", ShipArchiveService.Retention.ONE_SHOT);
        assertTrue(ar.ok());
        assertTrue(ar.name().startsWith("ship_" + ship.getId() + "_"));
        assertNull(ShipObjectServerWorld.of(level).getAllShips().getById(ship.getId()));
        assertEquals(ar.name(), ShipArchiveService.findLatestArchiveNameByShipId(level, ship.getId()));

        ServerShip spawned = ShipArchiveService.spawnArchiveAsShip(level, ar.name(), new BlockPos(0, 80, 0), true, "test");
        // The spawned ship has a mass of 400 for its four rotor blocks.
        assertEquals(400.0, spawned.getInertiaData().getMass());
    }
}
