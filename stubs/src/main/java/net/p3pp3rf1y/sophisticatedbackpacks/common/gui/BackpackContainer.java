// Stand-in for Sophisticated Backpacks: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedbackpacks.common.gui;

import net.minecraft.world.entity.player.Player;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.wrapper.IBackpackWrapper;
import net.p3pp3rf1y.sophisticatedcore.common.gui.StorageContainerMenuBase;

public class BackpackContainer extends StorageContainerMenuBase<IBackpackWrapper> {
    private final BackpackContext backpackContext;

    public BackpackContainer(int windowId, Player player, BackpackContext backpackContext) {
        super(null, windowId, player, backpackContext.getBackpackWrapper(player));
        this.backpackContext = backpackContext;
    }

    public BackpackContext getBackpackContext() {
        return backpackContext;
    }

    @Override
    public boolean m_6875_(Player player) {
        // Always true here; Sophisticated Backpacks checks the backpack is still usable.
        return true;
    }
}
