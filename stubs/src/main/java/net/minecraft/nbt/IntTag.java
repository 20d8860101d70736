// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class IntTag extends NumericTag {
    IntTag(int v) { super(v); }

    /**
     * Minecraft caches small values; this always allocates.
     */
    public static IntTag m_128679_(int v) { return new IntTag(v); }

    @Override
    public byte m_7060_() { return 3; }

    @Override
    public void m_6434_(DataOutput out) throws IOException { out.writeInt(value.intValue()); }

    @Override
    String suffix() { return ""; }
}
