// Stand-in for Sandworm Mod: only the members this mod calls.
package net.jelly.sandworm_mod.config;

import net.minecraftforge.common.ForgeConfigSpec;

public class CommonConfigs {
    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();
    public static final ForgeConfigSpec.IntValue SPAWNWORM_WORMSIGN = BUILDER.defineInRange("spawnworm_wormsign", 100, 0, Integer.MAX_VALUE);
    public static final ForgeConfigSpec.IntValue RESPAWN_DURATION = BUILDER.defineInRange("respawn_duration", 30, 0, Integer.MAX_VALUE);
}
