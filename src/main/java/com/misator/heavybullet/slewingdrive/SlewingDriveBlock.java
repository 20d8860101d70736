/*
 * Defines a directional block that owns a SlewingDriveBlockEntity and carries an ACTIVE flag that
 * gates its behaviour. Placement sets FACING from the clicked face with ACTIVE false. On the
 * server, a neighbor update can set ACTIVE to true once several checks agree: the spin signal, the
 * entity's own check, and either the ship registry or the world-assembly config. Only active
 * states get a ticker, which dispatches to the entity's client or server tick. Using the block
 * sends the drive's area settings to the player's screen, and replacing it with a different block
 * calls the entity's onBroken.
 */
package com.misator.heavybullet.slewingdrive;

import com.misator.heavybullet.network.NetworkHandler;
import com.misator.heavybullet.network.S2COpenSlewingDriveGui;
import com.misator.heavybullet.slewingdrive.util.SlewingRedstoneUtil;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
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
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkDirection;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Slewing Drive block.
 *
 * Supports server->client screen opening.
 */
public class SlewingDriveBlock extends Block implements EntityBlock {
    private static final Logger logger = LoggerFactory.getLogger(SlewingDriveBlock.class);
    
    /**
     * Any of the six directions is allowed; the renderer spins the rotor around this axis, and the
     * redstone checks read signals relative to it.
     */
    public static final DirectionProperty FACING = DirectionProperty.m_61549_("facing", Direction.values());
    /**
     * False on placement and set to true only by the neighbor-update path below; nothing in this
     * class sets it back to false.
     */
    public static final BooleanProperty ACTIVE = BooleanProperty.m_61465_("active");

    public SlewingDriveBlock() {
        super(
                BlockBehaviour.Properties.m_284310_()
                        .m_60978_(2.0F)
                        .m_60955_()
                        .m_60971_((state, getter, pos) -> false)
                        .m_60960_((state, getter, pos) -> false)
        );
        // The default state points UP and is inactive; placement then overrides FACING.
        this.m_49959_((BlockState) ((BlockState) ((BlockState) this.f_49792_.m_61090_())
                .m_61124_(FACING, Direction.UP))
                .m_61124_(ACTIVE, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(new Property[]{FACING, ACTIVE});
    }

    @Override
    @Nullable
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new SlewingDriveBlockEntity(pos, state);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Inactive states get no ticker at all, so neither static tick method runs until ACTIVE is
        // true.
        if (!Boolean.TRUE.equals(state.m_61143_(ACTIVE))) {
            return null;
        }
        return (lvl, pos, st, be) -> {
            // The instanceof check skips any other entity found at this position, and the level's
            // client-side flag picks which static tick runs.
            if (be instanceof SlewingDriveBlockEntity sbe) {
                if (lvl.f_46443_) {
                    SlewingDriveBlockEntity.clientTick(lvl, pos, st, sbe);
                } else {
                    SlewingDriveBlockEntity.serverTick(lvl, pos, st, sbe);
                }
            }
        };
    }

    @Override
    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) {
        return false;
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        Direction clickedFace = context.m_43719_();
        // FACING is the face the player clicked, so a drive placed on top of a block points UP and
        // one placed on a block's east side points EAST.
        return (BlockState) ((BlockState) this.m_49966_().m_61124_(FACING, clickedFace)).m_61124_(ACTIVE, false);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Comparing blocks rather than states means flipping ACTIVE or FACING does not count as
        // removal; only replacing the block runs the entity cleanup.
        if (state.m_60734_() != newState.m_60734_()) {
            if (!level.f_46443_) {
                BlockEntity be = level.m_7702_(pos);
                if (be instanceof SlewingDriveBlockEntity sbe) {
                    if (level instanceof ServerLevel sl) {
                        // Failures in onBroken are logged instead of rethrown, so super.m_6810_
                        // still runs and the removal completes.
                        try {
                            sbe.onBroken(sl);
                        } catch (Throwable t) {
                            logger.info("SlewingDriveBlock.onRemove: onBroken failed at {} err={}", pos, t.toString());
                        }
                    }
                }
            }
        }
        super.m_6810_(state, level, pos, newState, isMoving);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // The client only reports success; the screen opens when the server's packet arrives.
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }

        BlockEntity be = level.m_7702_(pos);
        if (be instanceof SlewingDriveBlockEntity sbe) {
            if (player instanceof net.minecraft.server.level.ServerPlayer sp) {
                try {
                    int sx = sbe.getAreaSizeX();
                    int sy = sbe.getAreaSizeY();
                    int sz = sbe.getAreaSizeZ();
                    int ox = sbe.getAreaOffX();
                    int oy = sbe.getAreaOffY();
                    int oz = sbe.getAreaOffZ();
                    // Idle countdown in seconds, shown in the GUI.
                    int countdown = sbe.getIdleCountdownSeconds((ServerLevel) level);

                    // Live redstone check from server side
                    net.minecraft.core.Direction facing = state.m_61143_(SlewingDriveBlock.FACING);
                    // Stabilisation is shown as on if either the facing-relative redstone check
                    // passes or the entity's GUI toggle is set.
                    boolean stabOn = SlewingRedstoneUtil.isStabPowered(level, pos, facing) || sbe.getGuiStabEnabled();

                    // The packet goes only to the interacting player's connection, carrying three
                    // area sizes, three offsets, the countdown and the stab flag.
                    NetworkHandler.CHANNEL.sendTo(
                            new S2COpenSlewingDriveGui(pos, sx, sy, sz, ox, oy, oz, countdown, stabOn),
                            sp.f_8906_.f_9742_,
                            NetworkDirection.PLAY_TO_CLIENT
                    );
                } catch (Throwable t) {
                    logger.info("SlewingDrive: failed to open GUI at {}: {}", pos, t.toString());
                }
                // The interaction is consumed even when sending fails or the player is not a
                // ServerPlayer; PASS is returned only when no drive entity is found.
                return InteractionResult.CONSUME;
            }
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    @Override
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos fromPos, boolean isMoving) {
        // Activation proceeds in order: skip if already active, require the spin signal, let the
        // entity veto, check ship or world permission, and only then set ACTIVE.
        if (level.f_46443_) return;

        if (level instanceof ServerLevel sl) {
            if (Boolean.TRUE.equals(state.m_61143_(ACTIVE))) return;
            Direction face = state.m_61143_(FACING);

            if (!hasSpinSignal(sl, pos, face)) return;

            BlockEntity be = level.m_7702_(pos);
            // With no drive entity at this position, the veto is skipped and only the remaining
            // checks decide.
            if (be instanceof SlewingDriveBlockEntity sbe) {
                if (!sbe.canActivateNow()) return;
            }

            // A ship id of 0 means no ship was resolved here, so activation depends on the
            // world-assembly config switch; otherwise the registry's tryBeginActivation decides.
            long shipId = SlewingDriveRegistry.resolveShipIdAt(sl, pos);
            if (shipId == 0) {
                if (!SlewingDriveBlockEntity.isWorldAssembleAllowedByConfig()) return;
            } else {
                boolean allowed = SlewingDriveRegistry.get().tryBeginActivation(sl, shipId, pos);
                if (!allowed) return;
            }

            // Writing ACTIVE true here is the only activation path in this class, and it is what
            // gives the block its ticker.
            level.m_7731_(pos, (BlockState)state.m_61124_(ACTIVE, true), 2);
        }
    }

    /**
     * Delegates entirely to SlewingRedstoneUtil, passing FACING so the signal is read relative to
     * the drive's orientation.
     */
    private static boolean hasSpinSignal(ServerLevel level, BlockPos pos, Direction face) {
        return SlewingRedstoneUtil.hasSpinSignalForActivation(level, pos, face);
    }
}
