/*
 * Registers an overworld TerraBlender region that adds its own climate points instead of modifying
 * the vanilla layout, and maps all four of them to Biomes.f_48203_. addBiomes collects the points
 * in a VanillaParameterOverlayBuilder, builds them into a list, then pushes each pair through the
 * mapper TerraBlender supplies. Every point combines dry humidity, far-inland continentalness and
 * surface depth with a hot or warm temperature, an erosion span and a weirdness slice. Errors are
 * caught and logged so region setup continues.
 */
package com.misator.heavybullet.world;

import com.mojang.datafixers.util.Pair;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import terrablender.api.ParameterUtils;
import terrablender.api.Region;
import terrablender.api.RegionType;
import terrablender.api.VanillaParameterOverlayBuilder;

/**
 * Great Desert overlay over the vanilla TerraBlender overworld map.
 *
 * Approach:
 * - Build overlay points with a VanillaParameterOverlayBuilder and pass them to the mapper.
 * - Add deserts in hot/warm, dry, far-inland areas.
 */
public class TBGreatDesertRegion extends Region {

    private static final Logger logger = LoggerFactory.getLogger(TBGreatDesertRegion.class);

    public TBGreatDesertRegion(ResourceLocation name, int weight) {
        super(name, RegionType.OVERWORLD, weight);
    }

    @Override
    public void addBiomes(Registry<Biome> registry, Consumer<Pair<Climate.ParameterPoint, ResourceKey<Biome>>> mapper) {
        try {
            VanillaParameterOverlayBuilder overlay = new VanillaParameterOverlayBuilder();

            // Base target ranges
            Climate.Parameter hotMid = ParameterUtils.Temperature.HOT.parameter();
            Climate.Parameter warmMid = ParameterUtils.Temperature.WARM.parameter();
            Climate.Parameter dryMid = ParameterUtils.Humidity.DRY.parameter();
            Climate.Parameter surface = ParameterUtils.Depth.SURFACE.parameter();
            Climate.Parameter inland = ParameterUtils.Continentalness.FAR_INLAND.parameter();
            // The hot points use the wider erosion span from EROSION_0 to EROSION_4. The warm
            // points use only EROSION_2 to EROSION_3, so warm coverage is narrower.
            Climate.Parameter erosionLowMid = ParameterUtils.Erosion.span(ParameterUtils.Erosion.EROSION_0, ParameterUtils.Erosion.EROSION_4);
            Climate.Parameter erosionMid = ParameterUtils.Erosion.span(ParameterUtils.Erosion.EROSION_2, ParameterUtils.Erosion.EROSION_3);

            // Weirdness slices: valley, low normal descending, and mid normal ascending..descending.
            Climate.Parameter weirdValley = ParameterUtils.Weirdness.VALLEY.parameter();
            Climate.Parameter weirdNormalDesc = ParameterUtils.Weirdness.LOW_SLICE_NORMAL_DESCENDING.parameter();
            // span joins the mid-slice ascending and descending ranges into one parameter that
            // covers both.
            Climate.Parameter weirdMidNormalDesc = ParameterUtils.Weirdness.span(
                    ParameterUtils.Weirdness.MID_SLICE_NORMAL_ASCENDING,
                    ParameterUtils.Weirdness.MID_SLICE_NORMAL_DESCENDING);

            // Hot, dry, far-inland coverage.
            overlay.add(Climate.m_186798_(
                    hotMid, dryMid, inland, erosionLowMid, surface, weirdMidNormalDesc, 0.0F
            ), Biomes.f_48203_);

            // This point uses the same hot, dry, inland ranges as the previous one, but on the
            // valley slice.
            overlay.add(Climate.m_186798_(
                    hotMid, dryMid, inland, erosionLowMid, surface, weirdValley, 0.0F
            ), Biomes.f_48203_);

            // Add warm coverage, still far inland.
            overlay.add(Climate.m_186798_(
                    warmMid, dryMid, inland, erosionMid, surface, weirdValley, 0.0F
            ), Biomes.f_48203_);

            // The warm points use only the valley and low normal descending slices, never the mid
            // slices that the hot points use.
            overlay.add(Climate.m_186798_(
                    warmMid, dryMid, inland, erosionMid, surface, weirdNormalDesc, 0.0F
            ), Biomes.f_48203_);

            // build() produces the final point and biome pairs. Nothing reaches the mapper until
            // this list exists, so a failure before this point emits no points at all.
            List<Pair<Climate.ParameterPoint, ResourceKey<Biome>>> built = overlay.build();
            // Emit the built points via the mapper
            for (Pair<Climate.ParameterPoint, ResourceKey<Biome>> p : built) {
                mapper.accept(p);
            }

            // The logged count is the size of the built list, not the number of add calls.
            logger.info("[HeavyBullet][TerraBlender] GreatDesert: applied overlay points={}", built.size());
        } catch (Throwable t) {
            // Only t.toString() is logged, at info level, so no stack trace is recorded.
            logger.info("[HeavyBullet][TerraBlender] GreatDesert addBiomes failed: {}", t.toString());
        }
    }
}
