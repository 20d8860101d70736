// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    int TAG_STRING = 8;
    int TAG_LIST = 9;
    int TAG_COMPOUND = 10;

    byte m_7060_();
    Tag m_6426_();
    void m_6434_(DataOutput out) throws IOException;

    default String m_7916_() { return toString(); }
}
