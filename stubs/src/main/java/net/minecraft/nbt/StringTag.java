// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class StringTag implements Tag {
    private final String data;

    private StringTag(String data) { this.data = data; }

    public static StringTag m_129297_(String s) { return new StringTag(s); }

    @Override
    public byte m_7060_() { return 8; }

    @Override
    public Tag m_6426_() { return this; }

    @Override
    public void m_6434_(DataOutput out) throws IOException { out.writeUTF(data); }

    @Override
    public String m_7916_() { return data; }

    @Override
    public boolean equals(Object o) { return o instanceof StringTag t && t.data.equals(data); }

    @Override
    public int hashCode() { return data.hashCode(); }

    /**
     * Always double-quotes; Minecraft single-quotes text whose first quote mark is a double quote.
     */
    @Override
    public String toString() { return "\"" + data.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }
}
