// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;

    protected Property(String name, List<T> values) {
        this.name = name;
        this.values = values;
    }

    public String m_61708_() {
        return name;
    }

    @SuppressWarnings("unchecked")
    public Class<T> m_61709_() {
        // Read off the first value, null if none; Minecraft stores its class.
        if (values.isEmpty()) return null;
        T v = values.get(0);
        return (Class<T>) (v instanceof Enum<?> e ? e.getDeclaringClass() : v.getClass());
    }

    public Collection<T> m_6908_() {
        return values;
    }

    @Override
    public String toString() {
        return name;
    }
}
