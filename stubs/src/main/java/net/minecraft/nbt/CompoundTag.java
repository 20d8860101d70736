// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new HashMap<>();

    public CompoundTag() {}

    @Override
    public byte m_7060_() { return 10; }

    @Override
    public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((k, v) -> copy.tags.put(k, v.m_6426_()));
        return copy;
    }

    @Override
    public void m_6434_(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().m_7060_());
            out.writeUTF(e.getKey());
            e.getValue().m_6434_(out);
        }
        out.writeByte(0);
    }

    public Set<String> m_128431_() { return tags.keySet(); }
    public boolean m_128456_() { return tags.isEmpty(); }
    /**
     * A null value is stored here; Minecraft's put throws IllegalArgumentException for null, and
     * here m_6434_ would later fail on it.
     */
    public Tag m_128365_(String key, Tag value) { return tags.put(key, value); }
    public Tag m_128423_(String key) { return tags.get(key); }
    public Tag get(String key) { return m_128423_(key); }
    public void m_128473_(String key) { tags.remove(key); }

    public void m_128405_(String key, int v) { tags.put(key, new IntTag(v)); }
    public void m_128356_(String key, long v) { tags.put(key, new LongTag(v)); }
    public void m_128376_(String key, short v) { tags.put(key, new ShortTag(v)); }
    public void m_128350_(String key, float v) { tags.put(key, new FloatTag(v)); }
    public void m_128347_(String key, double v) { tags.put(key, new DoubleTag(v)); }
    public void m_128379_(String key, boolean v) { tags.put(key, new ByteTag((byte) (v ? 1 : 0))); }
    public void m_128359_(String key, String v) { tags.put(key, StringTag.m_129297_(v)); }

    public void m_128362_(String key, UUID id) {
        long m = id.getMostSignificantBits(), l = id.getLeastSignificantBits();
        tags.put(key, new IntArrayTag(new int[]{(int) (m >> 32), (int) m, (int) (l >> 32), (int) l}));
    }

    public boolean m_128403_(String key) { return tags.get(key) instanceof IntArrayTag a && a.data.length == 4; }

    public UUID m_128342_(String key) {
        Tag t = tags.get(key);
        if (!(t instanceof IntArrayTag a) || a.data.length != 4) throw new IllegalArgumentException("Expected UUID-Array to be of length 4, but found " + t);
        int[] d = a.data;
        return new UUID((long) d[0] << 32 | d[1] & 0xFFFFFFFFL, (long) d[2] << 32 | d[3] & 0xFFFFFFFFL);
    }


    public byte m_128435_(String key) {
        Tag t = tags.get(key);
        return t == null ? 0 : t.m_7060_();
    }


    public boolean m_128441_(String key) { return tags.containsKey(key); }

    public boolean m_128425_(String key, int type) {
        int t = m_128435_(key);
        return t == type || type == 99 && t >= 1 && t <= 6;
    }


    private Number num(String key) { return tags.get(key) instanceof NumericTag n ? n.value : 0; }

    public int m_128451_(String key) { return num(key).intValue(); }
    public long m_128454_(String key) { return num(key).longValue(); }
    public short m_128448_(String key) { return num(key).shortValue(); }
    public float m_128457_(String key) { return num(key).floatValue(); }
    public double m_128459_(String key) { return num(key).doubleValue(); }
    public boolean m_128471_(String key) { return num(key).byteValue() != 0; }

    public String m_128461_(String key) { return m_128425_(key, 8) ? tags.get(key).m_7916_() : ""; }
    public String getString(String key) { return m_128461_(key); }

    public CompoundTag m_128469_(String key) { return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }

    public ListTag m_128437_(String key, int type) {
        if (tags.get(key) instanceof ListTag l) return !l.isEmpty() && l.elementType() != type ? new ListTag() : l;
        return new ListTag();
    }


    @Override
    public boolean equals(Object o) { return o instanceof CompoundTag c && c.tags.equals(tags); }

    @Override
    public int hashCode() { return tags.hashCode(); }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        tags.keySet().stream().sorted().forEach(k -> sb.append(sb.length() == 1 ? "" : ",").append(k.matches("[A-Za-z0-9._+-]+") ? k : StringTag.m_129297_(k).toString()).append(':').append(tags.get(k)));
        return sb.append('}').toString();
    }
}
