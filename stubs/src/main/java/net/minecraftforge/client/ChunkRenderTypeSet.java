// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.client;

import net.minecraft.client.renderer.RenderType;

public final class ChunkRenderTypeSet {
    private static final ChunkRenderTypeSet NONE = new ChunkRenderTypeSet();

    private ChunkRenderTypeSet() {
    }

    public static ChunkRenderTypeSet none() {
        return NONE;
    }

    public boolean contains(RenderType type) {
        return false;
    }
}
