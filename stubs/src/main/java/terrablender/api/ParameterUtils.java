// Stand-in for TerraBlender: only the members this mod calls.
package terrablender.api;

import net.minecraft.world.level.biome.Climate;

/**
 * Each enum holds only some of TerraBlender's constants; TerraBlender also has colder
 * temperatures, wetter humidities, other continentalness and depth bands, and further erosion and
 * weirdness ranges. Erosion here offers only span, not TerraBlender's parameter() method.
 */
public class ParameterUtils {
    public enum Temperature {
        WARM(0.2F, 0.55F), HOT(0.55F, 1.0F);

        private final float min;
        private final float max;

        Temperature(float min, float max) {
            this.min = min;
            this.max = max;
        }

        public Climate.Parameter parameter() {
            return Climate.Parameter.m_186822_(min, max);
        }
    }

    public enum Humidity {
        DRY(-0.35F, -0.1F);

        private final float min;
        private final float max;

        Humidity(float min, float max) {
            this.min = min;
            this.max = max;
        }

        public Climate.Parameter parameter() {
            return Climate.Parameter.m_186822_(min, max);
        }
    }

    public enum Continentalness {
        FAR_INLAND(0.3F, 1.0F);

        private final float min;
        private final float max;

        Continentalness(float min, float max) {
            this.min = min;
            this.max = max;
        }

        public Climate.Parameter parameter() {
            return Climate.Parameter.m_186822_(min, max);
        }
    }

    public enum Depth {
        SURFACE(0.0F, 0.0F);

        private final float min;
        private final float max;

        Depth(float min, float max) {
            this.min = min;
            this.max = max;
        }

        public Climate.Parameter parameter() {
            return Climate.Parameter.m_186822_(min, max);
        }
    }

    public enum Erosion {
        EROSION_0(-1.0F, -0.78F), EROSION_2(-0.375F, -0.2225F), EROSION_3(-0.2225F, 0.05F), EROSION_4(0.05F, 0.45F);

        private final float min;
        private final float max;

        Erosion(float min, float max) {
            this.min = min;
            this.max = max;
        }

        public static Climate.Parameter span(Erosion from, Erosion to) {
            return Climate.Parameter.m_186822_(from.min, to.max);
        }
    }

    public enum Weirdness {
        MID_SLICE_NORMAL_ASCENDING(-1.0F, -0.93333334F), MID_SLICE_NORMAL_DESCENDING(-0.4F, -0.26666668F),
        LOW_SLICE_NORMAL_DESCENDING(-0.26666668F, -0.05F), VALLEY(-0.05F, 0.05F);

        private final float min;
        private final float max;

        Weirdness(float min, float max) {
            this.min = min;
            this.max = max;
        }

        public Climate.Parameter parameter() {
            return Climate.Parameter.m_186822_(min, max);
        }

        public static Climate.Parameter span(Weirdness from, Weirdness to) {
            return Climate.Parameter.m_186822_(from.min, to.max);
        }
    }
}
