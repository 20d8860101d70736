// Stand-in for Sophisticated Core: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedcore.inventory;

import java.util.function.Consumer;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.items.ItemStackHandler;

public class InventoryHandler extends ItemStackHandler {
    private final Consumer<CompoundTag> saveHandler;
    private final InventoryPartitioner inventoryPartitioner = new InventoryPartitioner();

    public InventoryHandler(int numberOfInventorySlots, CompoundTag contentsNbt, Consumer<CompoundTag> saveHandler) {
        super(numberOfInventorySlots);
        if (contentsNbt != null) deserializeNBT(contentsNbt);
        this.saveHandler = saveHandler;
    }

    @Override
    protected void onContentsChanged(int slot) {
        saveHandler.accept(serializeNBT());
    }

    public InventoryPartitioner getInventoryPartitioner() {
        return inventoryPartitioner;
    }
}
