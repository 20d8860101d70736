/*
 * Draws an 18-pixel square toggle for one restricted-slot category and asks the server to flip
 * that category when pressed. The on/off look is read from RestrictedCategoriesClientState each
 * frame rather than stored in the button. A press therefore changes nothing locally, and the
 * button shows the new state only once that client state changes. Hovering brightens the border
 * and shows a tooltip with the category and its state, and narration reports the same information.
 */
package com.misator.heavybullet.backpack.restrictedslots.client;

import com.misator.heavybullet.backpack.restrictedslots.C2SRestrictedCategoryTogglePacket;
import com.misator.heavybullet.backpack.restrictedslots.RestrictedCategoriesClientState;
import com.misator.heavybullet.backpack.restrictedslots.RestrictedCategoriesToggleManager;
import com.misator.heavybullet.network.NetworkHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import java.util.List;

public class RestrictedCategoryToggleButton extends AbstractButton {

    private final RestrictedCategoriesToggleManager.Category category;
    private final ResourceLocation icon;

    /**
     * The icon is drawn at 12x12 inside the 18x18 button, leaving a margin on every side once
     * centered.
     */
    private static final int ICON_W = 12;
    private static final int ICON_H = 12;

    public RestrictedCategoryToggleButton(int x, int y, RestrictedCategoriesToggleManager.Category category, ResourceLocation icon) {
        // Size is fixed at 18x18 with an empty message, so the visible label comes only from the
        // icon and the tooltip.
        super(x, y, 18, 18, Component.m_237119_());
        this.category = category;
        this.icon = icon;
    }

    @Override
    public void m_5691_() {
        // The category travels as its enum ordinal, so reordering the Category constants changes
        // what the server receives for each button.
        NetworkHandler.CHANNEL.sendToServer(new C2SRestrictedCategoryTogglePacket(category.ordinal()));
    }

    @Override
    protected void m_87963_(GuiGraphics gg, int mouseX, int mouseY, float partialTicks) {
        boolean disabled = RestrictedCategoriesClientState.isDisabled(category);

        int outer = 0xFF000000;
        // The inner fill is darker when the category is disabled, and both inner colours are
        // translucent.
        int inner = disabled ? 0xAA202020 : 0xAA404040;

        // Layering order matters: black square, inner fill inset by one pixel, icon, dimming
        // overlay, then border strips on top.
        gg.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_, outer);
        gg.m_280509_(m_252754_() + 1, m_252907_() + 1, m_252754_() + f_93618_ - 1, m_252907_() + f_93619_ - 1, inner);

        // Centering example: with width 18 and ICON_W 12, ix = x + (18 - 12) / 2 = x + 3, and iy
        // works the same way.
        int ix = m_252754_() + (f_93618_ - ICON_W) / 2;
        int iy = m_252907_() + (f_93619_ - ICON_H) / 2;

        // Scaled blit of the whole icon texture, with the plain blit as a fallback
        try {
            gg.m_280163_(icon, ix, iy, 0.0F, 0.0F, ICON_W, ICON_H, ICON_W, ICON_H);
        } catch (Throwable t) {
            gg.m_280218_(icon, ix, iy, 0, 0, ICON_W, ICON_H);
        }

        // A translucent black wash over the inner area greys out the icon of a disabled category.
        if (disabled) {
            gg.m_280509_(m_252754_() + 1, m_252907_() + 1, m_252754_() + f_93618_ - 1, m_252907_() + f_93619_ - 1, 0x77000000);
        }

        // Border alpha is 0x80 when disabled whatever the hover, 0xE0 when hovered, and 0xB0
        // otherwise.
        int borderColor = disabled ? 0x80FFFFFF : (m_5953_(mouseX, mouseY) ? 0xE0FFFFFF : 0xB0FFFFFF);
        int x0 = m_252754_(), y0 = m_252907_(), x1 = m_252754_() + f_93618_, y1 = m_252907_() + f_93619_;
        // Four one-pixel strips trace the top, bottom, left and right edges over the black outer
        // square.
        gg.m_280509_(x0, y0, x1, y0 + 1, borderColor);
        gg.m_280509_(x0, y1 - 1, x1, y1, borderColor);
        gg.m_280509_(x0, y0, x0 + 1, y1, borderColor);
        gg.m_280509_(x1 - 1, y0, x1, y1, borderColor);

        if (m_5953_(mouseX, mouseY)) {
            // The switch has no default, so adding a Category constant will not compile until
            // every switch here names it.
            String key = switch (category) {
                case AMMO -> "патроны";
                case FOOD -> "еда";
                case MEDS -> "медикаменты";
            };
            String state = disabled ? "(ВЫКЛ)" : "(ВКЛ)";
            gg.m_280666_(
                Minecraft.m_91087_().f_91062_,
                List.of(Component.m_237113_("Ограничения: " + key + " " + state), Component.m_237113_("Нажмите чтобы переключить")),
                mouseX, mouseY
            );
        }
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        // Narration rereads the client state, so it matches what the current frame draws.
        boolean disabled = RestrictedCategoriesClientState.isDisabled(category);
        String key = switch (category) {
            case AMMO -> "патроны";
            case FOOD -> "еда";
            case MEDS -> "медикаменты";
        };
        String state = disabled ? "выключено" : "включено";
        output.m_169146_(NarratedElementType.TITLE,
            Component.m_237113_("Ограничения " + key + ": " + state));
        output.m_169146_(NarratedElementType.USAGE, Component.m_237113_("Нажмите, чтобы переключить"));
    }
}
