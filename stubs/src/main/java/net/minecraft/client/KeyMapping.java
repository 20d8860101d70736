// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.HashMap;
import java.util.Map;

public class KeyMapping {
    // A key has one mapping: the last one set for it.
    private static final Map<Integer, KeyMapping> MAP = new HashMap<>();
    private final String name;
    private InputConstants.Key key;
    private boolean f_90817_;
    private int clickCount;

    /**
     * The category argument is dropped here, while Minecraft's KeyMapping keeps it.
     */
    public KeyMapping(String name, int keyCode, String category) {
        this.name = name;
        m_90848_(InputConstants.m_84827_(keyCode, -1));
    }

    public static void m_90835_(InputConstants.Key key) {
        KeyMapping m = MAP.get(key.m_84873_());
        if (m != null) m.clickCount++;
    }

    // The player binds a key in the controls screen.
    public void m_90848_(InputConstants.Key key) {
        if (this.key != null) MAP.remove(this.key.m_84873_(), this);
        this.key = key;
        MAP.put(key.m_84873_(), this);
    }

    public boolean m_90857_() {
        return f_90817_;
    }

    public void m_7249_(boolean down) {
        f_90817_ = down;
    }

    public boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /**
     * The scancode is ignored here, so a keysym of -1 never matches, whereas Minecraft then
     * compares the scancode.
     */
    public boolean m_90832_(int keysym, int scancode) {
        return keysym != -1 && key.m_84873_() == keysym;
    }

    public net.minecraft.network.chat.Component m_90863_() {
        return net.minecraft.network.chat.Component.m_237117_(name);
    }

    public String m_90860_() {
        return name;
    }

    public InputConstants.Key getKey() {
        return key;
    }
}
