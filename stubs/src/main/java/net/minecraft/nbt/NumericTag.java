// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    final Number value;

    NumericTag(Number value) { this.value = value; }

    @Override
    public Tag m_6426_() { return this; }

    /**
     * Float and double tags compare here through Number.equals, so NaN equals NaN and 0.0 differs
     * from -0.0, unlike the game's == test on the raw value.
     */
    @Override
    public boolean equals(Object o) { return o != null && o.getClass() == getClass() && ((NumericTag) o).value.equals(value); }

    @Override
    public int hashCode() { return value.hashCode(); }

    @Override
    public String toString() { return value + suffix(); }

    abstract String suffix();
}
