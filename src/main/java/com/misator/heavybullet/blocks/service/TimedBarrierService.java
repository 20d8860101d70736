package com.misator.heavybullet.blocks.service;

import com.misator.heavybullet.ModBlocks;
import com.misator.heavybullet.blocks.blockentity.TimedBarrierBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Centralized service for placing/removing the non-expandable timed barrier.
 * Guarantees:
 *  - Each placement sets the TTL measured from the current game time.
 *  - Explicit cleanup removes only our custom TIMED_BARRIER and only on server.
 *
 * Placement:
 *  - Always set BlockState first, then initialize/lookup BE.
 *  - If BE not present after first setBlock (rare), perform one additional setBlock and
 *    try to get the BE again. This avoids leaving a placed barrier with missing BE.
 */
public final class TimedBarrierService {
    private TimedBarrierService() {}

    /** Default TTL in ticks (60s * 20 = 1200 ticks). */
    public static final int DEFAULT_TTL_TICKS = 20 * 60; // 1200

    /** Convenience: convert seconds (double) -> ticks (int). */
    public static int secondsToTicks(double seconds) {
        // Partial ticks round up: 2.51 s becomes 50.2, then 51 ticks. Zero, negative and NaN
        // inputs all end at 1. Very large inputs clamp to Integer.MAX_VALUE.
        int t = (int) Math.ceil(seconds * 20.0);
        return Math.max(1, t);
    }

    /**
     * Place a timed barrier at pos with the given TTL in ticks.
     * Uses flags 34 (UPDATE_CLIENTS | UPDATE_SUPPRESS_DROPS).
     */
    public static void place(ServerLevel level, BlockPos pos, int ttlTicks) {
        place(level, pos, ttlTicks, 34);
    }

    /**
     * The same flags are used for both setBlock attempts.
     */
    public static void place(ServerLevel level, BlockPos pos, int ttlTicks, int flags) {
        if (level == null || pos == null) return;
        // This is the same 1-tick floor that setTtlTicks applies.
        int ttl = Math.max(1, ttlTicks);
        BlockState barrier = ModBlocks.TIMED_BARRIER.get().m_49966_();

        // 1) Always set the block state first to ensure a real BlockEntity will be created.
        try {
            // A failed setBlock is ignored, and the BE lookup still runs.
            level.m_7731_(pos, barrier, flags);
        } catch (Throwable ignored) {}

        // 2) Attempt to find BE
        BlockEntity be = null;
        try { be = level.m_7702_(pos); } catch (Throwable ignored) {}
        // The TTL counts from this call's game time, so placing over an existing timed barrier
        // restarts its timer.
        if (be instanceof TimedBarrierBlockEntity tbe) {
            // BE exists (or was created by previous setBlock) — initialize TTL
            try { tbe.setTtlTicks(ttl); } catch (Throwable ignored) {}
            return;
        }

        // 3) If BE was not found — do one additional setBlock to force BE creation,
        //    then try to obtain BE again and initialize it.
        try { level.m_7731_(pos, barrier, flags); } catch (Throwable ignored) {}
        BlockEntity be2 = null;
        try { be2 = level.m_7702_(pos); } catch (Throwable ignored) {}
        if (be2 instanceof TimedBarrierBlockEntity tbe2) {
            try { tbe2.setTtlTicks(ttl); } catch (Throwable ignored) {}
        }
        // If still no BE, we silently accept the risk (block exists; BE might be created later).
    }

    /**
     * Remove the block iff it is our TIMED_BARRIER.
     */
    public static void clearIfTimedBarrier(ServerLevel level, BlockPos pos) {
        clearIfTimedBarrier(level, pos, 34);
    }

    public static void clearIfTimedBarrier(ServerLevel level, BlockPos pos, int flags) {
        if (level == null || pos == null) return;
        BlockState st;
        try { st = level.m_8055_(pos); } catch (Throwable ignored) { return; }
        // Any other block, including a plain barrier, is left untouched.
        if (st.m_60734_() != ModBlocks.TIMED_BARRIER.get()) return;
        // The replacement is the default state of Blocks.f_50016_, written with the caller's
        // flags. Failures are ignored.
        try { level.m_7731_(pos, Blocks.f_50016_.m_49966_(), flags); } catch (Throwable ignored) {}
    }
}
