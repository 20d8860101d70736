// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.client.gui.screens.advancements;

public class AdvancementTab {
}
