// Stand-in for Nameless Trinkets: only the members this mod calls.
package com.cozary.nameless_trinkets.init;

import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModItems {
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "nameless_trinkets");
    public static final RegistryObject<Item> CREEPER_SENSE = ITEMS.register("creeper_sense", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> TICK = ITEMS.register("tick", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> WOODEN_STICK = ITEMS.register("wooden_stick", () -> new Item(new Item.Properties()));
}
