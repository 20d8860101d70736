// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class FloatTag extends NumericTag {
    FloatTag(float v) { super(v); }

    @Override
    public byte m_7060_() { return 5; }

    @Override
    public void m_6434_(DataOutput out) throws IOException { out.writeFloat(value.floatValue()); }

    @Override
    String suffix() { return "f"; }
}
