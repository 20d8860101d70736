package com.misator.heavybullet.blocks;

import com.misator.heavybullet.ModBlocks;
import com.misator.heavybullet.blocks.blockentity.TimedBarrierBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BarrierBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Barrier block with a BlockEntity that stores an expiration time.
 * The BE ticks server-side and removes the block (sets AIR) when expired.
 *
 * При постановке блока (onPlace) мы перечитываем BE и, если
 * экземпляр еще не инициализирован (значение равно 0), то
 * устанавливаем дефолтное время жизни (60 сек).
 */
public class TimedBarrierBlock extends BarrierBlock implements EntityBlock {

    public TimedBarrierBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    /**
     * При установке блока убеждаемся, что если BE не инициализирован — записываем дефолтный TTL.
     */
    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean isMoving) {
        super.m_6807_(state, level, pos, oldState, isMoving);
        // This uses the same level check as the ticker, so a default TTL is only written where the
        // expiry logic runs.
        if (level.f_46443_) return;
        BlockEntity be = level.m_7702_(pos);
        if (be instanceof TimedBarrierBlockEntity tbe) {
            // This only fills a TTL while the stored value is still 0. A later setTtlTicks from
            // TimedBarrierService.place still replaces it.
            tbe.ensureInitializedDefaultIfNeeded();
        }
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new TimedBarrierBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Only server should tick and perform the removal logic
        if (level == null || level.f_46443_) return null;
        // A ticker is returned only for the timed barrier BE type. The unchecked casts in the
        // lambda depend on this check and on the level check above.
        if (type != ModBlocks.TIMED_BARRIER_BLOCK_ENTITY.get()) return null;
        return (lvl, pos, st, be) -> TimedBarrierBlockEntity.serverTick((ServerLevel) lvl, pos, st, (TimedBarrierBlockEntity) be);
    }

    /**
     * Делегируем обработку случайных тиков родительскому классу.
     */
    @Override
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        super.m_213897_(state, level, pos, random);
    }
}
