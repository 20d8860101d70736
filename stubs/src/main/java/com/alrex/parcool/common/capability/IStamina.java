// Stand-in for ParCool: only the members this mod calls.
package com.alrex.parcool.common.capability;

import com.alrex.parcool.common.capability.stamina.ParCoolStamina;
import net.minecraft.world.entity.player.Player;

public interface IStamina {
    static IStamina get(Player player) {
        // Unlike ParCool, which reads the player's stamina capability, this stub keeps one stamina
        // object per player in a weak map.
        return player == null ? null : ParCoolStamina.BY_PLAYER.computeIfAbsent(player, ParCoolStamina::new);
    }

    int get();

    void set(int value);

    void consume(int value);

    boolean isExhausted();

    void setExhaustion(boolean value);
}
