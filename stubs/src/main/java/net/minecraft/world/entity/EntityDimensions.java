// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity;

public class EntityDimensions {
    private final float width;
    private final float height;

    private EntityDimensions(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public static EntityDimensions m_20398_(float width, float height) {
        return new EntityDimensions(width, height);
    }
}
