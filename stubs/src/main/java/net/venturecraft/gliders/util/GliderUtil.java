// Stand-in for VC Gliders: only the members this mod calls.
package net.venturecraft.gliders.util;

import net.minecraft.world.entity.player.Player;

public class GliderUtil {
    public static boolean isGlidingWithActiveGlider(Player player) {
        return false;
    }

    public static boolean isFlyingBlocked(Player player) {
        return false;
    }
}
