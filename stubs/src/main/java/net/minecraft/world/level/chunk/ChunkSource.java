// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.lighting.LevelLightEngine;

public abstract class ChunkSource {
    private final LevelLightEngine lightEngine = new LevelLightEngine();

    public LevelLightEngine m_7827_() {
        return lightEngine;
    }
}
