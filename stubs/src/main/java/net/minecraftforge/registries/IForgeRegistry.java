// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<V> {
    V getValue(ResourceLocation key);

    boolean containsKey(ResourceLocation key);

    ResourceLocation getKey(V value);

    void register(ResourceLocation key, V value);
}
