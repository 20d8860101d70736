/*
 * Tests the lock target kept for a ship. getOrCreate places an invisible-flagged armor stand at
 * the ship's centre, and the stand follows the ship on the next tick after the ship moves.
 * Repeated calls return the same stand until its time to live has passed; after that the stand is
 * no longer alive and a new one is made. The test also checks that a copy carrying the stand's
 * persistent data is refused by the level.
 */
package com.misator.heavybullet.shiplock;

import com.misator.heavybullet.ModBlocks;
import com.misator.heavybullet.TestHost;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.StandInHost;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;
import org.valkyrienskies.core.api.ships.ServerShip;
import org.valkyrienskies.core.api.ships.properties.ShipTransform;
import org.valkyrienskies.core.impl.game.ships.ShipData;
import org.valkyrienskies.core.impl.game.ships.ShipTransformImpl;
import org.valkyrienskies.mod.common.assembly.ShipAssembler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ShipLockTargetManagerTest {
    @Test
    void theTargetFollowsTheShipCentreAndIsDiscardedAfterItsTimeToLive() throws Exception {
        StandInHost host = TestHost.start(Dist.DEDICATED_SERVER);
        ServerLevel level = host.server.m_129880_(Level.f_46428_);
        Set<BlockPos> blocks = new LinkedHashSet<>();
        // A three-block row from x 10 to 12 at y 64, which puts the stand at x 11 and y 64.
        for (int dx = 0; dx < 3; dx++) blocks.add(new BlockPos(10 + dx, 64, 0));
        for (BlockPos p : blocks) level.m_7731_(p, ModBlocks.SHIP_REPAIRER_ROTOR.get().m_49966_(), 3);
        ServerShip ship = ShipAssembler.assembleToShip(level, blocks, 1.0);

        ArmorStand stand = ShipLockTargetManager.getOrCreate(level, ship.getId());
        assertTrue(stand.m_20145_());
        assertEquals(11.0, stand.m_20185_(), 1e-9);
        assertEquals(64.0, stand.m_20186_(), 1e-9);
        // A fresh stand is given every persistent-data key of the managed stand, as if it had been
        // reloaded with its chunk; adding it to the level returns false.
        ArmorStand saved = new ArmorStand(EntityType.f_20529_, level);
        stand.getPersistentData().m_128431_().forEach(k -> saved.getPersistentData().m_128365_(k, stand.getPersistentData().m_128423_(k)));
        assertFalse(level.m_7967_(saved), "a stand saved with its chunk is refused when the chunk loads");

        // Moves the ship 20 blocks up by replacing its transform with the same one shifted in
        // world position. After one tick the stand's y follows from 64 to 84, and getOrCreate
        // still returns the same stand.
        ShipTransform t = ship.getTransform();
        ((ShipData) ship).unsafeSetTransform(ShipTransformImpl.Companion.create(new Vector3d(t.getPositionInWorld()).add(0, 20, 0),
                t.getPositionInShip(), t.getShipToWorldRotation(), t.getShipToWorldScaling()));
        host.tick();
        assertEquals(84.0, stand.m_20186_(), 1e-9);
        assertSame(stand, ShipLockTargetManager.getOrCreate(level, ship.getId()));

        // 301 more ticks pass the time to live: the old stand is no longer alive, and getOrCreate
        // builds a different one.
        host.tick(301);
        assertFalse(stand.m_6084_());
        assertNotSame(stand, ShipLockTargetManager.getOrCreate(level, ship.getId()));
    }
}
