// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.gui.screens.advancements;

public class AdvancementWidget {
    private final int x;
    private final int y;

    public AdvancementWidget(int x, int y) {
        this.x = x;
        this.y = y;
    }

    // isMouseOver: the 26x26 frame at the widget's place in the tab, scrolled.
    public boolean m_97259_(int scrollX, int scrollY, int mouseX, int mouseY) {
        int left = scrollX + x, top = scrollY + y;
        return mouseX >= left && mouseX <= left + 26 && mouseY >= top && mouseY <= top + 26;
    }
}
