// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public abstract class Biomes {
    public static final ResourceKey<Biome> f_48203_ = key("desert");
    public static final ResourceKey<Biome> f_48157_ = key("savanna");
    public static final ResourceKey<Biome> f_48158_ = key("savanna_plateau");
    public static final ResourceKey<Biome> f_186768_ = key("windswept_savanna");

    private static ResourceKey<Biome> key(String name) {
        return ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation(name));
    }
}
