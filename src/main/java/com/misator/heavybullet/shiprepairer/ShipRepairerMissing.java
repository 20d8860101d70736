/*
 * Builds chat lines that list what a named blueprint of the owner still needs at an anchor
 * position. It loads the blueprint, walks each normalized block, maps it to a world position, and
 * compares the state there with the target while ignoring the powered property. computeInternal
 * counts the required items per canonical item, and can subtract what the container at
 * containerPos holds. computeObstacles instead counts the items of non-replaceable blocks that
 * stand in the way. Both paths sort the counts in descending order and pass them to encodeItems,
 * which emits at most limit red components as pipe-separated payloads tagged "M" or "O".
 */
package com.misator.heavybullet.shiprepairer;

import com.misator.heavybullet.portableblueprints.PBBlueprintDataUtil;
import com.misator.heavybullet.portableblueprints.PBBlueprintDatasLoader;
import com.misator.heavybullet.portableblueprints.PBBlueprintTraversal;
import com.misator.heavybullet.portableblueprints.PBItemCanonicalizer;
import com.misator.heavybullet.portableblueprints.PBReflectionCache;
import com.misator.heavybullet.util.BlockStateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;

public class ShipRepairerMissing {
    /**
     * Counts are reduced by the container's stock. When containerPos is null, the subtraction
     * still runs against an empty map, so the result equals the absolute list.
     */
    public static List<Component> computeRemaining(ServerLevel level, UUID owner, String blueprintName, BlockPos anchor,
                                                   BlockPos containerPos, int limit) {
        return computeInternal(level, owner, blueprintName, anchor, containerPos, true, limit);
    }

    /**
     * No container is read, so every block that differs from the blueprint counts toward the
     * total.
     */
    public static List<Component> computeMissingItemsAbsolute(ServerLevel level, UUID owner, String blueprintName,
                                                              BlockPos anchor, int limit) {
        return computeInternal(level, owner, blueprintName, anchor, null, false, limit);
    }

    /**
     * Counts the blocks that occupy a blueprint position with some other state. Upper halves and
     * bed heads are not skipped here, and the items are not canonicalized.
     */
    public static List<Component> computeObstacles(ServerLevel level, UUID owner, String blueprintName,
                                                   BlockPos anchor, int limit) {
        if (level == null || owner == null || blueprintName == null || blueprintName.isBlank() || anchor == null) return List.of();
        Object datas = PBBlueprintDatasLoader.loadDatasBestEffort(level, owner, blueprintName);
        if (datas == null) return List.of();
        BlockPos off = PBReflectionCache.getBlueprintOffset(datas);
        Map<Item, Integer> need = new HashMap<>();
        PBBlueprintTraversal.forEachNormalizedBlock(datas, off, (localNorm, target) -> {
            if (target == null) return;
            BlockPos world = PBBlueprintDataUtil.resolveWorldPos(anchor, localNorm);
            if (world == null) return;
            BlockState current = level.m_8055_(world);
            // Positions with a null current state, or where m_60795_ holds, are not counted as
            // obstacles.
            if (current == null || current.m_60795_()) return;
            if (BlockStateUtil.equalIgnoringPowered(current, target)) return;
            boolean curReplaceable = PBReflectionCache.isReplaceable(current);
            // Replaceable states are left out of the count.
            if (curReplaceable) return;
            Item it = current.m_60734_().m_5456_();
            // Blocks whose item is null or Items.f_41852_ produce no entry.
            if (it == null || it == Items.f_41852_) return;
            need.merge(it, 1, Integer::sum);
        });
        if (need.isEmpty()) return List.of();
        List<Map.Entry<Item, Integer>> list = new ArrayList<>(need.entrySet());
        // The highest counts come first; ties keep the HashMap iteration order.
        list.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));
        return encodeItems("O", list, limit, ChatFormatting.RED);
    }

    private static List<Component> computeInternal(ServerLevel level, UUID owner, String blueprintName, BlockPos anchor,
                                                   BlockPos containerPos, boolean subtractInventory, int limit) {
        if (level == null || owner == null || blueprintName == null || blueprintName.isBlank() || anchor == null) return List.of();
        Object datas = PBBlueprintDatasLoader.loadDatasBestEffort(level, owner, blueprintName);
        if (datas == null) return List.of();
        BlockPos off = PBReflectionCache.getBlueprintOffset(datas);
        Map<Item, Integer> need = new HashMap<>();
        PBBlueprintTraversal.forEachNormalizedBlock(datas, off, (localNorm, target) -> {
            if (target == null) return;
            // Upper halves and bed heads are skipped, so a door or a bed adds one item, not two.
            if (isIgnoredSecondHalf(target)) return;
            BlockPos world = PBBlueprintDataUtil.resolveWorldPos(anchor, localNorm);
            if (world == null) return;
            BlockState current = level.m_8055_(world);
            // Positions that already match need nothing; for example, a lever placed powered
            // counts as done against an unpowered blueprint lever.
            if (BlockStateUtil.equalIgnoringPowered(current, target)) return;
            ItemStack required = PBReflectionCache.getCorrectItemStackFromId(target.m_60734_());
            if (required.m_41619_()) return;
            Item item = required.m_41720_();
            if (item == null) return;
            // The item is canonicalized so that it matches the container counts, which
            // getAvailableFromContainer canonicalizes in the same way.
            item = PBItemCanonicalizer.canonicalizeItem(item);
            need.merge(item, 1, Integer::sum);
        });
        if (need.isEmpty()) return List.of();
        Map<Item, Integer> availableMap = subtractInventory && containerPos != null
                ? getAvailableFromContainer(level, containerPos) : Map.of();

        List<Map.Entry<Item, Integer>> missingList = new ArrayList<>();
        if (subtractInventory) {
            for (Map.Entry<Item, Integer> entry : need.entrySet()) {
                int have = availableMap.getOrDefault(entry.getKey(), 0);
                // For example, if 10 planks are needed and the container holds 4, then 6 are
                // missing; if it holds 12, the result is -2 and the entry is dropped.
                int missing = entry.getValue() - have;
                if (missing > 0) missingList.add(Map.entry(entry.getKey(), missing));
            }
        } else {
            missingList.addAll(need.entrySet());
        }

        if (missingList.isEmpty()) return List.of();
        missingList.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));
        return encodeItems("M", missingList, limit, ChatFormatting.RED);
    }

    /**
     * Returns true for the upper half of a double-height block or the head of a bed. Any throw
     * while reading a property is treated as the property being absent, and the check moves on.
     */
    private static boolean isIgnoredSecondHalf(BlockState state) {
        try {
            if (state.m_61138_(BlockStateProperties.f_61401_)
                    && state.m_61143_(BlockStateProperties.f_61401_) == DoubleBlockHalf.UPPER) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        try {
            return state.m_61138_(BlockStateProperties.f_61391_)
                    && state.m_61143_(BlockStateProperties.f_61391_) == BedPart.HEAD;
        } catch (Throwable ignored2) {
            return false;
        }
    }

    /**
     * Sums the stack sizes per canonical item over every slot of the item handler. The map is
     * empty when there is no block entity or no handler. If something throws partway through, the
     * sums gathered so far are returned.
     */
    private static Map<Item, Integer> getAvailableFromContainer(ServerLevel level, BlockPos containerPos) {
        Map<Item, Integer> available = new HashMap<>();
        try {
            BlockEntity be = level.m_7702_(containerPos);
            if (be == null) return available;
            be.getCapability(ForgeCapabilities.ITEM_HANDLER).ifPresent((IItemHandler handler) -> {
                int slots = handler.getSlots();
                for (int i = 0; i < slots; i++) {
                    ItemStack st = handler.getStackInSlot(i);
                    if (!st.m_41619_()) {
                        Item canon = PBItemCanonicalizer.canonicalizeItem(st.m_41720_());
                        available.merge(canon, st.m_41613_(), Integer::sum);
                    }
                }
            });
        } catch (Throwable ignored) {}
        return available;
    }

    /**
     * per clamps limit to at least 1, so a limit of zero or below still yields one line. Each
     * payload reads mode|namespace:path|count|name, for example "M|minecraft:oak_planks|6|Oak
     * Planks".
     */
    private static List<Component> encodeItems(String mode, List<Map.Entry<Item, Integer>> entries, int limit, ChatFormatting variant) {
        int per = Math.max(1, limit);
        List<Component> out = new ArrayList<>();
        for (int i = 0; i < entries.size() && i < per; i++) {
            Item item = entries.get(i).getKey();
            int count = entries.get(i).getValue();
            ResourceLocation id = item.m_204114_().m_205785_().m_135782_();
            ItemStack st = new ItemStack(item);
            String name = st.m_41786_().getString();
            String payload = mode + "|" + id + "|" + count + "|" + name;
            out.add(Component.m_237113_(payload).m_130940_(variant));
        }
        return out;
    }
}
