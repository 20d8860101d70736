// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.gui.screens.advancements;

import net.minecraft.client.gui.screens.Screen;

public class AdvancementsScreen extends Screen {
    private final AdvancementTab selectedTab;

    public AdvancementsScreen(AdvancementTab selectedTab) {
        super(null);
        this.selectedTab = selectedTab;
    }
}
