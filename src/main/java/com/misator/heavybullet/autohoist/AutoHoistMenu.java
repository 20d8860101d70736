package com.misator.heavybullet.autohoist;

import com.misator.heavybullet.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.items.SlotItemHandler;

/**
 * Slot indices: 0 is the hoist's chain slot, 1..27 the player inventory and 28..36 the hotbar.
 * The chain slot is the block entity's item handler, which accepts only chains.
 */
public class AutoHoistMenu extends AbstractContainerMenu {

    private final ContainerLevelAccess access;

    /**
     * Only the block position is read from the buffer.
     */
    public AutoHoistMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        this(id, inv, buf.m_130135_());
    }

    public AutoHoistMenu(int id, Inventory inv, BlockPos pos) {
        super(ModBlocks.AUTO_HOIST_MENU.get(), id);
        this.access = ContainerLevelAccess.m_39289_(inv.f_35978_.m_9236_(), pos);

        IItemHandler handler = null;
        try {
            if (inv.f_35978_.m_9236_().m_7702_(pos) instanceof AutoHoistBlockEntity be) {
                handler = be.getCapability(ForgeCapabilities.ITEM_HANDLER).orElse(null);
            }
        } catch (Throwable ignored) {}
        // Without a block entity a stand-in slot keeps the layout intact and accepts nothing.
        if (handler == null) {
            handler = new ItemStackHandler(1) {
                @Override public boolean isItemValid(int slot, ItemStack stack) { return false; }
            };
        }

        // Centre slot of the dispenser grid.
        this.m_38897_(new SlotItemHandler(handler, 0, 80, 35));

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                this.m_38897_(new Slot(inv, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            this.m_38897_(new Slot(inv, col, 8 + col * 18, 142));
        }
    }

    @Override public boolean m_6875_(Player player) {
        return m_38889_(this.access, player, ModBlocks.AUTO_HOIST.get());
    }

    @Override public ItemStack m_7648_(Player player, int index) {
        Slot slot = this.f_38839_.get(index);
        if (slot == null || !slot.m_6657_()) return ItemStack.f_41583_;

        ItemStack stack = slot.m_7993_();
        ItemStack copy = stack.m_41777_();

        if (index == 0) {
            // chain slot → player inventory
            if (!this.m_38903_(stack, 1, this.f_38839_.size(), true)) return ItemStack.f_41583_;
        } else {
            // player inventory → chain slot; the slot refuses anything but chains
            if (!this.m_38903_(stack, 0, 1, false)) return ItemStack.f_41583_;
        }

        if (stack.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        return copy;
    }
}
