// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;

public class LevelLightEngine {
    public void m_7174_(BlockPos pos) {
    }
}
