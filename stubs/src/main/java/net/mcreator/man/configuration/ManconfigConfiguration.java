// Stand-in for Man From The Fog: only the members this mod calls.
package net.mcreator.man.configuration;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Holds the mod's four config values with their defaults; no spec is built from the builder here.
 */
public class ManconfigConfiguration {
    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();
    public static final ForgeConfigSpec.BooleanValue DARKNESS_EFFECT = BUILDER.define("darkness_effect", true);
    public static final ForgeConfigSpec.DoubleValue DARKNESS_EFFECT_DURATION = BUILDER.defineInRange("darkness_effect_duration", 150.0, 0.0, Double.MAX_VALUE);
    public static final ForgeConfigSpec.DoubleValue STAGE2_SPAWN_RATE = BUILDER.defineInRange("stage2_spawn_rate", 1200.0, 0.0, Double.MAX_VALUE);
    public static final ForgeConfigSpec.BooleanValue OLD_STALK_MECHANIC = BUILDER.define("old_stalk_mechanic", false);
}
