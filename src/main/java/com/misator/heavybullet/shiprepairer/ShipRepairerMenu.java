/*
 * Container menu bound to one ship repairer position, with 64 slots in order. Slot 0 is a preview
 * blueprint pseudo-slot backed by the block entity, slots 1 to 27 are the repairer's item handler,
 * and slots 28 to 63 hold the player's main inventory and then the hotbar. On the server, opening
 * the menu also sends the preview stack to the player and refreshes the repairer's status. m_7648_
 * relies on this slot order to move stacks between the repairer and the player.
 * ShipRepairerCoordinator compares getPos with positions it cancels in order to close open menus.
 */
package com.misator.heavybullet.shiprepairer;

import com.misator.heavybullet.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandlerModifiable;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.items.SlotItemHandler;

public class ShipRepairerMenu extends AbstractContainerMenu {

    public static final MenuType<ShipRepairerMenu> TYPE = ModBlocks.SHIP_REPAIRER_MENU.get();

    private final ContainerLevelAccess access;
    private final BlockPos pos;

    public ShipRepairerMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        // The position read from the opening buffer binds the client-side menu to the same block
        // as the server-side one.
        this(id, inv, buf.m_130135_());
    }

    public ShipRepairerMenu(int id, Inventory inv, BlockPos pos) {
        super(TYPE, id);
        this.access = ContainerLevelAccess.m_39289_(inv.f_35978_.m_9236_(), pos);
        this.pos = pos;

        var be = getBE(inv, pos);
        // Without a block entity, a separate 27-slot handler keeps the slot count, and so the
        // indices m_7648_ relies on, unchanged.
        ItemStackHandler handler = be != null ? be.getItemsDirect() : new ItemStackHandler(27);

        IItemHandlerModifiable previewHandler = createPreviewBlueprintHandler(be);

        final int startX = 132, startY = 48;

        // Pseudo-slot preview blueprint
        this.m_38897_(new SlotItemHandler(previewHandler, 0, startX, startY - 22) {
            // Together with isItemValid and insertItem below, this keeps items from being placed
            // into the preview slot; taking items out goes through extractItem.
            @Override public boolean m_5857_(ItemStack stack) {
                return false;
            }
        });

        // Контейнер Ship Repairer (3x9)
        int i = 0;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Handler index i runs from 0 to 26 row by row; the last slot sits at x = 132 +
                // 8*18 = 276 and y = 48 + 2*18 = 84.
                this.m_38897_(new SlotItemHandler(handler, i++, startX + col * 18, startY + row * 18));
            }
        }

        // Инвентарь игрока 3x9
        int invSlotSize = 18, innerInventoryHeight = 54;
        int buttonsHeight = 44;
        int spacingAboveButtons = 10;
        int spacingBelowButtons = 14;

        int playerInvX = startX;
        // Worked value: 48 + 54 + 10 + 44 + 14 = 170, leaving room for the button strip between
        // the repairer grid and the player inventory; the hotbar then lands at y 228.
        int playerInvY = startY + innerInventoryHeight + spacingAboveButtons + buttonsHeight + spacingBelowButtons;

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Player inventory indices 9 to 35 fill the three rows here; indices 0 to 8 are
                // added separately as the hotbar.
                this.m_38897_(new Slot(inv, col + row * 9 + 9, playerInvX + col * invSlotSize, playerInvY + row * invSlotSize));
            }
        }
        // Hotbar
        int hotbarY = playerInvY + 58;
        for (int col = 0; col < 9; col++) {
            this.m_38897_(new Slot(inv, col, playerInvX + col * invSlotSize, hotbarY));
        }

        // Runs only when the level's f_46443_ is false, the player is a ServerPlayer and a block
        // entity was found, so a client menu or a menu built over the fallback handler sends
        // nothing.
        if (!inv.f_35978_.m_9236_().f_46443_ && inv.f_35978_ instanceof ServerPlayer sp && be != null) {
            // синхронизация слота preview
            S2CSyncShipRepairerBlueprintSlotPacket.send(sp, be.getPreviewBlueprintStackCopy());

            // свежий статус в лейбле
            ShipRepairerStatusService.refreshOnGuiOpen(sp.m_284548_(), pos, be);
        }
    }

    /**
     * Виртуальный хендлер одного слота для bp_preview.
     */
    private static IItemHandlerModifiable createPreviewBlueprintHandler(ShipRepairerBlockEntity be) {
        return new IItemHandlerModifiable() {
            @Override public int getSlots() { return 1; }

            @Override public ItemStack getStackInSlot(int slot) {
                if (slot != 0) return ItemStack.f_41583_;
                return (be == null) ? ItemStack.f_41583_ : be.getPreviewBlueprintStackCopy();
            }

            @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                // Returning the input unchanged means nothing is accepted; a null input comes back
                // as f_41583_.
                return stack == null ? ItemStack.f_41583_ : stack;
            }

            @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
                if (be == null) return ItemStack.f_41583_;
                if (slot != 0) return ItemStack.f_41583_;
                if (amount <= 0) return ItemStack.f_41583_;

                ItemStack cur = be.getPreviewBlueprintStackCopy();
                if (cur.m_41619_()) return ItemStack.f_41583_;

                // Worked case: with one blueprint held and amount 64, take is 1, out holds 1 and
                // remain is empty, so the block entity is set to f_41583_. A simulated call
                // computes out without writing anything.
                int take = Math.min(amount, cur.m_41613_());
                ItemStack out = cur.m_41777_();
                out.m_41764_(take);

                if (!simulate) {
                    ItemStack remain = cur.m_41777_();
                    remain.m_41774_(take);
                    be.setPreviewBlueprintStack(remain.m_41619_() ? ItemStack.f_41583_ : remain);
                }
                return out;
            }

            @Override public int getSlotLimit(int slot) { return 64; }

            @Override public boolean isItemValid(int slot, ItemStack stack) {
                return false;
            }

            // Writes straight to the block entity without consulting isItemValid, so this path can
            // change the preview stack even though normal insertion refuses it.
            @Override public void setStackInSlot(int slot, ItemStack stack) {
                if (be == null) return;
                if (slot != 0) return;
                be.setPreviewBlueprintStack(stack);
            }
        };
    }

    private ShipRepairerBlockEntity getBE(Inventory inv, BlockPos p) {
        try {
            // Any exception during the lookup is treated the same as a missing or different block
            // entity, and the result is null.
            if (inv.f_35978_.m_9236_().m_7702_(p) instanceof ShipRepairerBlockEntity be) return be;
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * The menu stays valid only while m_38889_ accepts this player for the SHIP_REPAIRER block at
     * the stored position.
     */
    @Override public boolean m_6875_(Player player) {
        return m_38889_(this.access, player, ModBlocks.SHIP_REPAIRER.get());
    }

    @Override public ItemStack m_7648_(Player player, int index) {
        Slot slot = this.f_38839_.get(index);
        // An empty or missing slot moves nothing and returns f_41583_.
        if (slot == null || !slot.m_6657_()) return ItemStack.f_41583_;

        ItemStack stack = slot.m_7993_();
        ItemStack copy = stack.m_41777_();

        // Индексы слотов:
        // 0: preview blueprint (pseudo)
        // 1..27: ship repairer items (27)
        // 28..63: player inventory + hotbar
        int pseudoSlots = 1;

        int tileSlots = 27;
        int tileStart = pseudoSlots;
        int tileEnd = pseudoSlots + tileSlots; // [1..27]

        // Stacks from slot 0 or the repairer range go to indices 28 and up, and stacks from the
        // player range go into 1 to 27; for example, index 5 falls in the repairer range.
        if (index == 0) {
            // preview → player inventory
            if (!this.m_38903_(stack, tileEnd, this.f_38839_.size(), true)) return ItemStack.f_41583_;
        } else if (index >= tileStart && index < tileEnd) {
            // ship repairer → player inventory
            if (!this.m_38903_(stack, tileEnd, this.f_38839_.size(), true)) return ItemStack.f_41583_;
        } else if (index >= tileEnd) {
            // player inventory → tile
            if (!this.m_38903_(stack, tileStart, tileEnd, false)) return ItemStack.f_41583_;
        } else {
            return ItemStack.f_41583_;
        }

        // Once the move has used up the whole stack, the slot is set to f_41583_; otherwise
        // m_6654_ is called on it. The copy, taken before the move, is returned.
        if (stack.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        return copy;
    }

    public BlockPos getPos() { return pos; }
}
