// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block.state;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState extends StateHolder<Block, BlockState> {
    private static final Direction[] SHAPE_ORDER = {Direction.WEST, Direction.EAST, Direction.NORTH, Direction.SOUTH, Direction.DOWN, Direction.UP};

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        super(owner, values);
    }

    public RenderShape m_60799_() {
        return m_60734_().m_7514_(this);
    }

    public Block m_60734_() {
        return f_61112_;
    }

    public boolean m_60713_(Block block) {
        return f_61112_ == block;
    }

    public boolean m_60795_() {
        return f_61112_ == Blocks.f_50016_;
    }

    public boolean m_155947_() {
        return f_61112_ instanceof EntityBlock;
    }

    public boolean m_60815_() {
        return ((BlockBehaviour) f_61112_).canOcclude;
    }

    /**
     * Only air and the two listed blocks count as replaceable here; Minecraft asks the block,
     * which also weighs the held item.
     */
    public boolean m_60629_(BlockPlaceContext ctx) {
        return m_60795_() || f_61112_ == Blocks.f_49990_ || f_61112_ == Blocks.f_49991_;
    }

    /**
     * Always true here; Minecraft asks the block whether it can stay at the position.
     */
    public boolean m_60710_(LevelAccessor level, BlockPos pos) {
        return true;
    }

    public boolean m_60807_() {
        return false;
    }

    /**
     * Same sound type for every block here, unlike Minecraft.
     */
    public SoundType m_60827_() {
        return SoundType.f_56742_;
    }

    public VoxelShape m_60808_(BlockGetter level, BlockPos pos) {
        return f_61112_.m_5940_(this, level, pos, CollisionContext.m_82749_());
    }

    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
        return f_61112_.m_5939_(this, level, pos, CollisionContext.m_82749_());
    }

    public int m_60746_(BlockGetter level, BlockPos pos, Direction dir) {
        return f_61112_.m_6378_(this, level, pos, dir);
    }

    public void m_60705_(LevelAccessor level, BlockPos pos, int flags, int recursionLeft) {
        for (Direction d : SHAPE_ORDER) {
            BlockPos np = pos.m_121945_(d);
            BlockState old = level.m_8055_(np);
            BlockState upd = old.m_60734_().m_7417_(old, d.m_122424_(), this, level, np, pos);
            if (upd == old) continue;
            if (!upd.m_60795_()) level.m_6933_(np, upd, flags & -33, recursionLeft);
            else if (!level.m_5776_()) level.m_6933_(np, upd, 3, recursionLeft);
        }
    }

    public void m_60762_(LevelAccessor level, BlockPos pos, int flags, int recursionLeft) {
    }
}
