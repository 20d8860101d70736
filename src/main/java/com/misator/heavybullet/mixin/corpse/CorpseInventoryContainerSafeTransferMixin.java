/*
 * The replacement first reads the corpse menu's private fields by reflection and checks, in order,
 * the editable flag, player inventory, corpse, server level and the three corpse containers. Any
 * failed check logs a reason and returns before any item moves. Once past these checks, slots are
 * filled in three passes (armour, offhand, main), then the corpse's additional-items list is
 * drained into the inventory. After that the player's inventory and open menu are synced and
 * counts are logged. Restricted slot indices come from RestrictedSlotsManager for the player's
 * current level.
 */
package com.misator.heavybullet.mixin.corpse;

import com.mojang.logging.LogUtils;
import com.misator.heavybullet.backpack.restrictedslots.RestrictedSlotsManager;

import de.maxhenkel.corpse.entities.CorpseEntity;
import de.maxhenkel.corpse.gui.CorpseInventoryContainer;
import de.maxhenkel.corpse.gui.Guis;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces transferItems with a manual transfer: corpse armor into the player's
 * armor slots, corpse offhand into the player's offhand slot, and corpse main
 * inventory into the player's main inventory, never overwriting occupied slots and
 * skipping the player's active restricted main slots. Additional items are added to
 * the player inventory; whatever does not fit stays in the additional items list.
 * The original method is always cancelled.
 */
@Mixin(value = CorpseInventoryContainer.class, remap = false, priority = 2000)
public abstract class CorpseInventoryContainerSafeTransferMixin {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Runs at the head and is cancellable, so the corpse mod's own transfer body never executes.
     */
    @Inject(method = "transferItems", at = @At("HEAD"), cancellable = true)
    private void heavybullet$transferRestrictedAware(CallbackInfo ci) {
        CorpseInventoryContainer self = (CorpseInventoryContainer) (Object) this;

        // A missing or null editable field reads as false, which aborts the transfer.
        if (!resolveEditable(self)) {
            LOGGER.info("[HeavyBullet][CorpseFix] transferItems cancelled: not editable");
            ci.cancel();
            return;
        }

        Inventory playerInv = resolvePlayerInventory(self);
        CorpseEntity corpse = resolveCorpse(self);
        // playerInv is tested for null before f_35978_ is read. sp is only bound when that holder
        // is a ServerPlayer.
        if (playerInv == null || corpse == null || !(playerInv.f_35978_ instanceof ServerPlayer sp)) {
            LOGGER.info("[HeavyBullet][CorpseFix] transferItems cancelled: invalid context playerInvNull={} corpseNull={} isServerPlayer={}",
                    playerInv == null, corpse == null, playerInv != null && playerInv.f_35978_ instanceof ServerPlayer);
            ci.cancel();
            return;
        }
        if (!(sp.m_9236_() instanceof ServerLevel level)) {
            LOGGER.info("[HeavyBullet][CorpseFix] transferItems cancelled: not ServerLevel");
            ci.cancel();
            return;
        }

        // Indices here are main-inventory positions; the main pass below tests each slot number
        // against this set.
        Set<Integer> restrictedMainActive = RestrictedSlotsManager.getActiveSpecialMainIndices(level, sp);

        ContainerAccessor mainAcc = resolveContainer(self, "mainInventory");
        ContainerAccessor armorAcc = resolveContainer(self, "armorInventory");
        ContainerAccessor offHandAcc = resolveContainer(self, "offHandInventory");
        // All three containers are required, so a missing one aborts before anything is moved and
        // no partial transfer happens.
        if (mainAcc == null || armorAcc == null || offHandAcc == null) {
            LOGGER.info("[HeavyBullet][CorpseFix] transferItems cancelled: container access failed mainNull={} armorNull={} offhandNull={}",
                    mainAcc == null, armorAcc == null, offHandAcc == null);
            ci.cancel();
            return;
        }

        List<ItemStack> corpseAdditional = corpse.getDeath().getAdditionalItems();
        // -1 marks a null list in the log, distinct from an empty list's 0.
        int additionalBefore = corpseAdditional == null ? -1 : corpseAdditional.size();

        int moved = 0;
        int skippedRestricted = 0;
        int skippedOccupied = 0;

        // Armor slots
        for (int i = 0; i < armorAcc.size() && i < playerInv.f_35975_.size(); i++) {
            // The armour pass stops at the shorter of the two lists, and index i in the corpse
            // always maps to index i on the player.
            ItemStack corpseStack = armorAcc.get(i);
            if (corpseStack.m_41619_()) continue;

            ItemStack playerStack = playerInv.f_35975_.get(i);
            if (!playerStack.m_41619_()) {
                skippedOccupied++;
                continue;
            }

            // The corpse slot is cleared right after the stack is placed, so the item ends up in
            // one place only.
            playerInv.f_35975_.set(i, corpseStack.m_41777_());
            armorAcc.set(i, ItemStack.f_41583_);
            moved++;
        }

        // Offhand slot
        if (offHandAcc.size() > 0 && !offHandAcc.get(0).m_41619_()) {
            // Only index 0 of the corpse offhand container is considered.
            ItemStack corpseStack = offHandAcc.get(0);
            ItemStack playerStack = playerInv.f_35976_.get(0);
            if (playerStack.m_41619_()) {
                playerInv.f_35976_.set(0, corpseStack.m_41777_());
                offHandAcc.set(0, ItemStack.f_41583_);
                moved++;
            } else {
                skippedOccupied++;
            }
        }

        // Main inventory slots
        for (int i = 0; i < mainAcc.size() && i < playerInv.f_35974_.size(); i++) {
            ItemStack corpseStack = mainAcc.get(i);
            if (corpseStack.m_41619_()) continue;

            // The restricted check comes before the occupancy check, so a restricted slot counts
            // as skippedRestricted even when the player's slot is also filled.
            if (restrictedMainActive.contains(i)) {
                skippedRestricted++;
                continue;
            }

            // Main slots also map index for index; a corpse item whose matching player slot is
            // taken stays in the corpse.
            ItemStack playerStack = playerInv.m_8020_(i);
            if (!playerStack.m_41619_()) {
                skippedOccupied++;
                continue;
            }

            playerInv.m_6836_(i, corpseStack.m_41777_());
            mainAcc.set(i, ItemStack.f_41583_);
            moved++;
        }

        // Additional items
        if (corpseAdditional != null && !corpseAdditional.isEmpty()) {
            List<ItemStack> remainders = new ArrayList<>();
            // The loop runs over a snapshot because the real list is cleared and refilled
            // afterwards. Each stack is copied so the inventory insert does not change the list's
            // own entries.
            for (ItemStack s : new ArrayList<>(corpseAdditional)) {
                if (s == null || s.m_41619_()) continue;
                ItemStack copy = s.m_41777_();
                boolean added = sp.m_150109_().m_36054_(copy);
                // A partially added stack still holds the part that did not fit
                if (!copy.m_41619_()) {
                    // Whatever is left in the copy after insertion is kept as a remainder, so
                    // nothing is lost when the inventory is full.
                    remainders.add(copy.m_41777_());
                } else {
                    moved++;
                }
            }

            // Replace the list contents in place
            corpseAdditional.clear();
            // The list is refilled in place because it belongs to the corpse's death record; only
            // remainders stay.
            corpseAdditional.addAll(remainders);

            // If items remain, open the additional items screen
            if (!corpseAdditional.isEmpty()) {
                // The additional-items screen opens only when some items could not be placed.
                Guis.openAdditionalItems(sp, self);
            }
        }

        int additionalAfter = corpseAdditional == null ? -1 : corpseAdditional.size();

        // Force sync
        try {
            // Sync failures are swallowed so that logging and the cancel below still happen.
            sp.m_150109_().m_6596_();
            if (sp.f_36096_ != null) {
                sp.f_36096_.m_38946_();
            }
        } catch (Throwable ignored) {
        }

        LOGGER.info("[HeavyBullet][CorpseFix] transferItems done: moved={}, skippedOccupied={}, skippedRestricted={}, activeRestrictedCount={}, additionalBefore={}, additionalAfter={}",
                moved, skippedOccupied, skippedRestricted, restrictedMainActive.size(), additionalBefore, additionalAfter);
        // Cancelling here as well means a completed manual transfer is never followed by the
        // original one.
        ci.cancel();
    }

    private boolean resolveEditable(Object container) {
        Boolean b = (Boolean) reflectField(container, "editable");
        return b != null && b.booleanValue();
    }

    private Inventory resolvePlayerInventory(Object container) {
        Object v = reflectField(container, "playerInventory");
        return v instanceof Inventory inv ? inv : null;
    }

    private CorpseEntity resolveCorpse(Object container) {
        Object v = reflectField(container, "corpse");
        return v instanceof CorpseEntity c ? c : null;
    }

    private ContainerAccessor resolveContainer(Object container, String name) {
        Object v = reflectField(container, name);
        if (v instanceof Container c) {
            return new ContainerAccessor(c);
        }
        return null;
    }

    /**
     * Searches the runtime class and its superclasses, stopping before Object. Any Throwable on a
     * class, whether a missing field or an access failure, moves on to the superclass. A field
     * that is absent everywhere, and a field holding null, both return null.
     */
    private Object reflectField(Object target, String fieldName) {
        if (target == null || fieldName == null) return null;
        Class<?> c = target.getClass();
        while (c != null && c != Object.class) {
            try {
                Field f = c.getDeclaredField(fieldName);
                f.setAccessible(true);
                return f.get(target);
            } catch (Throwable ignored) {
                c = c.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Thin wrapper over a corpse Container so the passes above use size, get and set. set maps a
     * null stack to ItemStack.f_41583_ so the container never receives null.
     */
    private static final class ContainerAccessor {
        private final Container inv;
        ContainerAccessor(Container inv) { this.inv = inv; }
        int size() { return inv.m_6643_(); }
        ItemStack get(int i) { return inv.m_8020_(i); }
        void set(int i, ItemStack stack) { inv.m_6836_(i, stack == null ? ItemStack.f_41583_ : stack); }
    }
}
