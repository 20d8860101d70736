// Stand-in for Forge: only the members this mod calls (the mixin target class itself).
package net.minecraftforge.items;

public class ItemHandlerHelper {
}
