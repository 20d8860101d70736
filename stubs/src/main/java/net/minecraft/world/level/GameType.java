// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    public boolean m_46408_() { return this == CREATIVE; }
}
