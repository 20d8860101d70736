// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item;

public enum ItemDisplayContext {
    NONE, THIRD_PERSON_RIGHT_HAND, HEAD, FIXED
}
