/*
 * Decides whether a block entity's item handler holds enough items to build a named blueprint for
 * an owner. It first tallies the handler's stacks into a map keyed by canonicalized item. It then
 * walks each normalized block of the loaded blueprint data and deducts one item per block from
 * that map. A null input, a blank name, a missing handler or unloaded data all give false.
 */
package com.misator.heavybullet.backpack.dockyard;

import com.misator.heavybullet.portableblueprints.PBBlueprintDatasLoader;
import com.misator.heavybullet.portableblueprints.PBBlueprintTraversal;
import com.misator.heavybullet.portableblueprints.PBItemCanonicalizer;
import com.misator.heavybullet.portableblueprints.PBReflectionCache;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;

/**
 * Computes whether the backpack contains enough items to cover a blueprint cost.
 *
 * Uses the same item normalization strategy as PortableBlueprints (getCorrectItemStackFromId).
 */
public final class DockyardBlueprintCostChecker {

    private DockyardBlueprintCostChecker() {}

    public static boolean hasAllItemsForBlueprint(ServerLevel level,
                                                 BlockEntity backpackBe,
                                                 UUID owner,
                                                 String blueprintName) {
        if (level == null || backpackBe == null || owner == null) return false;
        if (blueprintName == null || blueprintName.isBlank()) return false;

        IItemHandler handler = backpackBe.getCapability(ForgeCapabilities.ITEM_HANDLER).orElse(null);
        if (handler == null) return false;

        Map<Item, Integer> counts = countItems(handler);

        Object datas = PBBlueprintDatasLoader.loadDatasBestEffort(level, owner, blueprintName);
        if (datas == null) return false;

        // A one-element array lets the lambda change the result; once it is false, later blocks
        // are skipped.
        boolean[] ok = {true};

        PBBlueprintTraversal.forEachNormalizedBlock(datas, null, (localNorm, state) -> {
            if (!ok[0]) return;
            if (state == null) return;

            ItemStack req = PBReflectionCache.getCorrectItemStackFromId(state.m_60734_());
            // A block whose state gives no item, or an empty stack, costs nothing.
            if (req == null || req.m_41619_()) return;

            Item item = PBItemCanonicalizer.canonicalizeItem(req.m_41720_());

            // Each block costs exactly one item; with 3 planks counted, a fourth plank block takes
            // left to -1 and fails the check.
            int left = counts.getOrDefault(item, 0) - 1;
            if (left < 0) {
                ok[0] = false;
                return;
            }
            // Removing an item at zero keeps the map holding only positive counts.
            if (left == 0) counts.remove(item);
            else counts.put(item, left);
        });

        return ok[0];
    }

    private static Map<Item, Integer> countItems(IItemHandler inv) {
        Map<Item, Integer> out = new HashMap<>();
        for (int i = 0; i < inv.getSlots(); i++) {
            ItemStack st = inv.getStackInSlot(i);
            if (st == null || st.m_41619_()) continue;
            Item it = PBItemCanonicalizer.canonicalizeItem(st.m_41720_());
            // Stacks of the same canonical item in different slots are summed, so 40 in one slot
            // and 24 in another count as 64.
            out.merge(it, st.m_41613_(), Integer::sum);
        }
        return out;
    }
}
