// Stand-in for ParCool: only the members this mod calls.
package com.alrex.parcool.common.capability.stamina;

import com.alrex.parcool.common.capability.IStamina;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.world.entity.player.Player;

public class ParCoolStamina implements IStamina {
    public static final Map<Player, ParCoolStamina> BY_PLAYER = Collections.synchronizedMap(new WeakHashMap<>());
    private int value;
    private boolean exhausted;

    public ParCoolStamina(Player player) {
    }

    @Override
    public int get() {
        return value;
    }

    @Override
    public void set(int value) {
        this.value = value;
    }

    @Override
    public void consume(int value) {
        this.value = Math.max(0, this.value - value);
        if (this.value == 0) exhausted = true;
    }

    @Override
    public boolean isExhausted() {
        return exhausted;
    }

    @Override
    public void setExhaustion(boolean value) {
        exhausted = value;
    }
}
