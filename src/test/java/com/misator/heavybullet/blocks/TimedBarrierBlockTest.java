/*
 * Checks TimedBarrierService lifetimes in the overworld. A barrier placed for 40 ticks is still
 * there after 39 and gone after 40. Placing it again with a longer time keeps it past the shorter
 * one. A barrier block set directly with setBlock is removed after 1200 ticks. clearIfTimedBarrier
 * leaves a block of another kind in place.
 */
package com.misator.heavybullet.blocks;

import com.misator.heavybullet.ModBlocks;
import com.misator.heavybullet.TestHost;
import com.misator.heavybullet.blocks.service.TimedBarrierService;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.StandInHost;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertSame;

class TimedBarrierBlockTest {
    @Test
    void aBarrierIsRemovedAfterItsTimeAndTheClearLeavesOtherBlocks() throws Exception {
        StandInHost host = TestHost.start(Dist.DEDICATED_SERVER);
        ServerLevel level = host.server.m_129880_(Level.f_46428_);
        BlockPos timed = new BlockPos(0, 64, 0), placed = new BlockPos(2, 64, 0), stone = new BlockPos(4, 64, 0);
        TimedBarrierService.place(level, timed, 40);
        level.m_7731_(placed, ModBlocks.TIMED_BARRIER.get().m_49966_(), 3);
        level.m_7731_(stone, Blocks.f_50083_.m_49966_(), 3);
        // 39 ticks pass with the barrier in place, and one more tick replaces it with f_50016_.
        host.tick(39);
        assertSame(ModBlocks.TIMED_BARRIER.get(), level.m_8055_(timed).m_60734_());
        host.tick(1);
        assertSame(Blocks.f_50016_, level.m_8055_(timed).m_60734_());
        // The same position is given 40 and then 100. After 60 ticks the 40 would have run out,
        // yet the barrier remains, so the later 100 decides the lifetime.
        TimedBarrierService.place(level, timed, 40);
        TimedBarrierService.place(level, timed, 100);
        host.tick(60);
        assertSame(ModBlocks.TIMED_BARRIER.get(), level.m_8055_(timed).m_60734_());
        // Ticks since the direct placement: 39 + 1 + 60 + 1099 = 1199 with the block still there,
        // and one more tick reaching 1200 removes it.
        host.tick(1099);
        assertSame(ModBlocks.TIMED_BARRIER.get(), level.m_8055_(placed).m_60734_());
        host.tick(1);
        assertSame(Blocks.f_50016_, level.m_8055_(placed).m_60734_());
        // Called on a non-barrier position, the clear leaves the f_50083_ block as it was.
        TimedBarrierService.clearIfTimedBarrier(level, stone);
        assertSame(Blocks.f_50083_, level.m_8055_(stone).m_60734_());
    }
}
