/*
 * Checks two Point Blank hooks on a dedicated server. First, a bullet BlockHitEvent breaks only
 * the block registered under the vs_tournament id and leaves the mod's rotor block in place.
 * Second, a missile spawned while ShipTrajectoryTracker is tracking a ship has its target moved
 * with that ship. The test assembles a three-block ship and moves it by rewriting its transform
 * before a tick. A projectile spawned before tracking began shows that untracked targets stay put.
 */
package com.misator.heavybullet.pointblank;

import com.misator.heavybullet.ModBlocks;
import com.misator.heavybullet.TestHost;
import com.misator.heavybullet.config.ModConfigHandler;
import com.vicmatskiv.pointblank.entity.SlowProjectile;
import com.vicmatskiv.pointblank.event.BlockHitEvent;
import com.vicmatskiv.pointblank.util.Trajectory;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.StandInHost;
import net.minecraftforge.registries.ForgeRegistries;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;
import org.valkyrienskies.core.api.ships.ServerShip;
import org.valkyrienskies.core.api.ships.properties.ShipTransform;
import org.valkyrienskies.core.impl.game.ships.ShipData;
import org.valkyrienskies.core.impl.game.ships.ShipTransformImpl;
import org.valkyrienskies.mod.common.assembly.ShipAssembler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PointBlankIntegrationTest {
    /**
     * Compares each component of the trajectory target with a 1e-6 tolerance, since the shifted
     * target comes out of double arithmetic.
     */
    private static void assertTarget(double x, double y, double z, Trajectory t) {
        assertEquals(x, t.targetPosition.f_82479_, 1e-6);
        assertEquals(y, t.targetPosition.f_82480_, 1e-6);
        assertEquals(z, t.targetPosition.f_82481_, 1e-6);
    }

    @Test
    void bulletsBreakOnlyListedBlocksAndTrackedMissilesFollowTheirShip() throws Exception {
        ModList.get().markLoaded("pointblank", "1.6.0");
        StandInHost host = TestHost.start(Dist.DEDICATED_SERVER);
        ServerLevel level = host.server.m_129880_(Level.f_46428_);
        ServerPlayer p = host.login("Gunner");

        Block balloon = new Block(BlockBehaviour.Properties.m_284310_());
        // The hit block is registered under this id, while the kept block is a mod rotor; the
        // assertions show that only the first is broken.
        ForgeRegistries.BLOCKS.register(new ResourceLocation("vs_tournament", "balloon"), balloon);
        BlockPos hit = new BlockPos(2, 70, 2);
        BlockPos kept = new BlockPos(3, 70, 2);
        level.m_7731_(hit, balloon.m_49966_(), 3);
        level.m_7731_(kept, ModBlocks.SHIP_REPAIRER_ROTOR.get().m_49966_(), 3);
        // A cancelled event (post returns true) goes with the block at hit being replaced by
        // Blocks.f_50016_.
        assertTrue(MinecraftForge.EVENT_BUS.post(new BlockHitEvent(p, new BlockHitResult(Vec3.m_82512_(hit), Direction.UP, hit, false))));
        assertSame(Blocks.f_50016_, level.m_8055_(hit).m_60734_());
        // An unlisted block leaves the event uncancelled and the block in place.
        assertFalse(MinecraftForge.EVENT_BUS.post(new BlockHitEvent(p, new BlockHitResult(Vec3.m_82512_(kept), Direction.UP, kept, false))));
        assertSame(ModBlocks.SHIP_REPAIRER_ROTOR.get(), level.m_8055_(kept).m_60734_());

        Set<BlockPos> blocks = new LinkedHashSet<>();
        for (int dx = 0; dx < 3; dx++) blocks.add(new BlockPos(10 + dx, 64, 0));
        for (BlockPos b : blocks) level.m_7731_(b, ModBlocks.SHIP_REPAIRER_ROTOR.get().m_49966_(), 3);
        // Three rotor blocks in a row become one ship at scale 1.0.
        ServerShip ship = ShipAssembler.assembleToShip(level, blocks, 1.0);
        // Thirty seconds of lifetime gives a projectile 600 ticks, 30 × 20, as the next assertion
        // shows.
        ModConfigHandler.COMMON.pbMissileLifetimeSeconds.set(30);

        Trajectory untracked = new Trajectory(new Vec3(100, 70, 50));
        SlowProjectile plain = new SlowProjectile(level, untracked);
        level.m_7967_(plain);
        // The configured lifetime applies even to a projectile spawned without tracking.
        assertEquals(600, plain.lifetime);

        // From here on, spawned projectiles are tied to the ship through its ship-space position.
        // plain was spawned earlier and stays untracked.
        ShipTrajectoryTracker.begin(level, ship.getId(), new Vector3d(ship.getTransform().getPositionInShip()));
        Trajectory tracked = new Trajectory(new Vec3(100, 70, 50));
        level.m_7967_(new SlowProjectile(level, tracked));
        // Spawning alone does not move the target.
        assertTarget(100, 70, 50, tracked);

        // The ship's world position is shifted by (3, 0, -4) while rotation, scaling and
        // ship-space position are kept.
        ShipTransform t = ship.getTransform();
        ((ShipData) ship).unsafeSetTransform(ShipTransformImpl.Companion.create(new Vector3d(t.getPositionInWorld()).add(3, 0, -4),
                t.getPositionInShip(), t.getShipToWorldRotation(), t.getShipToWorldScaling()));
        host.tick();
        // 100 + 3, 70 and 50 − 4 give 103, 70, 46; the untracked target stays at its spawn value.
        assertTarget(103, 70, 46, tracked);
        assertTarget(100, 70, 50, untracked);
    }
}
