// Stand-in for TrashSlot: only the members this mod calls.
package net.blay09.mods.trashslot.api;

import net.blay09.mods.trashslot.client.LayoutManager;
import net.blay09.mods.trashslot.client.gui.layout.SimpleGuiContainerLayout;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

public class TrashSlotAPI {
    public static ISimpleGuiContainerLayout registerSimpleLayout(Class<? extends AbstractContainerScreen<?>> screenClass) {
        ISimpleGuiContainerLayout layout = new SimpleGuiContainerLayout();
        LayoutManager.LAYOUTS.put(screenClass, layout);
        return layout;
    }
}
