// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
}
