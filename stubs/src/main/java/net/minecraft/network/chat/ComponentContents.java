// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.network.chat;

public interface ComponentContents {
    ComponentContents f_237124_ = new ComponentContents() {};
}
