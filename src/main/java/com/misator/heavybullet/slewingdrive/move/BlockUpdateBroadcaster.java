package com.misator.heavybullet.slewingdrive.move;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Controlled block updates for physical relocation.
 *
 * Goal:
 * - Do NOT trigger "place" hooks.
 * - Do trigger shape/neighbor/light/client updates.
 */
public final class BlockUpdateBroadcaster {
    private static final BlockState AIR = Blocks.f_50016_.m_49966_();

    private BlockUpdateBroadcaster() {
    }

    /**
     * Performs updates for a "pure move" (from becomes air, to receives the state).
     */
    public static void updateBlock(Level level, BlockPos fromPos, BlockPos toPos, BlockState toState) {
        if (level == null || fromPos == null || toPos == null || toState == null) return;
        // This is a pure move: the old state at the source is toState itself, the source becomes
        // air, and the destination is treated as previously air.
        updateRelocation(level, fromPos, toPos, toState, AIR, toState);
    }

    /**
     * Update neighbors/shapes/lighting/chunk without calling block place/remove hooks.
     */
    public static void updateRelocation(Level level,
                                       BlockPos fromPos, BlockPos toPos,
                                       BlockState fromOldState,
                                       BlockState fromNewState,
                                       BlockState toNewState) {
        if (level == null || fromPos == null || toPos == null) return;
        // All three states are required. A null in any of them skips updates at both positions.
        if (fromOldState == null || fromNewState == null || toNewState == null) return;

        // 3 | 8 | 32 | 64 :
        //   1 (update neighbors) + 2 (send to clients), 8 (immediate rerender),
        //   32 (suppress drops) and 64 (moved by piston).
        final int UPDATE_FLAGS = 3 | 8 | 32 | 64;
        // Depth budget passed to the neighbor updates below. No call receives more than this.
        final int RECURSION_LEFT = 511;

        // Source position (now air): make level re-evaluate its shape + neighborhood + lighting.
        try {
            // Source and destination sit in separate try blocks, so a failure at the source still
            // lets the destination update.
            level.m_6550_(fromPos, fromOldState, fromNewState);
            level.m_7260_(fromPos, fromOldState, fromNewState, UPDATE_FLAGS);
            // Not a real block "place"/"break", so no place/remove hooks are called here.
            level.m_6289_(fromPos, fromNewState.m_60734_());
            fromOldState.m_60762_(level, fromPos, UPDATE_FLAGS, RECURSION_LEFT - 1);
            fromNewState.m_60705_(level, fromPos, UPDATE_FLAGS, RECURSION_LEFT);
            fromNewState.m_60762_(level, fromPos, UPDATE_FLAGS, RECURSION_LEFT);
            level.m_7726_().m_7827_().m_7174_(fromPos);
        } catch (Throwable ignored) {
        }

        // Destination position (now filled): notify neighbors/comparators and update lighting.
        try {
            // The previous state here is assumed to be air, whatever was actually at toPos.
            level.m_6550_(toPos, AIR, toNewState);
            level.m_7260_(toPos, AIR, toNewState, UPDATE_FLAGS);
            level.m_6289_(toPos, toNewState.m_60734_());
            if (!level.m_5776_() && toNewState.m_60807_()) {
                level.m_46717_(toPos, toNewState.m_60734_());
            }
            level.m_7726_().m_7827_().m_7174_(toPos);
        } catch (Throwable ignored) {
        }
    }
}
