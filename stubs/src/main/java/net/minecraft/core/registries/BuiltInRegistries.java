// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Block;

public class BuiltInRegistries {
    /**
     * These start empty; Minecraft fills them at bootstrap.
     */
    public static final Registry<Block> f_256975_ = new MappedRegistry<>(Registries.f_256747_);
    public static final Registry<Enchantment> f_256876_ = new MappedRegistry<>(Registries.f_256762_);
    public static final Registry<Item> f_257033_ = new MappedRegistry<>(Registries.f_256913_);
}
