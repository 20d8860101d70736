// Stand-in for Minecraft: only the members this mod calls (the type, for instanceof tests).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class EnderChestBlock extends Block {
    public EnderChestBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
