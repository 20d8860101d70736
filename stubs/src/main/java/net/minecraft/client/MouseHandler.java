// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client;

public class MouseHandler {
    // Not in Minecraft: whether the left button is held, as the window would report it.
    public boolean leftPressed;

    public boolean m_91560_() {
        return leftPressed;
    }

    public double m_91589_() {
        return 0;
    }

    public double m_91594_() {
        return 0;
    }
}
