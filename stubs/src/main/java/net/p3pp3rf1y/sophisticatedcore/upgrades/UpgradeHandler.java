// Stand-in for Sophisticated Core: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedcore.upgrades;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.ItemStackHandler;
import net.p3pp3rf1y.sophisticatedcore.api.IStorageWrapper;

public class UpgradeHandler extends ItemStackHandler {
    private final IStorageWrapper storageWrapper;
    private final Consumer<UpgradeHandler> saveHandler;

    public UpgradeHandler(int numberOfUpgradeSlots, IStorageWrapper storageWrapper, ListTag upgradeItems, Consumer<UpgradeHandler> saveHandler) {
        super(numberOfUpgradeSlots);
        for (int i = 0; i < Math.min(numberOfUpgradeSlots, upgradeItems.size()); i++) {
            stacks[i] = ItemStack.m_41712_(upgradeItems.m_128728_(i));
        }
        this.storageWrapper = storageWrapper;
        this.saveHandler = saveHandler;
    }

    @Override
    protected void onContentsChanged(int slot) {
        saveHandler.accept(this);
    }

    public Map<Integer, IUpgradeWrapper> getSlotWrappers() {
        Map<Integer, IUpgradeWrapper> wrappers = new LinkedHashMap<>();
        for (int i = 0; i < getSlots(); i++) {
            int slot = i;
            ItemStack stack = getStackInSlot(i);
            if (stack.m_41720_() instanceof IUpgradeItem<?> item) {
                wrappers.put(i, item.getType().create(storageWrapper, stack, s -> setStackInSlot(slot, s)));
            }
        }
        return wrappers;
    }
}
