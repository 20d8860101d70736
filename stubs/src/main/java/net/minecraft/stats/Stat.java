// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.stats;

public class Stat<T> {
}
