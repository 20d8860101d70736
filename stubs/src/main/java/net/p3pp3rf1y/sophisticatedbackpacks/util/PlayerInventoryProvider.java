// Stand-in for Sophisticated Backpacks: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedbackpacks.util;

import java.util.List;
import java.util.Map;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.BackpackItem;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

public class PlayerInventoryProvider {
    private static final PlayerInventoryProvider INSTANCE = new PlayerInventoryProvider();

    public static PlayerInventoryProvider get() {
        return INSTANCE;
    }

    public void runOnBackpacks(Player player, BackpackInventorySlotConsumer consumer) {
        Inventory inventory = player.m_150109_();
        if (run(inventory.f_35974_, "main", consumer) || run(inventory.f_35976_, "offhand", consumer) || run(inventory.f_35975_, "armor", consumer)) return;
        ICuriosItemHandler curios = CuriosApi.getCuriosInventory(player).orElse(null);
        if (curios == null) return;
        for (Map.Entry<String, ICurioStacksHandler> entry : curios.getCurios().entrySet()) {
            IItemHandler stacks = entry.getValue().getStacks();
            for (int slot = 0; slot < stacks.getSlots(); slot++) {
                ItemStack stack = stacks.getStackInSlot(slot);
                if (stack.m_41720_() instanceof BackpackItem && consumer.accept(stack, "curios", entry.getKey(), slot)) return;
            }
        }
    }

    private static boolean run(List<ItemStack> stacks, String handlerName, BackpackInventorySlotConsumer consumer) {
        for (int slot = 0; slot < stacks.size(); slot++) {
            ItemStack stack = stacks.get(slot);
            if (stack.m_41720_() instanceof BackpackItem && consumer.accept(stack, handlerName, "", slot)) return true;
        }
        return false;
    }

    public interface BackpackInventorySlotConsumer {
        boolean accept(ItemStack backpack, String inventoryHandlerName, String identifier, int slot);
    }
}
