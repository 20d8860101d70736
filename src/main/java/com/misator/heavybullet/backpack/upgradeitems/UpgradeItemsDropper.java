/*
 * Moves the items held inside a Sophisticated Backpacks crafting upgrade back to a player. It
 * takes them either from the live upgrade wrapper or from the grid saved in the upgrade stack's
 * NBT. Both paths act only on the server and only for the crafting upgrade id. Each emptied slot's
 * stack goes into the player's inventory, or is thrown into the world if the inventory refuses it.
 * The config helpers report whether dropping on GUI close is switched on and whether a given
 * upgrade is listed.
 */
package com.misator.heavybullet.backpack.upgradeitems;

import com.misator.heavybullet.config.ModConfigHandler;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.registries.ForgeRegistries;
import net.p3pp3rf1y.sophisticatedcore.upgrades.IUpgradeWrapper;
import net.p3pp3rf1y.sophisticatedcore.upgrades.crafting.CraftingUpgradeWrapper;

public final class UpgradeItemsDropper {
    private UpgradeItemsDropper() {}

    /**
     * This is the only upgrade the drop methods act on, and it is also the fallback drop list.
     */
    private static final ResourceLocation DEFAULT_CRAFTING_UPGRADE_ID =
            new ResourceLocation("sophisticatedbackpacks", "crafting_upgrade");

    /**
     * A config read that throws counts as disabled.
     */
    public static boolean isEnabled() {
        try {
            return ModConfigHandler.COMMON.sbpDropUpgradeItemsOnGuiClose.get();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Compares the item's registry id with each trimmed entry ignoring case, so
     * 'SophisticatedBackpacks:Crafting_Upgrade' matches 'sophisticatedbackpacks:crafting_upgrade'.
     * Unlike the cleanup packet, an empty or unreadable list here means the crafting upgrade
     * alone.
     */
    public static boolean isUpgradeInDropList(ItemStack upgradeStack) {
        if (upgradeStack == null || upgradeStack.m_41619_()) return false;
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(upgradeStack.m_41720_());
        if (id == null) return false;

        List<? extends String> list;
        try {
            list = ModConfigHandler.COMMON.sbpDropUpgradeItemsList.get();
        } catch (Throwable ignored) {
            return DEFAULT_CRAFTING_UPGRADE_ID.equals(id);
        }
        if (list == null || list.isEmpty()) {
            return DEFAULT_CRAFTING_UPGRADE_ID.equals(id);
        }

        String idStr = id.toString();
        for (String s : list) {
            if (s == null) continue;
            if (idStr.equalsIgnoreCase(s.trim())) return true;
        }
        return false;
    }

    public static boolean dropUpgradeInternalItemsIfSupported(Level level, Player player, ItemStack upgradeStack) {
        if (level == null || player == null) return false;
        if (upgradeStack == null || upgradeStack.m_41619_()) return false;
        // Nothing happens on a client-side level, so items move only on the server.
        if (level.f_46443_) return false;

        ResourceLocation id = ForgeRegistries.ITEMS.getKey(upgradeStack.m_41720_());
        if (id == null) return false;

        // Any other upgrade id returns false, even if it is in the drop list.
        if (DEFAULT_CRAFTING_UPGRADE_ID.equals(id)) {
            return dropCraftingUpgradeItemsFromStack(player, upgradeStack);
        }

        return false;
    }

    public static boolean dropUpgradeInternalItemsIfSupportedViaWrapper(Player player, IUpgradeWrapper wrapper) {
        if (player == null || wrapper == null) return false;
        // A missing or client-side level means nothing is moved.
        if (player.m_9236_() == null || player.m_9236_().f_46443_) return false;

        ItemStack upgradeStack = wrapper.getUpgradeStack();
        if (upgradeStack == null || upgradeStack.m_41619_()) return false;

        ResourceLocation id = ForgeRegistries.ITEMS.getKey(upgradeStack.m_41720_());
        if (id == null) return false;
        if (!DEFAULT_CRAFTING_UPGRADE_ID.equals(id)) return false;

        // Only the crafting wrapper type exposes the grid handled here; another wrapper type with
        // the same id returns false.
        if (wrapper instanceof CraftingUpgradeWrapper craftingWrapper) {
            ItemStackHandler inv = craftingWrapper.getInventory();
            if (inv == null) return false;

            boolean movedAny = false;
            for (int i = 0; i < inv.getSlots(); i++) {
                ItemStack s = inv.getStackInSlot(i);
                if (s == null || s.m_41619_()) continue;

                // The slot is cleared before the stack is handed out, so the stack never sits in
                // both the grid and the player's inventory.
                inv.setStackInSlot(i, ItemStack.f_41583_);
                movedAny = true;

                // If the inventory does not accept the stack, it is thrown into the world from the
                // player.
                if (!player.m_36356_(s)) {
                    player.m_36176_(s, false);
                }
            }
            // True only if at least one non-empty slot was emptied.
            return movedAny;
        }

        return false;
    }

    /**
     * Works on a detached copy: the saved grid is read into a new handler, emptied, and then
     * written back into the stack's tag.
     */
    private static boolean dropCraftingUpgradeItemsFromStack(Player player, ItemStack upgradeStack) {
        CompoundTag tag = upgradeStack.m_41783_();
        if (tag == null) return false;

        // A missing key yields an empty compound, which the check below treats like an empty grid.
        CompoundTag invTag = tag.m_128469_("craftingInventory");
        if (invTag.m_128456_()) return false;

        // Nine slots suit a 3x3 grid, though deserializing may resize the handler from the saved
        // data.
        ItemStackHandler handler = new ItemStackHandler(9);
        try {
            handler.deserializeNBT(invTag);
        } catch (Throwable ignored) {
            // Unreadable saved data leaves the stack untouched.
            return false;
        }

        boolean movedAny = false;
        for (int i = 0; i < handler.getSlots(); i++) {
            ItemStack s = handler.getStackInSlot(i);
            if (s == null || s.m_41619_()) continue;

            handler.setStackInSlot(i, ItemStack.f_41583_);
            movedAny = true;

            if (!player.m_36356_(s)) {
                player.m_36176_(s, false);
            }
        }

        // Writing back is required, or the items would be given to the player yet still stored in
        // the upgrade's tag. Nothing is written when no slot held items.
        if (movedAny) {
            tag.m_128365_("craftingInventory", handler.serializeNBT());
            upgradeStack.m_41751_(tag);
        }

        return movedAny;
    }
}
