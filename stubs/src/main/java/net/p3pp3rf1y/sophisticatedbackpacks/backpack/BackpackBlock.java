// Stand-in for Sophisticated Backpacks: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedbackpacks.backpack;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;
import net.p3pp3rf1y.sophisticatedbackpacks.common.gui.BackpackContainer;
import net.p3pp3rf1y.sophisticatedbackpacks.common.gui.BackpackContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.p3pp3rf1y.sophisticatedcore.upgrades.ITickableUpgrade;

public class BackpackBlock extends Block implements EntityBlock {
    /**
     * Each block builds its own unregistered type here, whereas Sophisticated Backpacks registers
     * one shared block entity type for all backpack blocks.
     */
    final BlockEntityType<BackpackBlockEntity> blockEntityType = BlockEntityType.Builder.<BackpackBlockEntity>m_155273_(BackpackBlockEntity::new, this).m_58966_(null);

    public BackpackBlock() {
        super(BlockBehaviour.Properties.m_284310_());
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new BackpackBlockEntity(pos, state);
    }

    // Opens the placed backpack's container on the server.
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (level.f_46443_ || !(player instanceof ServerPlayer sp)) return InteractionResult.SUCCESS;
        BackpackContext.Block context = new BackpackContext.Block(pos);
        NetworkHooks.openScreen(sp, new MenuProvider() {
            @Override
            public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player p) {
                return new BackpackContainer(id, p, context);
            }

            @Override
            public Component m_5446_() {
                // The screen title is fixed here; Sophisticated Backpacks names it after the
                // placed backpack item.
                return Component.m_237113_("Backpack");
            }
        }, context::toBuffer);
        return InteractionResult.SUCCESS;
    }

    // Like SBP's server tick: a placed backpack ticks its tickable upgrades with no entity.
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        return level.f_46443_ ? null : (l, pos, st, be) -> {
            if (!(be instanceof BackpackBlockEntity backpack)) return;
            backpack.getBackpackWrapper().getUpgradeHandler().getSlotWrappers().values().forEach(w -> {
                if (w instanceof ITickableUpgrade t) t.tick(null, l, pos);
            });
        };
    }
}
