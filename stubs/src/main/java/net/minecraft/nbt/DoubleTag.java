// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class DoubleTag extends NumericTag {
    DoubleTag(double v) { super(v); }

    @Override
    public byte m_7060_() { return 6; }

    @Override
    public void m_6434_(DataOutput out) throws IOException { out.writeDouble(value.doubleValue()); }

    @Override
    String suffix() { return "d"; }
}
