// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client;

public class MouseHandler {
    public boolean m_91560_() {
        return false;
    }

    public double m_91589_() {
        return 0;
    }

    public double m_91594_() {
        return 0;
    }
}
