// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block states live in one section per 16 blocks of height and block entities in a plain map;
 * unlike the game's chunk, no heightmaps are updated and the chunk is not marked unsaved when a
 * block changes.
 */
public class LevelChunk {
    private final Level level;
    private final LevelChunkSection[] sections;
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private net.minecraft.world.level.biome.BiomeResolver biomes;
    private net.minecraft.world.level.biome.Climate.Sampler sampler;

    public LevelChunk(Level level) {
        this.level = level;
        this.sections = new LevelChunkSection[(level.m_151558_() - level.m_141937_()) >> 4];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection();
    }

    /**
     * Only the resolver and sampler are stored, and each biome lookup below queries them again;
     * the game instead fills the sections' biome data from them once.
     */
    public void m_183442_(net.minecraft.world.level.biome.BiomeResolver resolver, net.minecraft.world.level.biome.Climate.Sampler sampler) {
        this.biomes = resolver;
        this.sampler = sampler;
    }

    public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> m_203495_(int quartX, int quartY, int quartZ) {
        return biomes == null ? null : biomes.m_203407_(quartX, quartY, quartZ, sampler);
    }

    public LevelChunkSection[] m_7103_() {
        return sections;
    }

    private LevelChunkSection section(BlockPos pos) {
        int i = (pos.m_123342_() - level.m_141937_()) >> 4;
        return i >= 0 && i < sections.length ? sections[i] : null;
    }

    public BlockState m_8055_(BlockPos pos) {
        LevelChunkSection s = section(pos);
        return s == null ? Blocks.f_50016_.m_49966_() : s.m_62982_(pos.m_123341_() & 15, pos.m_123342_() & 15, pos.m_123343_() & 15);
    }

    public BlockState m_6978_(BlockPos pos, BlockState state, boolean isMoving) {
        LevelChunkSection s = section(pos);
        if (s == null) return null;
        BlockState old = s.m_62986_(pos.m_123341_() & 15, pos.m_123342_() & 15, pos.m_123343_() & 15, state);
        if (old == state) return null;
        if (!level.f_46443_) old.m_60734_().m_6810_(old, level, pos, state, isMoving);
        else if ((old.m_60734_() != state.m_60734_() || !state.m_155947_()) && old.m_155947_()) m_8114_(pos);
        if (m_8055_(pos) != state) return null;
        if (!level.f_46443_) state.m_60734_().m_6807_(state, level, pos, old, isMoving);
        if (state.m_155947_()) {
            BlockEntity be = m_7702_(pos);
            if (be != null) be.m_155250_(state);
        }
        return old;
    }

    public BlockEntity m_7702_(BlockPos pos) {
        BlockEntity be = blockEntities.get(pos);
        if (be != null && be.m_58901_()) {
            blockEntities.remove(pos);
            be = null;
        }
        BlockState state = m_8055_(pos);
        if (be == null && state.m_155947_()) {
            be = ((EntityBlock) state.m_60734_()).m_142194_(pos.m_7949_(), state);
            if (be != null) m_142169_(be);
        }
        return be;
    }

    public void m_142169_(BlockEntity be) {
        BlockPos pos = be.m_58899_();
        if (!m_8055_(pos).m_155947_()) return;
        be.m_142339_(level);
        be.m_6339_();
        BlockEntity old = blockEntities.put(pos, be);
        if (old != null && old != be) old.m_7651_();
        be.onLoad();
    }

    public void m_8114_(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos);
        if (be != null) be.m_7651_();
    }

    public Map<BlockPos, BlockEntity> m_62954_() {
        return blockEntities;
    }
}
