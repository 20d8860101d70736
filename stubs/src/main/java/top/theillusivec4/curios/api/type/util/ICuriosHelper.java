// Stand-in for Curios: only the members this mod calls.
package top.theillusivec4.curios.api.type.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandlerModifiable;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

public interface ICuriosHelper {
    default List<SlotResult> findCurios(LivingEntity entity, Predicate<ItemStack> filter) {
        List<SlotResult> out = new ArrayList<>();
        ICuriosItemHandler handler = CuriosApi.getCuriosInventory(entity).orElse(null);
        if (handler == null) return out;
        for (ICurioStacksHandler slots : handler.getCurios().values()) {
            IItemHandlerModifiable stacks = slots.getStacks();
            for (int i = 0; i < stacks.getSlots(); i++) {
                ItemStack stack = stacks.getStackInSlot(i);
                // Each result holds only the stack, while the SlotResult in Curios also carries
                // the slot's context.
                if (!stack.m_41619_() && filter.test(stack)) out.add(new SlotResult(stack));
            }
        }
        return out;
    }

    default List<SlotResult> findCurios(LivingEntity entity, Item item) {
        return findCurios(entity, stack -> stack.m_41720_() == item);
    }

    default Optional<SlotResult> findFirstCurio(LivingEntity entity, Item item) {
        return findCurios(entity, item).stream().findFirst();
    }
}
