/*
 * Defines the gyro stabilizer block: it carries a POWERED boolean that defaults to false, creates
 * a GyroStabilizerBlockEntity for each placed block, and renders as a model. Its ticker forwards
 * each tick to GyroStabilizerBlockEntity.serverTick when the level's f_46443_ flag is false.
 */
package com.misator.heavybullet.gyrostabilizer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Simple block that hosts the GyroStabilizerBlockEntity.
 */
public class GyroStabilizerBlock extends Block implements EntityBlock {

    public static final BooleanProperty POWERED = BlockStateProperties.f_61448_;

    public GyroStabilizerBlock() {
        super(BlockBehaviour.Properties.m_284310_()
                .m_60978_(2.0f)
                .m_60955_()
                .m_60971_((state, getter, pos) -> false)
                .m_60960_((state, getter, pos) -> false));
        // POWERED starts as false in the default state.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(POWERED, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // POWERED is the only property in this block's state definition.
        builder.m_61104_(new Property[]{POWERED});
    }

    @Override
    @Nullable
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new GyroStabilizerBlockEntity(pos, state);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) {
        // Returns false for every path computation type.
        return false;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter getter, BlockPos pos, CollisionContext ctx) {
        return Shapes.m_83144_();
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Levels with f_46443_ set get no ticker, so serverTick never runs there.
        if (level.f_46443_) return null;
        return (lvl, pos, st, be) -> {
            // The ticker is generic over T, so the entity is checked before it is cast.
            if (be instanceof GyroStabilizerBlockEntity gyro) {
                GyroStabilizerBlockEntity.serverTick(lvl, pos, st, gyro);
            }
        };
    }
}
