// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.core;

import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> {
    ResourceLocation m_7981_(T value);
    T m_7745_(ResourceLocation id);
    Set<ResourceKey<T>> m_214010_();
    Holder.Reference<T> m_246971_(ResourceKey<T> key);

    static <V, T extends V> T m_122965_(Registry<V> registry, ResourceLocation id, T value) {
        ((MappedRegistry<V>) registry).register(id, value);
        return value;
    }
}
