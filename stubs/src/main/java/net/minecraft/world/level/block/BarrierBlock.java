// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class BarrierBlock extends Block {
    protected BarrierBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
