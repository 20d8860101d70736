// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.core;

public enum Direction {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    private final Vec3i normal;

    Direction(int x, int y, int z) { this.normal = new Vec3i(x, y, z); }

    public int m_122429_() { return normal.m_123341_(); }
    public int m_122430_() { return normal.m_123342_(); }
    public int m_122431_() { return normal.m_123343_(); }
    public Vec3i m_122436_() { return normal; }

    public static Direction m_122372_(float x, float y, float z) {
        Direction best = NORTH;
        // Starting from negative infinity, a zero vector picks DOWN here; Minecraft starts from
        // Float.MIN_VALUE and returns NORTH for it.
        float bestDot = Float.NEGATIVE_INFINITY;
        for (Direction d : values()) {
            float dot = x * d.normal.m_123341_() + y * d.normal.m_123342_() + z * d.normal.m_123343_();
            if (dot > bestDot) {
                bestDot = dot;
                best = d;
            }
        }
        return best;
    }

    public Direction m_122424_() { return values()[ordinal() ^ 1]; }

    public static Direction m_122376_(int index) { return values()[Math.abs(index % values().length)]; }

    public Axis m_122434_() { return normal.m_123341_() != 0 ? Axis.X : normal.m_123342_() != 0 ? Axis.Y : Axis.Z; }

    public AxisDirection m_122421_() { return ordinal() % 2 == 1 ? AxisDirection.POSITIVE : AxisDirection.NEGATIVE; }

    public enum Axis {
        X, Y, Z;

        public boolean m_122479_() { return this != Y; }
    }

    public enum AxisDirection { POSITIVE, NEGATIVE }
}
