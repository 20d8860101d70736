// Stand-in for Sophisticated Core: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedcore.util;

import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandlerModifiable;
import net.p3pp3rf1y.sophisticatedcore.inventory.ItemStackKey;

public class InventorySorter {
    public static final Comparator<Map.Entry<ItemStackKey, Integer>> BY_NAME = Comparator.comparing(e -> name(e.getKey()));
    public static final Comparator<Map.Entry<ItemStackKey, Integer>> BY_COUNT = Comparator.<Map.Entry<ItemStackKey, Integer>>comparingInt(Map.Entry::getValue).reversed().thenComparing(BY_NAME);
    public static final Comparator<Map.Entry<ItemStackKey, Integer>> BY_MOD = Comparator.<Map.Entry<ItemStackKey, Integer>, String>comparing(e -> BuiltInRegistries.f_257033_.m_7981_(e.getKey().getStack().m_41720_()).m_135827_()).thenComparing(BY_NAME);
    /**
     * Sorting by tags falls back to plain name order in this stub, unlike the real sorter, which
     * orders items by their tags.
     */
    public static final Comparator<Map.Entry<ItemStackKey, Integer>> BY_TAGS = BY_NAME;

    private static String name(ItemStackKey key) {
        return key.getStack().m_41786_().getString();
    }

    public static void sortHandler(IItemHandlerModifiable handler, Comparator<Map.Entry<ItemStackKey, Integer>> comparator, Set<Integer> noSortSlots) {
        Map<ItemStackKey, Integer> counts = new LinkedHashMap<>();
        for (int i = 0; i < handler.getSlots(); i++) {
            ItemStack stack = handler.getStackInSlot(i);
            if (!noSortSlots.contains(i) && !stack.m_41619_()) counts.merge(new ItemStackKey(stack), stack.m_41613_(), Integer::sum);
        }
        Iterator<Map.Entry<ItemStackKey, Integer>> sorted = counts.entrySet().stream().sorted(comparator).iterator();
        ItemStack current = ItemStack.f_41583_;
        int left = 0;
        for (int i = 0; i < handler.getSlots(); i++) {
            if (noSortSlots.contains(i)) continue;
            if (left == 0 && sorted.hasNext()) {
                Map.Entry<ItemStackKey, Integer> next = sorted.next();
                current = next.getKey().getStack();
                left = next.getValue();
            }
            int count = Math.min(left, Math.min(current.m_41741_(), handler.getSlotLimit(i)));
            ItemStack placed = ItemStack.f_41583_;
            if (count > 0) {
                placed = current.m_41777_();
                placed.m_41764_(count);
                left -= count;
            }
            handler.setStackInSlot(i, placed);
        }
    }
}
