// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

public interface CommandSource {
    void m_213846_(Component message);
    boolean m_6999_();
    boolean m_7028_();
}
