// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
    }

    @Override
    public String m_5671_(ItemStack stack) {
        // Builds the key from the registry name directly; Minecraft asks the block for its
        // description id.
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(block);
        return "block." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }
}
