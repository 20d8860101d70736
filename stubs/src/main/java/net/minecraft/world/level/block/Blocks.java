// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * All blocks here share default properties and differ only in collision shape, unlike Minecraft's,
 * which each have their own.
 */
public class Blocks {
    public static final Block f_50016_ = shapeless();
    public static final Block f_49990_ = shapeless();
    public static final Block f_49991_ = shapeless();
    public static final Block f_50083_ = block();
    public static final Block f_50375_ = block();
    public static final Block f_50450_ = block();
    public static final Block f_50628_ = block();

    private static Block block() {
        return new Block(BlockBehaviour.Properties.m_284310_());
    }

    private static Block shapeless() {
        return new Block(BlockBehaviour.Properties.m_284310_()) {
            @Override
            public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
                return Shapes.m_83040_();
            }
        };
    }
}
