// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.advancements;

public class AdvancementProgress {
}
