// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public class Style {
    public static final Style f_131099_ = new Style(null, false, null, null);
    private final ChatFormatting color;
    private final boolean bold;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;

    private Style(ChatFormatting color, boolean bold, ClickEvent clickEvent, HoverEvent hoverEvent) {
        this.color = color;
        this.bold = bold;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    public Style m_131140_(ChatFormatting c) { return new Style(c, bold, clickEvent, hoverEvent); }
    public Style m_131142_(ClickEvent e) { return new Style(color, bold, e, hoverEvent); }
    public Style m_131144_(HoverEvent e) { return new Style(color, bold, clickEvent, e); }

    Style applyFormat(ChatFormatting f) {
        // Any format but BOLD becomes the colour here; Minecraft sets italic, underline and
        // similar flags, and handles reset.
        return f == ChatFormatting.BOLD ? new Style(color, true, clickEvent, hoverEvent) : m_131140_(f);
    }

    @Override
    public String toString() {
        return this == f_131099_ ? "" : "{color=" + color + ", bold=" + bold + ", clickEvent=" + clickEvent + ", hoverEvent=" + hoverEvent + "}";
    }
}
