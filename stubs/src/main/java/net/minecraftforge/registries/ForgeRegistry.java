// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.registries;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class ForgeRegistry<V> implements IForgeRegistry<V> {
    // Not in Forge: every registry by its key, in creation order (the stand-in host posts RegisterEvent for each).
    public static final Map<ResourceKey<? extends Registry<?>>, ForgeRegistry<?>> ALL = new LinkedHashMap<>();
    private final ResourceKey<? extends Registry<V>> key;
    private final ResourceLocation defaultKey;
    private final Map<ResourceLocation, V> byKey = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> byValue = new IdentityHashMap<>();

    private ForgeRegistry(ResourceKey<? extends Registry<V>> key, ResourceLocation defaultKey) {
        this.key = key;
        this.defaultKey = defaultKey;
    }

    @SuppressWarnings("unchecked")
    static synchronized <V> ForgeRegistry<V> get(ResourceKey<? extends Registry<V>> key, ResourceLocation defaultKey) {
        return (ForgeRegistry<V>) ALL.computeIfAbsent(key, k -> new ForgeRegistry<>(key, defaultKey));
    }

    public ResourceKey<? extends Registry<V>> getRegistryKey() {
        return key;
    }

    @Override
    public synchronized V getValue(ResourceLocation id) {
        V v = byKey.get(id);
        return v == null && defaultKey != null ? byKey.get(defaultKey) : v;
    }

    @Override
    public synchronized boolean containsKey(ResourceLocation id) {
        return byKey.containsKey(id);
    }

    @Override
    public synchronized ResourceLocation getKey(V value) {
        ResourceLocation id = byValue.get(value);
        return id == null ? defaultKey : id;
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized void register(ResourceLocation id, V value) {
        if (byKey.containsKey(id)) throw new IllegalArgumentException("Duplicate registration " + id + " in " + key);
        if (byValue.containsKey(value)) throw new IllegalArgumentException("The object " + value + " is already registered as " + byValue.get(value));
        byKey.put(id, value);
        byValue.put(value, id);
        Object k = key;
        // Only these two keys are copied into a vanilla built-in registry; Forge keeps the vanilla
        // registry behind each of its registries in step.
        Registry<?> vanilla = k == Registries.f_256913_ ? BuiltInRegistries.f_257033_ : k == Registries.f_256747_ ? BuiltInRegistries.f_256975_ : null;
        if (vanilla != null) Registry.m_122965_((Registry<Object>) vanilla, id, value);
    }
}
