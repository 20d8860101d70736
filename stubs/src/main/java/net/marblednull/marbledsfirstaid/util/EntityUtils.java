// Stand-in for Marbled's First Aid: only the members this mod calls.
package net.marblednull.marbledsfirstaid.util;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EntityUtils {
    public static Entity getEntityByUUID(Level level, String uuid) {
        return null;
    }

    public static Entity getLookedAtEntity(Player player, double distance) {
        return null;
    }
}
