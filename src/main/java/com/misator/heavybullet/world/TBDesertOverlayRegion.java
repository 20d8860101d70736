/*
 * Registers an overworld TerraBlender region whose biome layout is the vanilla overworld map with
 * three source biome keys each swapped for Biomes.f_48203_. TerraBlender calls addBiomes with a
 * mapper, and the inherited addModifiedVanillaOverworldBiomes helper feeds the altered vanilla
 * points into it. Any failure is logged rather than thrown.
 */
package com.misator.heavybullet.world;

import com.mojang.datafixers.util.Pair;

import java.util.function.Consumer;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import terrablender.api.Region;
import terrablender.api.RegionType;

/**
 * Applies a desert overlay on the vanilla overworld via TerraBlender:
 * - Replace savanna-family biomes with desert.
 */
public class TBDesertOverlayRegion extends Region {

    private static final Logger logger = LoggerFactory.getLogger(TBDesertOverlayRegion.class);

    /**
     * The weight goes straight to Region and sets how often this region is chosen relative to
     * other registered overworld regions.
     */
    public TBDesertOverlayRegion(ResourceLocation name, int weight) {
        super(name, RegionType.OVERWORLD, weight);
    }

    @Override
    public void addBiomes(Registry<Biome> registry, Consumer<Pair<Climate.ParameterPoint, ResourceKey<Biome>>> mapper) {
        // Catching Throwable means any failure, even an Error, ends in one info log line instead
        // of stopping world setup.
        try {
            // Modify the vanilla map by replacing savanna biomes with desert.
            addModifiedVanillaOverworldBiomes(mapper, builder -> {
                builder.replaceBiome(Biomes.f_48157_, Biomes.f_48203_);     // savanna -> desert
                builder.replaceBiome(Biomes.f_48158_, Biomes.f_48203_);     // savanna_plateau -> desert
                builder.replaceBiome(Biomes.f_186768_, Biomes.f_48203_);    // windswept_savanna -> desert
            });

            // This line is reached only after every replacement has been applied without error.
            logger.info("[HeavyBullet][TerraBlender] Applied desert overlay (savanna -> desert) on vanilla overworld map.");
        } catch (Throwable t) {
            logger.info("[HeavyBullet][TerraBlender] Desert overlay addBiomes failed: {}", t.toString());
        }
    }
}
