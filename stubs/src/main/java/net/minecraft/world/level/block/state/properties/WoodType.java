// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

public record WoodType(String name) {
    public static final WoodType f_61830_ = new WoodType("oak");
}
