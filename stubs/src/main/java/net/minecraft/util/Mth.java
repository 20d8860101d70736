// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.util;

public class Mth {
    public static double m_14008_(double v, double min, double max) { return v < min ? min : Math.min(v, max); }
    public static float m_14036_(float v, float min, float max) { return v < min ? min : Math.min(v, max); }
    public static int m_14045_(int v, int min, int max) { return Math.min(Math.max(v, min), max); }
    public static int m_14107_(double v) { return (int) Math.floor(v); }
    public static float m_14116_(float v) { return (float) Math.sqrt(v); }
    public static double m_14139_(double t, double a, double b) { return a + t * (b - a); }
    public static float m_14179_(float t, float a, float b) { return a + t * (b - a); }

    public static int m_14169_(float h, float s, float v) {
        int i = (int) (h * 6.0F) % 6;
        float f = h * 6.0F - (float) Math.floor(h * 6.0F);
        float p = v * (1.0F - s), q = v * (1.0F - f * s), t = v * (1.0F - (1.0F - f) * s);
        // A negative sector wraps to 0..5 here, where Minecraft's version throws; h = -0.3 gives
        // -1.8, cast to -1, read as sector 5.
        float[] rgb = switch (i < 0 ? i + 6 : i) {
            case 0 -> new float[]{v, t, p};
            case 1 -> new float[]{q, v, p};
            case 2 -> new float[]{p, v, t};
            case 3 -> new float[]{p, q, v};
            case 4 -> new float[]{t, p, v};
            default -> new float[]{v, p, q};
        };
        return m_14045_((int) (rgb[0] * 255.0F), 0, 255) << 16 | m_14045_((int) (rgb[1] * 255.0F), 0, 255) << 8 | m_14045_((int) (rgb[2] * 255.0F), 0, 255);
    }
}
