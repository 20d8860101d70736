// Stand-in for Sophisticated Backpacks: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedbackpacks.common.gui;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.BackpackBlockEntity;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.wrapper.BackpackWrapper;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.wrapper.IBackpackWrapper;
import net.p3pp3rf1y.sophisticatedbackpacks.util.PlayerInventoryProvider;

public abstract class BackpackContext {
    public abstract ContextType getType();

    public abstract IBackpackWrapper getBackpackWrapper(Player player);

    public abstract BlockPos getBackpackPosition(Player player);

    public void toBuffer(FriendlyByteBuf buffer) {
        buffer.writeShort(getType().ordinal());
    }

    public enum ContextType {
        BLOCK_BACKPACK, BLOCK_SUB_BACKPACK, ITEM_BACKPACK, ITEM_SUB_BACKPACK
    }

    public static class Item extends BackpackContext {
        protected final String handlerName;
        protected final String identifier;
        protected final int backpackSlotIndex;

        public Item(String handlerName, String identifier, int backpackSlotIndex) {
            this.handlerName = handlerName;
            this.identifier = identifier;
            this.backpackSlotIndex = backpackSlotIndex;
        }

        @Override
        public ContextType getType() {
            return ContextType.ITEM_BACKPACK;
        }

        @Override
        public IBackpackWrapper getBackpackWrapper(Player player) {
            ItemStack[] found = {ItemStack.f_41583_};
            PlayerInventoryProvider.get().runOnBackpacks(player, (backpack, name, id, slot) -> {
                if (!name.equals(handlerName) || !id.equals(identifier) || slot != backpackSlotIndex) return false;
                found[0] = backpack;
                return true;
            });
            // A backpack that is not found gives a wrapper of the empty stack here, where
            // Sophisticated Backpacks returns its no-op wrapper.
            return new BackpackWrapper(found[0]);
        }

        @Override
        public BlockPos getBackpackPosition(Player player) {
            return player.m_20183_();
        }

        @Override
        public void toBuffer(FriendlyByteBuf buffer) {
            super.toBuffer(buffer);
            buffer.m_130070_(handlerName);
            buffer.m_130070_(identifier);
            buffer.writeInt(backpackSlotIndex);
            buffer.writeBoolean(false);
        }
    }

    public static class Block extends BackpackContext {
        protected final BlockPos pos;

        public Block(BlockPos pos) {
            this.pos = pos;
        }

        @Override
        public ContextType getType() {
            return ContextType.BLOCK_BACKPACK;
        }

        @Override
        public IBackpackWrapper getBackpackWrapper(Player player) {
            // A missing block entity likewise gives an empty-stack wrapper instead of the no-op
            // wrapper of Sophisticated Backpacks.
            return player.m_9236_().m_7702_(pos) instanceof BackpackBlockEntity be ? be.getBackpackWrapper() : new BackpackWrapper(ItemStack.f_41583_);
        }

        @Override
        public BlockPos getBackpackPosition(Player player) {
            return pos;
        }

        @Override
        public void toBuffer(FriendlyByteBuf buffer) {
            super.toBuffer(buffer);
            buffer.m_130064_(pos);
        }
    }
}
