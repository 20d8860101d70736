/*
 * Defines the ship repairer block: a block with a REPAIRING boolean state that creates a
 * ShipRepairerBlockEntity and, where f_46443_ is false, ticks it through
 * ShipRepairerBlockEntity.serverTick. Placing the block registers its position with
 * ShipRepairerShipRegistry. Replacing it with a different block drops the entity's stored items
 * and unregisters it. Interacting opens ShipRepairerMenu only for the player whose id matches the
 * owner that ShipRegistryService resolves for the ship managing the block, and only when the
 * registry does not report several repairers on that ship. Every other case sends the player a
 * translated message instead.
 */
package com.misator.heavybullet.shiprepairer;

import com.misator.heavybullet.shipregistry.ShipRegistryService;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

import org.valkyrienskies.core.api.ships.LoadedServerShip;
import org.valkyrienskies.mod.common.VSGameUtilsKt;

public class ShipRepairerBlock extends Block implements EntityBlock {
    /**
     * REPAIRING starts false in the default state set by the constructor and is the only property
     * declared in m_7926_.
     */
    public static final BooleanProperty REPAIRING = BooleanProperty.m_61465_("repairing");

    public ShipRepairerBlock() {
        super(BlockBehaviour.Properties.m_284310_()
                .m_60978_(1.0F)
                .m_60955_()
                .m_60971_((s, g, p) -> false)
                .m_60960_((s, g, p) -> false)
        );
        // Setting REPAIRING on the default state is valid only because m_7926_ adds that property
        // to the state definition.
        m_49959_((BlockState)((BlockState)this.f_49792_.m_61090_()).m_61124_(REPAIRING, Boolean.valueOf(false)));
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(new Property[] { REPAIRING });
    }

    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new ShipRepairerBlockEntity(pos, state);
    }

    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // The ticker is null where f_46443_ is true, so serverTick runs only for levels where that
        // flag is false. The instanceof check skips any other block entity handed in.
        return level.f_46443_ ? null : (lvl, pos, st, be) -> {
            if (be instanceof ShipRepairerBlockEntity sbe)
                ShipRepairerBlockEntity.serverTick(lvl, pos, st, sbe);
        };
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moving) {
        super.m_6807_(state, level, pos, oldState, moving);
        // Registration is keyed by level and position, matching the unregister call made when the
        // block is replaced by a different one.
        if (!level.f_46443_) ShipRepairerShipRegistry.register(level, pos);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Comparing blocks skips the drop and unregister when only the state changes, such as
        // toggling REPAIRING, so the entity's items stay in place.
        if (!level.f_46443_ && state.m_60734_() != newState.m_60734_()) {
            BlockEntity be = level.m_7702_(pos);
            if (be instanceof ShipRepairerBlockEntity sbe) {
                try {
                    net.minecraftforge.items.ItemStackHandler handler = sbe.getItemsDirect();
                    for (int i = 0; i < handler.getSlots(); i++) {
                        var st = handler.getStackInSlot(i);
                        if (!st.m_41619_()) {
                            Containers.m_18992_(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, st);
                            // Each slot is emptied after its stack is dropped, so the handler no
                            // longer holds the items that were spawned into the world.
                            handler.setStackInSlot(i, ItemStack.f_41583_);
                        }
                    }
                } catch (Throwable ignored) {}
            }
            // Unregistering still runs if dropping the items threw, because the catch above
            // swallows any failure.
            ShipRepairerShipRegistry.unregister(level, pos);
        }
        super.m_6810_(state, level, pos, newState, isMoving);
    }

    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Returning SUCCESS where f_46443_ is true means every check below runs only on the
        // ServerPlayer and ServerLevel path.
        if (level.f_46443_) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer sp)) return InteractionResult.CONSUME;

        // The checks run in this order: several repairers on one ship, block not on a ship, ship
        // with no resolved owner, player not the owner. The first check that fails sends its
        // message and returns CONSUME.
        if (ShipRepairerShipRegistry.hasMultiple(level, pos)) {
            sp.m_5661_(Component.m_237115_("gui.heavybullet.ship_repairer.too_many_on_ship"), true);
            return InteractionResult.CONSUME;
        }

        if (level instanceof ServerLevel serverWL) {
            LoadedServerShip ship = VSGameUtilsKt.getShipObjectManagingPos(serverWL, pos);
            if (ship == null) {
                sp.m_5661_(Component.m_237115_("gui.heavybullet.ship_repairer.not_on_ship"), true);
                return InteractionResult.CONSUME;
            }
            UUID owner = ShipRegistryService.resolveOwnerByShipId(serverWL, ship.getId());
            if (owner == null) {
                sp.m_5661_(Component.m_237115_("gui.heavybullet.ship_repairer.ship_not_registered"), true);
                return InteractionResult.CONSUME;
            }
            // The resolved owner is compared with the value from m_20148_ on the player, so only
            // that exact player reaches the menu.
            if (!owner.equals(sp.m_20148_())) {
                sp.m_5661_(Component.m_237115_("gui.heavybullet.ship_repairer.not_owner"), true);
                return InteractionResult.CONSUME;
            }

            if (level.m_7702_(pos) instanceof ShipRepairerBlockEntity be) {
                MenuProvider provider = new MenuProvider() {
                    @Override public Component m_5446_() { return be.m_5446_(); }
                    @Override public AbstractContainerMenu m_7208_(int id, Inventory inv, Player p) {
                        return new ShipRepairerMenu(id, inv, pos);
                    }
                };
                // The block position is written into the buffer passed to NetworkHooks.openScreen,
                // alongside the same pos given to the ShipRepairerMenu built here.
                NetworkHooks.openScreen(sp, provider, buf -> buf.m_130064_(pos));
            }
        }
        // CONSUME is returned whether or not the menu opened, including when no
        // ShipRepairerBlockEntity is found at pos.
        return InteractionResult.CONSUME;
    }
}
