// Stand-in for InvoCore: only the members this mod calls.
package invoker54.invocore.client.util;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class InvoText {
    private MutableComponent text;

    private InvoText(MutableComponent text) {
        this.text = text;
    }

    public static InvoText literal(String text) {
        return new InvoText(Component.m_237113_(text));
    }

    public InvoText withStyle(boolean apply, ChatFormatting... formats) {
        if (apply) for (ChatFormatting f : formats) text = text.m_130940_(f);
        return this;
    }

    public MutableComponent getText() {
        return text;
    }
}
