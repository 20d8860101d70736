// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.advancements;

public class Advancement {
    private final DisplayInfo display;

    public Advancement(DisplayInfo display) {
        this.display = display;
    }

    public DisplayInfo m_138320_() {
        return display;
    }
}
