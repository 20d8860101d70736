package com.misator.heavybullet.mixin.sophisticatedbackpacks;

import com.misator.heavybullet.config.ModConfigHandler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.item.ItemStack;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.wrapper.BackpackWrapper;
import net.p3pp3rf1y.sophisticatedcore.inventory.InventoryHandler;
import net.p3pp3rf1y.sophisticatedcore.inventory.ItemStackKey;
import net.p3pp3rf1y.sophisticatedcore.settings.memory.MemorySettingsCategory;
import net.p3pp3rf1y.sophisticatedcore.settings.nosort.NoSortSettingsCategory;
import net.p3pp3rf1y.sophisticatedcore.util.InventorySorter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = BackpackWrapper.class, remap = false)
public abstract class MixinBackpackWrapper {
    private static final Logger logger = LoggerFactory.getLogger(MixinBackpackWrapper.class);

    @Inject(
            method = "getNumberOfUpgradeSlots",
            at = @At("RETURN"),
            cancellable = true
    )
    private void heavybullet_applyUpgradeSlotsBonus(CallbackInfoReturnable<Integer> cir) {
        int original = cir.getReturnValue();
        int bonus = 0;
        try {
            // Negative config values count as 0, and a config read failure means no bonus.
            bonus = Math.max(0, ModConfigHandler.COMMON.sbpUpgradeSlotsBonus.get());
        } catch (Throwable ignored) {
        }
        // E.g. original 3 with bonus 2 gives 5. The total never goes below 0.
        cir.setReturnValue(Math.max(0, original + bonus));
    }

    /**
     * Prevent sorting from moving the first row of DEFAULT inventory slots.
     *
     * The comparator is picked by the backpack's SortBy setting and the sort itself is done by
     * SophisticatedCore's {@link InventorySorter}, with an "excludedSlots" set that:
     *  - skips already excluded slots (noSort + memory)
     *  - additionally protects the first row (number of visible columns) of *default* slots
     *  - AFTER sorting, refills empty protected slots by moving items only from NON-protected slots
     *
     * This mixin intercepts {@link BackpackWrapper#sort()} for all sort modes and runs
     * InventorySorter.sortHandler with the extra excluded slots.
     */
    @Inject(method = "sort", at = @At("HEAD"), cancellable = true)
    private void hb_sort_protectFirstRowNoSort(CallbackInfo ci) {
        BackpackWrapper self = (BackpackWrapper) (Object) this;

        InventoryHandler storage;
        try {
            storage = self.getInventoryHandler();
        } catch (Throwable t) {
            logger.info("[HB][Sort] BackpackWrapper.sort: getInventoryHandler failed: err={}", t.toString());
            // Returning without ci.cancel() lets the original sort run.
            return; // fall back to default behavior
        }
        if (storage == null) return;

        // Excluded = noSort slots + memory slots + our protected first row of DEFAULT slots.
        Set<Integer> excluded = new HashSet<>();
        try {
            // If settings cannot be read, sorting still runs, excluding only the protected row.
            excluded.addAll(self.getSettingsHandler().getTypeCategory(NoSortSettingsCategory.class).getNoSortSlots());
            excluded.addAll(self.getSettingsHandler().getTypeCategory(MemorySettingsCategory.class).getSlotIndexes());
        } catch (Throwable t) {
            logger.info("[HB][Sort] BackpackWrapper.sort: failed to read settings noSort/memory: err={}", t.toString());
        }

        // Protect DEFAULT slots in the first visible row.
        Set<Integer> protectedFirstRowDefault;
        try {
            protectedFirstRowDefault = computeProtectedFirstRowDefaultIndices(self, storage);
            excluded.addAll(protectedFirstRowDefault);
        } catch (Throwable t) {
            logger.info("[HB][Sort] BackpackWrapper.sort: failed to compute protected first row: err={}", t.toString());
            return; // fall back
        }

        Comparator<Map.Entry<ItemStackKey, Integer>> comparator;
        try {
            // The enum switch has no default, so a SortBy constant unknown at compile time throws
            // here. The catch below then falls back to the original sort.
            comparator = switch (self.getSortBy()) {
                case COUNT -> InventorySorter.BY_COUNT;
                case TAGS -> InventorySorter.BY_TAGS;
                case NAME -> InventorySorter.BY_NAME;
                case MOD -> InventorySorter.BY_MOD;
            };
        } catch (Throwable t) {
            logger.info("[HB][Sort] BackpackWrapper.sort: failed to resolve comparator: err={}", t.toString());
            return;
        }

        try {
            // The excluded set holds the noSort and memory slots plus the protected first row.
            InventorySorter.sortHandler(storage, comparator, excluded);
        } catch (Throwable t) {
            logger.info("[HB][Sort] BackpackWrapper.sort: InventorySorter.sortHandler failed: err={}", t.toString());
            return;
        }

        // Second step: refill empty protected-first-row DEFAULT slots from non-protected area.
        try {
            // A post-fill failure is only logged. The sort has already happened, so the original
            // is still cancelled.
            fillEmptyProtectedFromNonProtected(storage, protectedFirstRowDefault, excluded);
        } catch (Throwable t) {
            logger.info("[HB][Sort] BackpackWrapper.sort: post-fill failed: err={}", t.toString());
        }

        // Prevent original method from running.
        ci.cancel();
    }

    /**
     * Fills empty protected slots in ascending order, moving whole stacks from the lowest-index
     * non-empty slot outside the source-excluded slots (protectedSlots by default). E.g. protected {0,1,2} with slot 1 empty and items in
     * 9 and 12: the stack in 9 moves to 1. Stops when no source remains.
     */
    private static void fillEmptyProtectedFromNonProtected(InventoryHandler storage, Set<Integer> protectedSlots) {
        fillEmptyProtectedFromNonProtected(storage, protectedSlots, protectedSlots);
    }

    private static void fillEmptyProtectedFromNonProtected(InventoryHandler storage, Set<Integer> protectedSlots, Set<Integer> sourceExcluded) {
        if (storage == null || protectedSlots == null || protectedSlots.isEmpty()) return;

        int slots = storage.getSlots();

        // Targets: empty protected slots.
        List<Integer> targets = new ArrayList<>();
        for (int i = 0; i < slots; i++) {
            if (!protectedSlots.contains(i)) continue;
            ItemStack cur = storage.getStackInSlot(i);
            if (cur == null || cur.m_41619_()) {
                targets.add(i);
            }
        }
        if (targets.isEmpty()) return;

        // For each empty protected slot, find a source from a non-protected slot.
        // We treat a source slot as "movable" if it is non-empty.
        for (int targetIdx : targets) {
            int srcIdx = findFirstNonProtectedNonEmpty(storage, sourceExcluded);
            if (srcIdx < 0) return; // nothing left to move

            ItemStack moving = storage.getStackInSlot(srcIdx);
            if (moving == null || moving.m_41619_()) continue;

            // Move the whole stack.
            storage.setStackInSlot(srcIdx, ItemStack.f_41583_);
            storage.setStackInSlot(targetIdx, moving);
        }
    }

    /**
     * Returns -1 when every non-protected slot is empty.
     */
    private static int findFirstNonProtectedNonEmpty(InventoryHandler storage, Set<Integer> protectedSlots) {
        int slots = storage.getSlots();
        for (int i = 0; i < slots; i++) {
            if (protectedSlots.contains(i)) continue;
            ItemStack s = storage.getStackInSlot(i);
            if (s != null && !s.m_41619_()) return i;
        }
        return -1;
    }

    private static Set<Integer> computeProtectedFirstRowDefaultIndices(BackpackWrapper wrapper, InventoryHandler storage) {
        Set<Integer> out = new HashSet<>();

        List<Integer> defaultIndices = collectDefaultSlotIndices(storage);
        if (defaultIndices.isEmpty()) return out;

        // Clamped so that rows is at least 1 and columnsTaken is at least 0.
        int rows = Math.max(1, wrapper.getNumberOfSlotRows());
        int columnsTaken = Math.max(0, wrapper.getColumnsTaken());

        int slotsVisible = storage.getSlots();
        // Adds back the columns taken per row to size the grid. E.g. 72 slots, 8 rows, 2 columns
        // taken gives 88.
        int baseSlots = slotsVisible + (rows * columnsTaken);

        // 9-column grid when base slots <= 81, otherwise 12 columns.
        int gridColumns = baseSlots <= 81 ? 9 : 12;

        // E.g. 88 base slots gives a 12-column grid, so with 2 columns taken the first 10 default
        // slots are protected. 54 slots, 6 rows, 1 column taken gives 60, so 9 columns and 8
        // protected.
        int protectedFirstRow = Math.max(0, gridColumns - columnsTaken);
        int protectedCount = Math.min(protectedFirstRow, defaultIndices.size());
        if (protectedCount <= 0) return out;

        // defaultIndices is ascending (collected in slot order).
        out.addAll(defaultIndices.subList(0, protectedCount));
        return out;
    }

    private static List<Integer> collectDefaultSlotIndices(InventoryHandler storage) {
        List<Integer> indices = new ArrayList<>();
        if (storage == null) return indices;

        try {
            // Avoid a hard dependency by matching the runtime part class by name.
            String HB_DEFAULT_HANDLER_CLASS = "net.p3pp3rf1y.sophisticatedcore.inventory.IInventoryPartHandler$Default";
            storage.getInventoryPartitioner();

            int slots = storage.getSlots();
            for (int i = 0; i < slots; i++) {
                Object part = storage.getInventoryPartitioner().getPartBySlot(i);
                if (part == null) continue;
                // Exact class-name match, so subclasses of Default are not counted.
                if (part.getClass().getName().equals(HB_DEFAULT_HANDLER_CLASS)) {
                    indices.add(i);
                }
            }
        } catch (Throwable t) {
            // The indices collected before the failure are kept, so protection may cover only part
            // of the row.
            logger.info("[HB][Sort] collectDefaultSlotIndices failed: err={}", t.toString());
        }

        return indices;
    }
}
