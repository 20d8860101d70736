// Stand-in for ParCool: only the members this mod calls.
package com.alrex.parcool.common.network;

import net.minecraft.world.entity.player.Player;

public class SyncStaminaMessage {
    public static void sync(Player player) {
    }
}
