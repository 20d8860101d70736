// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.gui.screens.advancements;

import java.util.Map;
import net.minecraft.advancements.Advancement;

/**
 * Holds only widgets and scroll offsets, unlike Minecraft's tab.
 */
public class AdvancementTab {
    private final Map<Advancement, AdvancementWidget> widgets;
    private double scrollX;
    private double scrollY;

    public AdvancementTab(Map<Advancement, AdvancementWidget> widgets, double scrollX, double scrollY) {
        this.widgets = widgets;
        this.scrollX = scrollX;
        this.scrollY = scrollY;
    }
}
