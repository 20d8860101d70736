// Stand-in for Sophisticated Core: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedcore.common.gui;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.SlotItemHandler;
import net.p3pp3rf1y.sophisticatedcore.api.IStorageWrapper;

public abstract class StorageContainerMenuBase<S extends IStorageWrapper> extends AbstractContainerMenu {
    protected final Map<Integer, UpgradeContainerBase<?, ?>> upgradeContainers = new LinkedHashMap<>();
    private final int numberOfUpgradeSlots;

    protected StorageContainerMenuBase(MenuType<?> menuType, int containerId, Player player, S storageWrapper) {
        super(menuType, containerId);
        numberOfUpgradeSlots = storageWrapper.getUpgradeHandler().getSlots();
        storageWrapper.getUpgradeHandler().getSlotWrappers().forEach((slot, wrapper) ->
                UpgradeContainerRegistry.instantiateContainer(player, slot, wrapper).ifPresent(c -> upgradeContainers.put(slot, c)));
    }

    public Map<Integer, UpgradeContainerBase<?, ?>> getUpgradeContainers() {
        return upgradeContainers;
    }

    public int getNumberOfUpgradeSlots() {
        return numberOfUpgradeSlots;
    }

    public int getFirstUpgradeSlot() {
        return f_38839_.size() - numberOfUpgradeSlots;
    }

    public static class StorageUpgradeSlot extends SlotItemHandler {
        public StorageUpgradeSlot(IItemHandler itemHandler, int slot, int x, int y) {
            super(itemHandler, slot, x, y);
        }
    }

    /**
     * Shift-clicking moves nothing here because this stub always returns an empty stack, while the
     * real menu transfers the clicked stack between inventories.
     */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        return ItemStack.f_41583_;
    }
}
