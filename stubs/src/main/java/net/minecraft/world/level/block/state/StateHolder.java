// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.level.block.state.properties.Property;

public abstract class StateHolder<O, S> {
    protected final O f_61112_;
    private final Map<Property<?>, Comparable<?>> values;
    Map<Map<Property<?>, Comparable<?>>, S> table;

    protected StateHolder(O owner, Map<Property<?>, Comparable<?>> values) {
        this.f_61112_ = owner;
        this.values = values;
    }

    public boolean m_61138_(Property<?> p) {
        return values.containsKey(p);
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T m_61143_(Property<T> p) {
        Comparable<?> v = values.get(p);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + p + " as it does not exist in " + f_61112_);
        return (T) v;
    }

    public <T extends Comparable<T>, V extends T> S m_61124_(Property<T> p, V v) {
        if (!values.containsKey(p)) throw new IllegalArgumentException("Cannot set property " + p + " as it does not exist in " + f_61112_);
        Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(values);
        m.put(p, v);
        S s = table.get(m);
        if (s == null) throw new IllegalArgumentException("Cannot set property " + p + " to " + v + " on " + f_61112_);
        return s;
    }

    public Collection<Property<?>> m_61147_() {
        return values.keySet();
    }

    @Override
    public String toString() {
        // Appends the map's own text, in braces with spaces, where Minecraft writes name=value
        // pairs in square brackets joined by commas.
        return f_61112_ + (values.isEmpty() ? "" : values.toString());
    }
}
