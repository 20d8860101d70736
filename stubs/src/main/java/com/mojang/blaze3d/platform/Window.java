// Stand-in for Minecraft: only the members this mod calls.
package com.mojang.blaze3d.platform;

public final class Window {
    /**
     * This stub returns a zero handle and fixed sizes, unlike Minecraft's window, which reports
     * the live GLFW handle and the current, resizable dimensions.
     */
    private long window;
    private int width = 854;
    private int height = 480;
    private int guiScaledWidth = 427;
    private int guiScaledHeight = 240;

    public long m_85439_() {
        return window;
    }

    public int m_85441_() {
        return width;
    }

    public int m_85442_() {
        return height;
    }

    public int m_85445_() {
        return guiScaledWidth;
    }

    public int m_85446_() {
        return guiScaledHeight;
    }
}
