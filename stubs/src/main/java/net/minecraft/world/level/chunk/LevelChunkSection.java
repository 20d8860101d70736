// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final BlockState[] states = new BlockState[4096];
    private int nonEmpty;

    public BlockState m_62982_(int x, int y, int z) {
        BlockState s = states[(y << 8) | (z << 4) | x];
        return s == null ? Blocks.f_50016_.m_49966_() : s;
    }

    /**
     * Only the non-air count is kept here; the game's section also counts ticking blocks and
     * fluids.
     */
    public BlockState m_62986_(int x, int y, int z, BlockState state) {
        int i = (y << 8) | (z << 4) | x;
        BlockState old = m_62982_(x, y, z);
        if (!old.m_60795_()) nonEmpty--;
        if (!state.m_60795_()) nonEmpty++;
        states[i] = state;
        return old;
    }

    public boolean m_188008_() {
        return nonEmpty == 0;
    }
}
