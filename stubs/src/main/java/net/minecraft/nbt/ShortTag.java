// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ShortTag extends NumericTag {
    ShortTag(short v) { super(v); }

    @Override
    public byte m_7060_() { return 2; }

    @Override
    public void m_6434_(DataOutput out) throws IOException { out.writeShort(value.shortValue()); }

    @Override
    String suffix() { return "s"; }
}
