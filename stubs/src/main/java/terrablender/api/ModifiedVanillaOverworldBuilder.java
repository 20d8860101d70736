// Stand-in for TerraBlender: only the members this mod calls.
package terrablender.api;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;

/**
 * Only stores the pairs in a private map that this class never reads, whereas in TerraBlender the
 * pairs replace those vanilla overworld biomes.
 */
public class ModifiedVanillaOverworldBuilder {
    private final Map<ResourceKey<Biome>, ResourceKey<Biome>> replacements = new HashMap<>();

    public void replaceBiome(ResourceKey<Biome> original, ResourceKey<Biome> replacement) {
        replacements.put(original, replacement);
    }
}
