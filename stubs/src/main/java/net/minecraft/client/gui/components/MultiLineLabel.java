// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public interface MultiLineLabel {
    static MultiLineLabel m_94341_(Font font, Component text, int maxWidth) {
        return (g, x, y) -> y;
    }

    int m_6276_(GuiGraphics g, int x, int y);
}
