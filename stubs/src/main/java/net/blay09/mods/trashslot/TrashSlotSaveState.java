// Stand-in for TrashSlot: only the members this mod calls.
package net.blay09.mods.trashslot;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.blay09.mods.trashslot.api.IGuiContainerLayout;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

public class TrashSlotSaveState {
    private static final Map<String, TrashSlotSettings> SETTINGS = new ConcurrentHashMap<>();

    /**
     * This stub keeps one settings object per screen class name and ignores the layout argument,
     * and save below writes nothing.
     */
    public static TrashSlotSettings getSettings(AbstractContainerScreen<?> screen, IGuiContainerLayout layout) {
        return SETTINGS.computeIfAbsent(screen.getClass().getName(), k -> new TrashSlotSettings());
    }

    public static void save() {
    }
}
