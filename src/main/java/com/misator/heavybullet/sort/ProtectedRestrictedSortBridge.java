/*
 * Reorders the player's main inventory area (indices 9–35) on the server while keeping protected
 * and restricted slots where they are, and moves items into those slots before and after the sort.
 * sortPlayerMain collects the active protected and restricted index sets and runs
 * applyRestrictedPriorityAllSlots over indices 0–35. It then copies 9–35 into a temporary handler
 * for InventorySorter, passing the fixed slots as no-sort indices, writes the result back, and
 * finally runs topUpProtectedFromNonProtected. Every helper shares the two index sets, and the
 * fill helpers try non-protected sources before a second pass that also admits protected ones.
 * Selectors take the form "main:<index>".
 */
package com.misator.heavybullet.sort;

import com.misator.heavybullet.backpack.protectedslots.ProtectedSlotsManager;
import com.misator.heavybullet.backpack.restrictedslots.RestrictedCategoriesToggleManager;
import com.misator.heavybullet.backpack.restrictedslots.RestrictedSlotsManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandlerModifiable;
import net.minecraftforge.items.ItemStackHandler;
import net.p3pp3rf1y.sophisticatedcore.common.gui.SortBy;
import net.p3pp3rf1y.sophisticatedcore.inventory.ItemStackKey;
import net.p3pp3rf1y.sophisticatedcore.util.InventorySorter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HeavyBullet protected/restricted slot sorting bridge.
 *
 * - Protected and restricted slots are excluded from the sort itself.
 * - Before sorting, restricted slots are filled with matching allowed items (non-protected sources first, then protected ones).
 * - Empty restricted slots are filled from the first allowed source stack.
 * - Restricted hotbar slots (main:0..main:8) are never used as sources for non-hotbar targets.
 * - After sorting we also "topUpProtected" (pull matching items into protected slots) for non-restricted protected slots.
 */
public final class ProtectedRestrictedSortBridge {

    /**
     * The logger name is the same one the Curios button handler uses.
     */
    private static final Logger logger = LoggerFactory.getLogger("HBProtectedRestrictedSort");

    /**
     * Static helpers only, so no instances are made.
     */
    private ProtectedRestrictedSortBridge() {}

    /**
     * Sort player main inventory (slots 9..35; the hotbar is not reordered) while:
     * - Protected and restricted slots keep their position during the sort
     * - Restricted slots: filled beforehand with matching items, but only for allowed items
     * - After sorting: top-up non-restricted protected slots from non-protected, non-restricted slots
     */
    public static void sortPlayerMain(ServerPlayer sp, SortBy sortBy) {
        if (sp == null) return;
        // Runs only when the player's level is a ServerLevel; the pattern variable level feeds
        // both manager lookups.
        if (!(sp.m_9236_() instanceof ServerLevel level)) return;

        Inventory inv = sp.m_150109_();
        // Sources span all 36 indices 0–35, hotbar included, while the sort span is 9–35. Hotbar
        // slots can therefore give or receive items but keep their order.
        int sourcesFrom = 0;
        int sourcesTo = 35;
        int sortFrom = 9;
        int sortTo = 35;

        Set<Integer> protectedMain = getActiveProtectedMain(level, sp);
        Set<Integer> restrictedMain = RestrictedSlotsManager.getActiveSpecialMainIndices(level, sp);

        // Restricted slots are filled before sorting, so items they pulled are already out of the
        // sort's way. changed records only this fill and the later top-up, never the sort itself.
        boolean changed = applyRestrictedPriorityAllSlots(level, inv, sourcesFrom, sourcesTo, protectedMain, restrictedMain);

        Comparator<Map.Entry<ItemStackKey, Integer>> comparator = comparatorFor(sortBy);

        // 27 handler slots; handler slot k mirrors inventory index k + 9.
        int sortSlots = sortTo - sortFrom + 1;
        ItemStackHandler handler = new ItemStackHandler(sortSlots);
        for (int i = sortFrom; i <= sortTo; i++) {
            handler.setStackInSlot(i - sortFrom, inv.m_8020_(i));
        }

        // Converts inventory indices to handler slots, e.g. protected index 12 becomes handler
        // slot 3. Hotbar indices 0–8 fall outside the range and are dropped, and an index that is
        // both protected and restricted is stored once.
        Set<Integer> noSortSlots = new HashSet<>();
        for (int idx : protectedMain) {
            if (idx >= sortFrom && idx <= sortTo) noSortSlots.add(idx - sortFrom);
        }
        for (int idx : restrictedMain) {
            if (idx >= sortFrom && idx <= sortTo) noSortSlots.add(idx - sortFrom);
        }

        try {
            // On any failure the method returns before writeback, so 9–35 keep their pre-sort
            // contents. Restricted fills already applied stay in place, and the final change step
            // is skipped.
            InventorySorter.sortHandler(handler, comparator, noSortSlots);
        } catch (Throwable err) {
            logger.info("[HBSort] sortHandler failed: err={}", err.toString());
            return;
        }

        // Writeback
        for (int i = sortFrom; i <= sortTo; i++) {
            // Every handler slot is copied back, the no-sort slots included.
            inv.m_6836_(i, handler.getStackInSlot(i - sortFrom));
        }

        // Re-fill PROTECTED from NON-protected (both main and hotbar)
        changed |= topUpProtectedFromNonProtected(inv, sourcesFrom, sourcesTo, protectedMain, restrictedMain);

        // Runs only when a fill or top-up moved items; a sort that only reordered leaves changed
        // false.
        if (changed) {
            inv.m_6596_();
            try {
                // The container reference may be null, and any exception from the follow-up call
                // is swallowed so the sort result stands.
                if (sp.f_36096_ != null) {
                    sp.f_36096_.m_38946_();
                }
            } catch (Throwable ignored) {}
        }
    }

    private static Comparator<Map.Entry<ItemStackKey, Integer>> comparatorFor(SortBy sortBy) {
        // A null sortBy falls back to NAME.
        SortBy sb = sortBy == null ? SortBy.NAME : sortBy;
        return switch (sb) {
            case COUNT -> InventorySorter.BY_COUNT;
            case TAGS -> InventorySorter.BY_TAGS;
            case NAME -> InventorySorter.BY_NAME;
            case MOD -> InventorySorter.BY_MOD;
        };
    }

    private static Set<Integer> getActiveProtectedMain(ServerLevel level, ServerPlayer sp) {
        // init is called before the selectors are read, on every invocation.
        ProtectedSlotsManager.init(level);
        Set<String> selectors = ProtectedSlotsManager.getSelectors(level);

        // LinkedHashSet keeps selector order and drops repeated indices, e.g. "main:5" and "
        // MAIN:5 " both yield 5 once.
        Set<Integer> out = new LinkedHashSet<>();
        for (String sel : selectors) {
            if (sel == null) continue;
            String s = sel.trim().toLowerCase(Locale.ROOT);
            // After trimming and lowercasing, selectors without the main: prefix are ignored.
            if (!s.startsWith("main:")) continue;

            // If toggle is disabled for this slot (slot has category defined), treat as non-active.
            if (RestrictedCategoriesToggleManager.slotHasDisabledCategory(sp, level, s)) {
                continue;
            }

            // Unparsable or out-of-range selectors give null and are skipped.
            Integer idx = parseMainIndex(s);
            if (idx != null) out.add(idx);
        }
        return out;
    }

    private static Integer parseMainIndex(String selector) {
        if (selector == null) return null;
        String s = selector.trim().toLowerCase(Locale.ROOT);
        if (!s.startsWith("main:")) return null;
        try {
            // e.g. "main:12" gives 12, "main:36" gives null, and "main:abc" fails parsing so the
            // catch returns null.
            int idx = Integer.parseInt(s.substring("main:".length()));
            if (idx < 0 || idx >= 36) return null;
            return idx;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean isHotbar(int idx) {
        return idx >= 0 && idx <= 8;
    }

    /**
     * If source is hotbar and target is NOT hotbar, blocks taking FROM hotbar if that hotbar slot is restricted.
     */
    private static boolean isHotbarRestrictedSourceBlocked(int targetIdx, int sourceIdx, Set<Integer> restrictedMain) {
        // e.g. target 20 with restricted source 3 is blocked. Target 5 with the same source is
        // allowed because both are hotbar. An unrestricted hotbar source is never blocked.
        if (!isHotbar(sourceIdx)) return false;
        if (isHotbar(targetIdx)) return false;
        return restrictedMain != null && restrictedMain.contains(sourceIdx);
    }

    /**
     * e.g. restrictedMain {20, 4, 12} over 0–35 gives [4, 12, 20]. Hotbar indices always come
     * first, and indices outside 0–35 are never listed.
     */
    private static List<Integer> buildRestrictedSlotsHotbarFirst(int from, int to, Set<Integer> restrictedMain) {
        List<Integer> out = new ArrayList<>();
        if (restrictedMain == null || restrictedMain.isEmpty()) return out;

        int a0 = Math.max(from, 0);
        int a1 = Math.min(to, 8);
        for (int i = a0; i <= a1; i++) {
            if (restrictedMain.contains(i)) out.add(i);
        }

        int b0 = Math.max(from, 9);
        int b1 = Math.min(to, 35);
        for (int i = b0; i <= b1; i++) {
            if (restrictedMain.contains(i)) out.add(i);
        }

        return out;
    }

    private static List<Integer> buildSourceOrderForTarget(int targetIdx, int from, int to) {
        List<Integer> order = new ArrayList<>(to - from + 1);

        // A hotbar target scans 9–35 before 0–8, so it draws from the main area first. Other
        // targets scan from..to in plain order, e.g. 0–35 with the hotbar first.
        if (isHotbar(targetIdx)) {
            int a0 = Math.max(from, 9);
            int a1 = Math.min(to, 35);
            for (int i = a0; i <= a1; i++) order.add(i);

            int b0 = Math.max(from, 0);
            int b1 = Math.min(to, 8);
            for (int i = b0; i <= b1; i++) order.add(i);

            return order;
        }

        for (int i = from; i <= to; i++) order.add(i);
        return order;
    }

    private static boolean applyRestrictedPriorityAllSlots(
            ServerLevel level,
            Inventory inv,
            int from,
            int to,
            Set<Integer> protectedMain,
            Set<Integer> restrictedMain
    ) {
        List<Integer> restrictedSlots = buildRestrictedSlotsHotbarFirst(from, to, restrictedMain);
        // With no restricted slots in range there is nothing to fill, so no change is reported.
        if (restrictedSlots.isEmpty()) return false;

        boolean changed = false;

        // 1) Fill partially-filled restricted slots first
        for (int r : restrictedSlots) {
            // Phase 1 handles occupied targets only; empty ones wait for phase 2.
            String selector = "main:" + r;

            ItemStack target = inv.m_8020_(r);
            if (target.m_41619_()) continue;

            // A target holding a disallowed item is left untouched and pulls nothing.
            if (!RestrictedSlotsManager.isAllowedForSelector(level, selector, target)) continue;

            // max is floored at 1; e.g. max 64 with 40 held gives need 24.
            int max = Math.max(1, target.m_41741_());
            int need = max - target.m_41613_();
            if (need <= 0) continue;

            int beforeNeed = need;

            List<Integer> srcOrder = buildSourceOrderForTarget(r, from, to);

            // 1-pass: pull only from non-protected; restricted hotbar slots are skipped for non-hotbar targets
            need = pullMatchingInto(level, selector, inv, r, target, need, srcOrder, protectedMain, restrictedMain, false);

            // 2-pass: if still need, allow pulling from protected slots too
            if (need > 0) {
                // The second pass admits protected sources only when non-protected ones left need
                // above 0.
                need = pullMatchingInto(level, selector, inv, r, target, need, srcOrder, protectedMain, restrictedMain, true);
            }

            // changed becomes true if either pass moved at least one item.
            if (need < beforeNeed) changed = true;
        }

        // 2) Fill empty restricted slots (ALL empty restricted slots)
        for (int r : restrictedSlots) {
            // The slot is read fresh here, because phase 1 may have drained a restricted slot that
            // served as a source.
            if (!inv.m_8020_(r).m_41619_()) continue;

            String selector = "main:" + r;
            List<Integer> srcOrder = buildSourceOrderForTarget(r, from, to);

            if (fillEmptyRestrictedFromSources(level, inv, r, selector, srcOrder, protectedMain, restrictedMain)) {
                changed = true;
            }
        }

        return changed;
    }

    private static boolean fillEmptyRestrictedFromSources(
            ServerLevel level,
            Inventory inv,
            int targetIdx,
            String selector,
            List<Integer> sourceOrder,
            Set<Integer> protectedMain,
            Set<Integer> restrictedMain
    ) {
        // Guards against a target that is already occupied.
        if (!inv.m_8020_(targetIdx).m_41619_()) return false;

        // choose first allowed source stack (prefer non-protected pass, then allow protected)
        ItemStack chosen = findFirstAllowedSourceStack(level, inv, selector, targetIdx, sourceOrder, protectedMain, restrictedMain, false);
        if (chosen.m_41619_()) {
            // Protected sources are searched only when the non-protected search found nothing.
            chosen = findFirstAllowedSourceStack(level, inv, selector, targetIdx, sourceOrder, protectedMain, restrictedMain, true);
        }
        if (chosen.m_41619_()) return false;

        // chosen becomes the match template, and need starts at its full max, e.g. 64. The slot
        // then gathers from as many matching stacks as the sources hold. The allowed check is not
        // repeated during the pulls.
        int max = Math.max(1, chosen.m_41741_());
        int need = max;

        // pull from all non-protected; restricted hotbar slots are skipped for non-hotbar targets
        need = pullAllMatchingFromSources(inv, targetIdx, chosen, sourceOrder, protectedMain, restrictedMain, false, need);

        // then protected
        if (need > 0) {
            need = pullAllMatchingFromSources(inv, targetIdx, chosen, sourceOrder, protectedMain, restrictedMain, true, need);
        }

        // Success is judged by the target now being occupied, not by need.
        return !inv.m_8020_(targetIdx).m_41619_();
    }

    private static ItemStack findFirstAllowedSourceStack(
            ServerLevel level,
            Inventory inv,
            String selector,
            int targetIdx,
            List<Integer> sourceOrder,
            Set<Integer> protectedMain,
            Set<Integer> restrictedMain,
            boolean allowProtectedSources
    ) {
        // Returns at the first source that passes every skip and the allowed check, so source
        // order decides which item kind fills the slot.
        for (int i : sourceOrder) {
            if (i == targetIdx) continue;
            if (protectedMain.contains(i) && !allowProtectedSources) continue;
            if (isHotbarRestrictedSourceBlocked(targetIdx, i, restrictedMain)) continue;

            ItemStack src = inv.m_8020_(i);
            if (src.m_41619_()) continue;

            if (!RestrictedSlotsManager.isAllowedForSelector(level, selector, src)) continue;
            return src.m_41777_();
        }
        // With no eligible source it returns the empty-stack constant, which the caller tests.
        return ItemStack.f_41583_;
    }

    private static int pullAllMatchingFromSources(
            Inventory inv,
            int targetIdx,
            ItemStack template,
            List<Integer> sourceOrder,
            Set<Integer> protectedMain,
            Set<Integer> restrictedMain,
            boolean allowProtectedSource,
            int need
    ) {
        // A need of 0 or less returns 0 without touching the inventory.
        if (need <= 0) return 0;
        ItemStack target = inv.m_8020_(targetIdx);

        for (int i : sourceOrder) {
            if (need <= 0) break;
            if (i == targetIdx) continue;
            if (protectedMain.contains(i) && !allowProtectedSource) continue;
            if (isHotbarRestrictedSourceBlocked(targetIdx, i, restrictedMain)) continue;

            ItemStack src = inv.m_8020_(i);
            if (src.m_41619_()) continue;

            if (!ItemStack.m_150942_(src, template)) continue;

            // move is capped at need; e.g. need 64 with sources of 20 and 50 moves 20, then 44.
            int move = Math.min(need, src.m_41613_());
            if (move <= 0) continue;

            // When the target starts empty, a new stack built from src with size move is placed.
            // target is reassigned to it, so later iterations add to that stack.
            if (target.m_41619_()) {
                ItemStack newTarget = src.m_41777_();
                newTarget.m_41764_(move);

                src.m_41774_(move);
                inv.m_6836_(targetIdx, newTarget);
                inv.m_6836_(i, src);

                target = newTarget;
                need -= move;
                continue;
            }

            // Both slots are written back after the in-place adjustments.
            target.m_41769_(move);
            src.m_41774_(move);
            inv.m_6836_(targetIdx, target);
            inv.m_6836_(i, src);
            need -= move;
        }

        return need;
    }

    private static int pullMatchingInto(
            ServerLevel level,
            String restrictedSelector,
            Inventory inv,
            int targetIdx,
            ItemStack targetStack,
            int need,
            List<Integer> sourceOrder,
            Set<Integer> protectedMain,
            Set<Integer> restrictedMain,
            boolean allowProtectedSource
    ) {
        // Unlike the empty-target path, each source must both match targetStack and pass the
        // allowed check.
        if (need <= 0) return 0;

        for (int i : sourceOrder) {
            if (i == targetIdx) continue;
            if (protectedMain.contains(i) && !allowProtectedSource) continue;
            if (isHotbarRestrictedSourceBlocked(targetIdx, i, restrictedMain)) continue;

            ItemStack src = inv.m_8020_(i);
            if (src.m_41619_()) continue;
            if (!ItemStack.m_150942_(src, targetStack)) continue;

            // Only move items that are allowed for THIS restricted slot
            if (!RestrictedSlotsManager.isAllowedForSelector(level, restrictedSelector, src)) continue;

            // e.g. need 10 with sources holding 6 and 8 moves 6, then 4, and returns 0.
            int move = Math.min(need, src.m_41613_());
            if (move <= 0) continue;

            src.m_41774_(move);
            targetStack.m_41769_(move);

            inv.m_6836_(i, src);
            inv.m_6836_(targetIdx, targetStack);

            need -= move;
            // Stops scanning once the target reaches max.
            if (need <= 0) break;
        }

        return need;
    }

    /**
     * Walks the protected indices in ascending order, skipping restricted ones. Each occupied
     * target draws only from slots that are neither protected nor restricted, scanning upward from
     * from, so hotbar sources come before the main area.
     */
    private static boolean topUpProtectedFromNonProtected(Inventory inv, int from, int to, Set<Integer> protectedMain, Set<Integer> restrictedMain) {
        boolean changed = false;

        for (int p = from; p <= to; p++) {
            if (!protectedMain.contains(p)) continue;

            if (restrictedMain.contains(p)) continue; // do NOT top-up restricted here

            ItemStack target = inv.m_8020_(p);
            if (target.m_41619_()) continue;

            // Same room calculation as the restricted fill, e.g. max 16 with 10 held gives need 6.
            int max = Math.max(1, target.m_41741_());
            int need = max - target.m_41613_();
            if (need <= 0) continue;

            int beforeNeed = need;

            for (int i = from; i <= to; i++) {
                if (i == p) continue;
                if (protectedMain.contains(i)) continue;
                if (restrictedMain.contains(i)) continue; // do NOT take from restricted

                ItemStack src = inv.m_8020_(i);
                if (src.m_41619_()) continue;
                if (!ItemStack.m_150942_(src, target)) continue;

                int move = Math.min(need, src.m_41613_());
                if (move <= 0) continue;

                src.m_41774_(move);
                target.m_41769_(move);

                inv.m_6836_(i, src);
                inv.m_6836_(p, target);

                need -= move;
                if (need <= 0) break;
            }

            // changed is set only when this target gained items.
            if (need < beforeNeed) changed = true;
        }

        return changed;
    }
}
