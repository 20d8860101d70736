// Stand-in for Sophisticated Backpacks: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedbackpacks.backpack.wrapper;

import java.util.Optional;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.BackpackItem;
import net.p3pp3rf1y.sophisticatedcore.common.gui.SortBy;
import net.p3pp3rf1y.sophisticatedcore.inventory.InventoryHandler;
import net.p3pp3rf1y.sophisticatedcore.settings.SettingsHandler;
import net.p3pp3rf1y.sophisticatedcore.upgrades.UpgradeHandler;

public class BackpackWrapper implements IBackpackWrapper {
    private final ItemStack backpack;
    private final SettingsHandler settingsHandler = new SettingsHandler();

    public BackpackWrapper(ItemStack backpack) {
        this.backpack = backpack;
    }

    @Override
    public ItemStack getBackpack() {
        return backpack;
    }

    @Override
    public Optional<UUID> getContentsUuid() {
        CompoundTag tag = backpack.m_41783_();
        return tag != null && tag.m_128403_("contentsUuid") ? Optional.of(tag.m_128342_("contentsUuid")) : Optional.empty();
    }

    private int numberOfSlots() {
        return backpack.m_41720_() instanceof BackpackItem item ? item.getNumberOfSlots() : 0;
    }

    @Override
    public InventoryHandler getInventoryHandler() {
        // Contents are read from and written to the stack's own tag here, whereas Sophisticated
        // Backpacks keeps them in world saved data under the contents UUID; upgrades below are
        // stored the same way.
        CompoundTag tag = backpack.m_41783_();
        CompoundTag contents = tag != null && tag.m_128441_("inventory") ? tag.m_128469_("inventory") : null;
        return new InventoryHandler(numberOfSlots(), contents, nbt -> backpack.m_41784_().m_128365_("inventory", nbt));
    }

    @Override
    public UpgradeHandler getUpgradeHandler() {
        CompoundTag tag = backpack.m_41783_();
        ListTag items = tag != null ? tag.m_128437_("upgradeItems", 10) : new ListTag();
        int slots = backpack.m_41720_() instanceof BackpackItem item ? item.getNumberOfUpgradeSlots() : 0;
        return new UpgradeHandler(slots, this, items, handler -> {
            ListTag list = new ListTag();
            for (int i = 0; i < handler.getSlots(); i++) list.add(handler.getStackInSlot(i).m_41739_(new CompoundTag()));
            backpack.m_41784_().m_128365_("upgradeItems", list);
        });
    }

    @Override
    public int getNumberOfSlotRows() {
        int slots = numberOfSlots();
        int columns = slots <= 81 ? 9 : 12;
        return (slots + columns - 1) / columns;
    }

    @Override
    public int getColumnsTaken() {
        return 0;
    }

    @Override
    public ItemStack getWrappedStorageStack() {
        return backpack;
    }

    public SettingsHandler getSettingsHandler() {
        return settingsHandler;
    }

    public SortBy getSortBy() {
        CompoundTag tag = backpack.m_41783_();
        return tag != null && tag.m_128441_("sortBy") ? SortBy.valueOf(tag.m_128461_("sortBy").toUpperCase(java.util.Locale.ROOT)) : SortBy.NAME;
    }
}
