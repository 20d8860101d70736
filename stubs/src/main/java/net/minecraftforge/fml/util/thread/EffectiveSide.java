// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.fml.util.thread;

import net.minecraftforge.fml.LogicalSide;

public class EffectiveSide {
    // Not in Forge: the stand-in host marks the threads that play the logical client.
    public static final ThreadLocal<Boolean> CLIENT_THREAD = ThreadLocal.withInitial(() -> false);

    public static LogicalSide get() {
        return CLIENT_THREAD.get() ? LogicalSide.CLIENT : LogicalSide.SERVER;
    }
}
