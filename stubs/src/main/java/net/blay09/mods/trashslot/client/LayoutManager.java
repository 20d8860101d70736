// Stand-in for TrashSlot: only the members this mod calls.
package net.blay09.mods.trashslot.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.blay09.mods.trashslot.api.IGuiContainerLayout;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

public class LayoutManager {
    public static final Map<Class<?>, IGuiContainerLayout> LAYOUTS = new ConcurrentHashMap<>();

    public static IGuiContainerLayout getLayout(AbstractContainerScreen<?> screen) {
        return screen == null ? null : LAYOUTS.get(screen.getClass());
    }
}
