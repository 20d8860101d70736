// Stand-in for PointBlank: only the members this mod calls.
package com.vicmatskiv.pointblank.event;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

@Cancelable
public class BlockHitEvent extends Event {
    private final Player player;
    private final BlockHitResult blockHitResult;

    public BlockHitEvent(Player player, BlockHitResult blockHitResult) {
        this.player = player;
        this.blockHitResult = blockHitResult;
    }

    public Player getPlayer() {
        return player;
    }

    public BlockHitResult getBlockHitResult() {
        return blockHitResult;
    }
}
