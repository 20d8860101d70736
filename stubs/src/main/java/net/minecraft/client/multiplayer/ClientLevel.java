// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension) {
        this.f_46443_ = true;
        this.dimension = dimension;
    }

    // animateTick and doAnimateTick: their effect is particles, which the stand-in draws none of.
    public void m_104784_(int x, int y, int z) {
    }

    public void m_233612_(int x, int y, int z, int range, RandomSource random, Block markerBlock, BlockPos.MutableBlockPos pos) {
    }
}
