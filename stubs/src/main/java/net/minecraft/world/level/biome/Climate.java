// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.biome;

public class Climate {
    public static ParameterPoint m_186798_(Parameter temperature, Parameter humidity, Parameter continentalness, Parameter erosion, Parameter depth, Parameter weirdness, float offset) {
        return new ParameterPoint(temperature, humidity, continentalness, erosion, depth, weirdness, (long) (offset * 10000.0F));
    }

    public record Parameter(long min, long max) {
        public static Parameter m_186822_(float min, float max) {
            return new Parameter((long) (min * 10000.0F), (long) (max * 10000.0F));
        }
    }

    /**
     * Has no members in this stub, unlike Minecraft's sampler of climate noise.
     */
    public static final class Sampler {
    }

    public record ParameterPoint(Parameter temperature, Parameter humidity, Parameter continentalness, Parameter erosion, Parameter depth, Parameter weirdness, long offset) {
    }
}
