// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelAccessor extends BlockGetter {
    boolean m_5776_();

    boolean m_6933_(BlockPos pos, BlockState state, int flags, int recursionLeft);

    int m_6924_(Heightmap.Types type, int x, int z);

    default Holder<Biome> m_204166_(BlockPos pos) {
        return null;
    }
}
