/*
 * Checks that when terrablender is marked loaded before setup, exactly two overworld regions are
 * registered. The first is a TBDesertOverlayRegion. The second must report four climate points
 * through addBiomes, all mapped to Biomes.f_48203_.
 */
package com.misator.heavybullet.world;

import com.misator.heavybullet.TestHost;
import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModList;
import org.junit.jupiter.api.Test;
import terrablender.api.Region;
import terrablender.api.RegionType;
import terrablender.api.Regions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TBRegionsTest {
    @Test
    void desertRegionsAreRegisteredAtSetupWhenTerraBlenderIsLoaded() throws Exception {
        // Has to be marked before TestHost.start, because the regions are registered during setup.
        ModList.get().markLoaded("terrablender", "3.0.1.7");
        TestHost.start(Dist.DEDICATED_SERVER);

        List<Region> regions = Regions.get(RegionType.OVERWORLD);
        assertEquals(2, regions.size());
        assertInstanceOf(TBDesertOverlayRegion.class, regions.get(0));
        List<Pair<Climate.ParameterPoint, ResourceKey<Biome>>> points = new ArrayList<>();
        // Passes null for the registry argument. Each point the second region reports is collected
        // through the consumer into points.
        regions.get(1).addBiomes(null, points::add);
        assertEquals(4, points.size());
        assertTrue(points.stream().allMatch(p -> p.getSecond() == Biomes.f_48203_));
    }
}
