// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));
    private static final VoxelShape EMPTY = new VoxelShape(List.of());

    public static VoxelShape m_83144_() {
        return BLOCK;
    }

    public static VoxelShape m_83040_() {
        return EMPTY;
    }
}
