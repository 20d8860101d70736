// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level;

import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public interface LevelAccessor extends BlockAndTintGetter {
    boolean m_5776_();

    boolean m_6933_(BlockPos pos, BlockState state, int flags, int recursionLeft);

    int m_6924_(Heightmap.Types type, int x, int z);

    List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter);

    List<Entity> m_45933_(Entity except, AABB box);

    /**
     * Null in this stub; Minecraft resolves the biome at the position instead.
     */
    default Holder<Biome> m_204166_(BlockPos pos) {
        return null;
    }
}
