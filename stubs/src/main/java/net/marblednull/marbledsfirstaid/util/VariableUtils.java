// Stand-in for Marbled's First Aid: only the members this mod calls.
package net.marblednull.marbledsfirstaid.util;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.world.entity.player.Player;

public class VariableUtils {
    private static final Map<UUID, Boolean> USING = new HashMap<>();
    private static final Map<UUID, String> TARGETS = new HashMap<>();

    public static boolean isUsingFirstAidItem(Player player) {
        return USING.getOrDefault(player.m_20148_(), false);
    }

    public static void setUsingFirstAidItem(Player player, boolean using) {
        USING.put(player.m_20148_(), using);
    }

    public static String getEntityTargetUUID(Player player) {
        return TARGETS.getOrDefault(player.m_20148_(), "");
    }

    public static void setEntityTargetUUID(Player player, String uuid) {
        TARGETS.put(player.m_20148_(), uuid);
    }
}
