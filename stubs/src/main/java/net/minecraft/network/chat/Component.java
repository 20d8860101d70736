// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

public interface Component extends Message {
    String getString();
    ComponentContents m_214077_();

    static MutableComponent m_237113_(String text) { return new MutableComponent(text, null); }
    static MutableComponent m_237115_(String key) { return new MutableComponent(key, new Object[0]); }
    static MutableComponent m_237110_(String key, Object... args) { return new MutableComponent(key, args); }
    /**
     * Builds plain text with empty contents here, not Minecraft's keybind contents.
     */
    static MutableComponent m_237117_(String keybind) { return new MutableComponent(keybind, null); }
    static MutableComponent m_237119_() { return new MutableComponent("", null); }
}
