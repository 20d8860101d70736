// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level;

public class GameRules {
    public static final Key<BooleanValue> f_46133_ = new Key<>();

    public boolean m_46207_(Key<BooleanValue> key) {
        return false;
    }

    public static final class Key<T> {
    }

    public static class BooleanValue {
    }
}
