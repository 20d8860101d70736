// Stand-in for ParCool: only the members this mod calls.
package com.alrex.parcool.api.unstable.animation;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraftforge.eventbus.api.Event;

public class ParCoolAnimationInfoEvent extends Event {
    private final AbstractClientPlayer player;
    private final AnimationOption option = new AnimationOption();

    public ParCoolAnimationInfoEvent(AbstractClientPlayer player) {
        this.player = player;
    }

    public AbstractClientPlayer getPlayer() {
        return player;
    }

    public AnimationOption getOption() {
        return option;
    }
}
