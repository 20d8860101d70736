// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.contents.TranslatableContents;

public class MutableComponent implements Component {
    private final String text;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.f_131099_;

    MutableComponent(String text, Object[] args) {
        this.text = text;
        this.args = args;
    }

    public MutableComponent m_7220_(Component c) {
        siblings.add(c);
        return this;
    }

    public MutableComponent m_130946_(String s) { return m_7220_(Component.m_237113_(s)); }

    public MutableComponent m_130940_(ChatFormatting f) {
        style = style.applyFormat(f);
        return this;
    }

    public MutableComponent m_130948_(Style s) {
        style = s;
        return this;
    }

    @Override
    public ComponentContents m_214077_() {
        // Literal text gets the empty contents here, not Minecraft's literal contents.
        return args == null ? ComponentContents.f_237124_ : new TranslatableContents(text, args);
    }

    @Override
    public String getString() {
        // A translation yields its raw key, args ignored; Minecraft resolves it through the
        // language table.
        StringBuilder sb = new StringBuilder().append(text);
        for (Component c : siblings) sb.append(c.getString());
        return sb.toString();
    }

    @Override
    public String toString() {
        String head = args == null ? "literal{" + text + "}" : "translation{key='" + text + "', args=" + Arrays.toString(args) + "}";
        return head + (siblings.isEmpty() ? "" : siblings.toString()) + style;
    }
}
