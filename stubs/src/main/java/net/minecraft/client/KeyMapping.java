// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.LinkedHashMap;
import java.util.Map;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    private final String name;
    private final InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this.name = name;
        this.key = InputConstants.m_84827_(keyCode, -1);
        ALL.put(name, this);
    }

    public static void m_90835_(InputConstants.Key key) {
        for (KeyMapping m : ALL.values()) if (m.key.m_84873_() == key.m_84873_()) m.clickCount++;
    }

    public boolean m_90857_() {
        return isDown;
    }

    public void m_7249_(boolean down) {
        isDown = down;
    }

    public boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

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
