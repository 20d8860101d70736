// Stand-in for Sophisticated Core: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedcore.api;

import java.util.Optional;
import java.util.UUID;
import net.minecraft.world.item.ItemStack;
import net.p3pp3rf1y.sophisticatedcore.inventory.InventoryHandler;
import net.p3pp3rf1y.sophisticatedcore.upgrades.UpgradeHandler;

public interface IStorageWrapper {
    Optional<UUID> getContentsUuid();

    InventoryHandler getInventoryHandler();

    UpgradeHandler getUpgradeHandler();

    int getNumberOfSlotRows();

    int getColumnsTaken();

    ItemStack getWrappedStorageStack();
}
