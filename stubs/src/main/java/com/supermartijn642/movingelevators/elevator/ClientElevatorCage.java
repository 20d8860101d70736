// Stand-in for Moving Elevators: only the members this mod calls.
package com.supermartijn642.movingelevators.elevator;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ClientElevatorCage extends ElevatorCage {
    public BlockState[][][] blockStates;
    public BlockEntity[][][] blockEntities;

    public static Level getFakeLevel() {
        return null;
    }

    public void loadRenderInfo(BlockPos anchor, ElevatorGroup group) {
    }
}
