/*
 * Defines a two-cell hoist block whose state carries a lower or upper half and a facing; only the
 * lower cell holds an AutoHoistBlockEntity, which gets the serverTick ticker and the item storage.
 * The placement hook writes the upper half above the placed lower half, and neighbour updates and
 * removal keep the pair together by clearing whichever half loses its partner. Using either half
 * resolves to the lower cell, checks the per-ship hoist limit and then opens AutoHoistMenu for
 * that position.
 */
package com.misator.heavybullet.autohoist;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.network.NetworkHooks;

public class AutoHoistBlock extends Block implements EntityBlock {
    /**
     * Both properties must be registered in the state builder below, since every HALF and FACING
     * lookup in this class depends on it.
     */
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.f_61401_;
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    // Full-cube outline shape
    private static final VoxelShape FULL_BLOCK = Shapes.m_83144_();

    public AutoHoistBlock() {
        super(BlockBehaviour.Properties.m_284310_()
                .m_60978_(1.0F)
                .m_60955_());
        // The default state is the lower half facing NORTH; placement replaces FACING, and the
        // upper half is derived from the placed state.
        this.m_49959_(this.f_49792_.m_61090_()
                .m_61124_(HALF, DoubleBlockHalf.LOWER)
                .m_61124_(FACING, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(HALF, FACING);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Only the lower half gets an entity and the upper half returns null, which is why the
        // drop and use paths below redirect the upper half to the cell beneath it.
        return state.m_61143_(HALF) == DoubleBlockHalf.LOWER ? new AutoHoistBlockEntity(pos, state) : null;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker is returned when f_46443_ is set or for the upper half, so serverTick runs at
        // most once per pair; the instanceof check skips any other entity type at the position.
        if (level.f_46443_) return null;
        if (state.m_61143_(HALF) != DoubleBlockHalf.LOWER) return null;
        return (lvl, pos, st, be) -> {
            if (be instanceof AutoHoistBlockEntity lbe) {
                AutoHoistBlockEntity.serverTick(lvl, pos, st, lbe);
            }
        };
    }

    // --- Full outline; no occlusion and no collision ---

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return FULL_BLOCK;
    }

    @Override
    public VoxelShape m_7952_(BlockState state, BlockGetter level, BlockPos pos) {
        return Shapes.m_83040_();
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return Shapes.m_83040_();
    }

    // --- Placement/multi-block ---

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        BlockPos pos = ctx.m_8083_();
        Level level = ctx.m_43725_();
        // Placement is refused (null) when the position's m_123342_ value is at or above m_151558_
        // minus one, or when the state in the cell above fails m_60629_ for this context, because
        // the upper half needs that cell.
        if (pos.m_123342_() >= level.m_151558_() - 1) return null;
        BlockPos above = pos.m_7494_();
        BlockState aboveState = level.m_8055_(above);
        if (!aboveState.m_60629_(ctx)) return null;
        Direction facing = ctx.m_8125_().m_122424_();
        return this.m_49966_()
                .m_61124_(HALF, DoubleBlockHalf.LOWER)
                .m_61124_(FACING, facing);
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // Only the lower half spawns its partner, and only when f_46443_ is clear; the upper state
        // is the placed state with HALF switched, so FACING matches.
        if (level.f_46443_) return;
        if (state.m_61143_(HALF) != DoubleBlockHalf.LOWER) return;
        BlockPos above = pos.m_7494_();
        level.m_7731_(above, state.m_61124_(HALF, DoubleBlockHalf.UPPER), 3);
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction dir, BlockState neighborState,
                                  LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        DoubleBlockHalf half = state.m_61143_(HALF);
        // Each half checks only its partner's side: the lower half looks UP and the upper half
        // looks DOWN. If that neighbour is not this block with the opposite half, this half
        // becomes the default state of Blocks.f_50016_, so losing one half takes the other with
        // it.
        if (dir == Direction.UP && half == DoubleBlockHalf.LOWER) {
            if (!(neighborState.m_60734_() instanceof AutoHoistBlock) || neighborState.m_61143_(HALF) != DoubleBlockHalf.UPPER) {
                return Blocks.f_50016_.m_49966_();
            }
        }
        if (dir == Direction.DOWN && half == DoubleBlockHalf.UPPER) {
            if (!(neighborState.m_60734_() instanceof AutoHoistBlock) || neighborState.m_61143_(HALF) != DoubleBlockHalf.LOWER) {
                return Blocks.f_50016_.m_49966_();
            }
        }
        return super.m_7417_(state, dir, neighborState, level, pos, neighborPos);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Because of the block-change guard, a state change that keeps this block, such as a new
        // FACING, neither clears the partner nor drops items.
        if (state.m_60734_() != newState.m_60734_()) {
            if (!level.f_46443_) {
                DoubleBlockHalf half = state.m_61143_(HALF);
                BlockPos otherPos = half == DoubleBlockHalf.LOWER ? pos.m_7494_() : pos.m_7495_();
                BlockState otherState = level.m_8055_(otherPos);
                // The partner is cleared only if it is still this block with the other half, so an
                // unrelated block in that cell is left alone.
                if (otherState.m_60734_() instanceof AutoHoistBlock && otherState.m_61143_(HALF) != half) {
                    level.m_7731_(otherPos, Blocks.f_50016_.m_49966_(), 3);
                }
                // Drop BE contents
                BlockPos bePos = (half == DoubleBlockHalf.LOWER) ? pos : pos.m_7495_();
                BlockEntity be = level.m_7702_(bePos);
                if (be instanceof AutoHoistBlockEntity lbe) {
                    lbe.onBroken();
                    be.getCapability(ForgeCapabilities.ITEM_HANDLER, null).ifPresent(handler -> {
                        int slots = handler.getSlots();
                        for (int i = 0; i < slots; i++) {
                            ItemStack st = handler.getStackInSlot(i);
                            if (!st.m_41619_()) {
                                // Each non-empty slot drops at the centre of the entity's cell;
                                // for example, bePos (4, 64, -2) drops at (4.5, 64.5, -1.5).
                                Containers.m_18992_(level, bePos.m_123341_() + 0.5, bePos.m_123342_() + 0.5, bePos.m_123343_() + 0.5, st);
                                // Only an ItemStackHandler has its slot emptied after the drop;
                                // other handler types keep their stacks.
                                if (handler instanceof ItemStackHandler ish) {
                                    ish.setStackInSlot(i, ItemStack.f_41583_);
                                }
                            }
                        }
                    });
                }
            }
        }
        super.m_6810_(state, level, pos, newState, isMoving);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // With f_46443_ set, the click reports SUCCESS and nothing else happens; the work below
        // runs only when it is clear.
        if (level.f_46443_) return InteractionResult.SUCCESS;
        // Clicks on the upper half are redirected to the lower cell, where both the entity and the
        // limit check are keyed.
        BlockPos bePos = state.m_61143_(HALF) == DoubleBlockHalf.LOWER ? pos : pos.m_7495_();

        // Refuse to open the GUI when the ship holds too many hoists
        if (level instanceof ServerLevel sl && AutoHoistBlockEntity.isShipOverLimitAt(sl, bePos)) {
            if (player instanceof ServerPlayer sp) {
                sp.m_5661_(Component.m_237115_("gui.heavybullet.auto_hoist.too_many_on_ship"), true);
            }
            return InteractionResult.CONSUME;
        }

        BlockEntity be = level.m_7702_(bePos);
        if (!(be instanceof AutoHoistBlockEntity)) return InteractionResult.PASS;

        MenuProvider provider = new MenuProvider() {
            @Override
            public Component m_5446_() {
                return Component.m_237115_("gui.heavybullet.auto_hoist.title");
            }
            @Nullable
            @Override
            public AbstractContainerMenu m_7208_(int id, Inventory inv, Player p) {
                return new AutoHoistMenu(id, inv, bePos);
            }
        };
        // bePos is also written as the extra data Forge sends with the screen, so the client-side
        // menu can be tied to the same lower cell.
        NetworkHooks.openScreen((ServerPlayer) player, provider, bePos);
        return InteractionResult.CONSUME;
    }
}
