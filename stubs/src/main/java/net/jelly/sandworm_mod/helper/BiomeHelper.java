// Stand-in for Sandworm Mod: only the members this mod calls.
package net.jelly.sandworm_mod.helper;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public class BiomeHelper {
    public static boolean isDesertBiome(ServerLevel level, BlockPos pos) {
        return false;
    }
}
