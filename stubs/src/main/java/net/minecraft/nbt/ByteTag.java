// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ByteTag extends NumericTag {
    ByteTag(byte v) { super(v); }

    @Override
    public byte m_7060_() { return 1; }

    @Override
    public void m_6434_(DataOutput out) throws IOException { out.writeByte(value.byteValue()); }

    @Override
    String suffix() { return "b"; }
}
