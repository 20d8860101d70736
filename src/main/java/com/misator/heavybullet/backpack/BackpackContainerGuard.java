/*
 * Stops backpack items recognised by BackpackItemPredicates from staying in the non-player slots
 * of any container a server player opens. onOpen stores the menu's owner and attaches one shared
 * listener, and onClose removes both. When a slot changes, the listener finds the owner and skips
 * the player's own inventory, curio slots and crafting grid or result slots. Otherwise, if the
 * slot holds a matching backpack, it empties the slot and returns the item to the player, dropping
 * it if it doesn't fit. Most game calls are wrapped so that a failure skips that step instead of
 * propagating.
 */
package com.misator.heavybullet.backpack;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerListener;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "heavybullet", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BackpackContainerGuard {

    private BackpackContainerGuard() {}

    /**
     * Menus are weak keys, so a menu dropped without a Close event disappears with its entry; the
     * player is held weakly as well.
     */
    private static final Map<AbstractContainerMenu, WeakReference<ServerPlayer>> OWNERS = new WeakHashMap<>();

    /**
     * Compared by exact class name, so subclasses don't match and the class never has to be loaded
     * here.
     */
    private static final String CURIO_SLOT_CLASS = "top.theillusivec4.curios.common.inventory.CurioSlot";

    private static final ContainerListener LISTENER = new ContainerListener() {
        @Override
        public void m_7934_(AbstractContainerMenu menu, int slotIndex, ItemStack stack) {
            if (menu == null || slotIndex < 0) return;

            // A menu that never went through onOpen, or has already been closed, has no owner and
            // is ignored.
            WeakReference<ServerPlayer> ref = OWNERS.get(menu);
            if (ref == null) return;
            ServerPlayer player = ref.get();
            if (player == null) return;

            Slot slot;
            try {
                // If the normal slot lookup throws, the slot list is indexed directly; if that
                // also fails, the change is ignored.
                slot = menu.m_38853_(slotIndex);
            } catch (Throwable t) {
                try {
                    slot = (Slot) menu.f_38839_.get(slotIndex);
                } catch (Throwable ignored) {
                    return;
                }
            }
            if (slot == null) return;

            // Skip player inventory
            if (slot.f_40218_ instanceof Inventory inv && inv == player.m_150109_()) return;

            // Skip curios
            if (isCurioSlot(slot)) return;

            // Skip vanilla crafting grid/result
            if (isVanillaCraftingSlot(slot)) return;

            // Only handle Sophisticated Backpacks placed into other non-player slots
            ItemStack in = safeGet(slot);
            // safeGet returns an empty stack on failure, so a slot that cannot be read also stops
            // here.
            if (in.m_41619_()) return;
            if (!BackpackItemPredicates.isSbpBackpack(in)) return;

            // Move back to player inventory, or drop if it doesn't fit
            safeSet(slot, ItemStack.f_41583_);
            // The copy is handed to the inventory, which may use up part of it; whatever is left
            // in copy is what gets dropped below.
            ItemStack copy = in.m_41777_();
            boolean added = false;
            try {
                added = player.m_150109_().m_36054_(copy);
            } catch (Throwable ignored) {}
            // Drops only when the add failed or threw and something is still left over.
            if (!added && !copy.m_41619_()) {
                try {
                    player.m_36176_(copy, false);
                } catch (Throwable ignored) {}
            }
            try {
                // Refreshes the inventory and the player's open menu after the move; failures here
                // are ignored.
                player.m_150109_().m_6596_();
                if (player.f_36096_ != null) {
                    player.f_36096_.m_38946_();
                }
            } catch (Throwable ignored) {}
        }

        // Data-slot updates carry no items and are not checked.
        @Override
        public void m_142153_(AbstractContainerMenu menu, int dataId, int value) {
            // no-op
        }
    };

    @SubscribeEvent
    public static void onOpen(PlayerContainerEvent.Open event) {
        // Only server players are tracked, so client-side menus never receive the listener.
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        AbstractContainerMenu menu = event.getContainer();
        if (menu == null) return;
        // The owner is recorded before the listener is attached, so every change the listener sees
        // can find its player.
        OWNERS.put(menu, new WeakReference<>(sp));
        try {
            menu.m_38893_(LISTENER);
        } catch (Throwable ignored) {}
    }

    @SubscribeEvent
    public static void onClose(PlayerContainerEvent.Close event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        AbstractContainerMenu menu = event.getContainer();
        if (menu == null) return;
        try {
            menu.m_38943_(LISTENER);
        } catch (Throwable ignored) {}
        // The listener is detached first, then the entry is removed, so there is no moment when
        // the listener runs without an owner.
        OWNERS.remove(menu);
    }

    // ===== Helpers =====

    private static boolean isCurioSlot(Slot slot) {
        try {
            return slot.getClass().getName().equals(CURIO_SLOT_CLASS);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Any slot backed by a crafting grid or a crafting result container counts, including crafting
     * tables and the inventory's own grid.
     */
    private static boolean isVanillaCraftingSlot(Slot slot) {
        try {
            Object container = slot.f_40218_;
            // Vanilla crafting grid and result
            return (container instanceof CraftingContainer) || (container instanceof ResultContainer);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static ItemStack safeGet(Slot slot) {
        try {
            return slot.m_7993_();
        } catch (Throwable t) {
            return ItemStack.f_41583_;
        }
    }

    /**
     * A null stack is written as the empty stack.
     */
    private static void safeSet(Slot slot, ItemStack stack) {
        try {
            slot.m_5852_(stack == null ? ItemStack.f_41583_ : stack);
        } catch (Throwable ignored) {}
    }
}
