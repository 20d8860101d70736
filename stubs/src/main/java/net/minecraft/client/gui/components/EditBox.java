// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * A single-line text field with a cursor, a length limit, a filter and a change callback. Unlike
 * Minecraft, it draws nothing, has no text selection, clipboard or word deletion, and ignores key
 * modifiers.
 */
public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private boolean isEditable = true;
    private int cursorPos;
    private Consumer<String> responder;
    private Predicate<String> filter = s -> true;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    public void m_94153_(Predicate<String> filter) {
        this.filter = filter;
    }

    public void m_94144_(String text) {
        if (filter.test(text)) {
            value = text.length() > maxLength ? text.substring(0, maxLength) : text;
            cursorPos = value.length();
            onValueChange();
        }
    }

    public String m_94155_() {
        return value;
    }

    private void insertText(String text) {
        String s = text.length() > maxLength - value.length() ? text.substring(0, Math.max(0, maxLength - value.length())) : text;
        String v = new StringBuilder(value).insert(cursorPos, s).toString();
        if (filter.test(v)) {
            value = v;
            cursorPos += s.length();
            onValueChange();
        }
    }

    private void deleteChars(int num) {
        int a = Math.max(0, Math.min(cursorPos, cursorPos + num));
        int b = Math.min(value.length(), Math.max(cursorPos, cursorPos + num));
        if (a == b) return;
        String v = new StringBuilder(value).delete(a, b).toString();
        if (filter.test(v)) {
            value = v;
            cursorPos = a;
            onValueChange();
        }
    }

    private void onValueChange() {
        if (responder != null) responder.accept(value);
    }

    public void m_94199_(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            onValueChange();
        }
        cursorPos = Math.min(cursorPos, value.length());
    }

    public void m_94186_(boolean editable) {
        isEditable = editable;
    }

    private boolean canConsumeInput() {
        return f_93624_ && m_93696_() && isEditable;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        switch (keyCode) {
            case 259 -> deleteChars(-1);
            case 261 -> deleteChars(1);
            case 262 -> cursorPos = Math.min(value.length(), cursorPos + 1);
            case 263 -> cursorPos = Math.max(0, cursorPos - 1);
            case 268 -> cursorPos = 0;
            case 269 -> cursorPos = value.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean m_5534_(char c, int modifiers) {
        if (!canConsumeInput() || c < ' ' || c == 127 || c == '\u00a7') return false;
        insertText(Character.toString(c));
        return true;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Focus follows whether the click lands inside; unlike Minecraft, the cursor does not move
        // to the clicked character.
        if (!f_93624_) return false;
        boolean in = m_93680_(mouseX, mouseY);
        m_93692_(in);
        return in;
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
    }
}
