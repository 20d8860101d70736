// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceKey<T>, Holder.Reference<T>> byKey = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    /**
     * A duplicate id silently replaces the entry here; Minecraft throws on duplicates.
     */
    void register(ResourceLocation id, T value) {
        ResourceKey<T> k = ResourceKey.m_135785_(key, id);
        byKey.put(k, new Holder.Reference<>(k, value));
        byValue.put(value, id);
    }

    @Override
    public ResourceLocation m_7981_(T value) { return byValue.get(value); }

    @Override
    public T m_7745_(ResourceLocation id) {
        Holder.Reference<T> h = byKey.get(ResourceKey.m_135785_(key, id));
        return h == null ? null : h.m_203334_();
    }

    @Override
    public Set<ResourceKey<T>> m_214010_() { return java.util.Collections.unmodifiableSet(byKey.keySet()); }

    @Override
    public Holder.Reference<T> m_246971_(ResourceKey<T> k) {
        Holder.Reference<T> h = byKey.get(k);
        // Minecraft throws IllegalStateException here, not NoSuchElementException.
        if (h == null) throw new NoSuchElementException("Missing key in " + key + ": " + k);
        return h;
    }
}
