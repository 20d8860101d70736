// Stand-in for Sophisticated Core: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedcore.client.gui.utils;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.p3pp3rf1y.sophisticatedcore.client.gui.controls.ToggleButton;

public class GuiHelper {
    public static final ResourceLocation GUI_CONTROLS = new ResourceLocation("sophisticatedcore", "textures/gui/gui_controls.png");
    public static final TextureBlitData DEFAULT_BUTTON_BACKGROUND = new TextureBlitData(GUI_CONTROLS, Dimension.SQUARE_256, new UV(29, 0), Dimension.SQUARE_18);
    public static final TextureBlitData DEFAULT_BUTTON_HOVERED_BACKGROUND = new TextureBlitData(GUI_CONTROLS, Dimension.SQUARE_256, new UV(47, 0), Dimension.SQUARE_18);

    public static ToggleButton.StateData getButtonStateData(UV uv, String tooltip, Dimension standardButtonDimension, Position offset) {
        return new ToggleButton.StateData(new TextureBlitData(GUI_CONTROLS, offset, Dimension.SQUARE_256, uv, standardButtonDimension), Component.m_237115_(tooltip));
    }

    /**
     * Draws nothing in this stub, as does renderSlotsBackground, while the real helper renders the
     * texture region on screen.
     */
    public static void blit(GuiGraphics guiGraphics, int x, int y, TextureBlitData texData, int width, int height) {
    }

    public static void renderSlotsBackground(GuiGraphics guiGraphics, int x, int y, int slotsInRow, int slotsInColumn, int extraRowSlots) {
    }
}
