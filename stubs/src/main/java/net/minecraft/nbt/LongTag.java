// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class LongTag extends NumericTag {
    LongTag(long v) { super(v); }

    @Override
    public byte m_7060_() { return 4; }

    @Override
    public void m_6434_(DataOutput out) throws IOException { out.writeLong(value.longValue()); }

    @Override
    String suffix() { return "L"; }
}
