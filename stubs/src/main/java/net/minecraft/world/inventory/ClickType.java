// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.inventory;

public enum ClickType {
}
