// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.core;

public class SectionPos {
    public static int m_123171_(int blockCoord) { return blockCoord >> 4; }
}
