// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.material;

public class MapColor {
    public static final MapColor f_283743_ = new MapColor();
    public static final MapColor f_283750_ = new MapColor();
}
