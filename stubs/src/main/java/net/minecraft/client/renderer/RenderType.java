// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public class RenderType extends RenderStateShard {
    private static final RenderType SOLID = new RenderType();
    private static final RenderType CUTOUT_MIPPED = new RenderType();
    private static final RenderType CUTOUT = new RenderType();
    private static final RenderType LINES = new RenderType();

    private RenderType() {
    }

    public static RenderType m_110451_() {
        return SOLID;
    }

    public static RenderType m_110457_() {
        return CUTOUT_MIPPED;
    }

    public static RenderType m_110463_() {
        return CUTOUT;
    }

    public static RenderType m_110504_() {
        return LINES;
    }

    /**
     * Ignores the texture, which Minecraft binds for drawing, and builds a new object on every
     * call.
     */
    public static RenderType m_110473_(ResourceLocation texture) {
        return new RenderType();
    }

    public static RenderType m_280070_() {
        return new RenderType();
    }

    public static RenderType m_110458_(ResourceLocation texture) {
        return new RenderType();
    }
}
