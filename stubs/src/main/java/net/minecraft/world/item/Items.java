// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Plain Items here; Minecraft makes chain, barrier and head block items.
 */
public class Items {
    public static final Item f_41852_ = register("air");
    public static final Item CHAIN = register("chain");
    public static final Item f_42127_ = register("barrier");
    public static final Item f_42680_ = register("player_head");

    private static Item register(String id) {
        Item item = new Item(new Item.Properties());
        ForgeRegistries.ITEMS.register(new ResourceLocation(id), item);
        return item;
    }
}
