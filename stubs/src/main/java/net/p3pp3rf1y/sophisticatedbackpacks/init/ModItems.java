// Stand-in for Sophisticated Backpacks: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedbackpacks.init;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.BackpackItem;
import net.p3pp3rf1y.sophisticatedbackpacks.upgrades.everlasting.EverlastingBackpackItemEntity;

/**
 * Only two backpacks and one entity type are held here, while the real class registers many more
 * items.
 */
public class ModItems {
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "sophisticatedbackpacks");
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "sophisticatedbackpacks");
    /**
     * The slot and upgrade counts are fixed here, while the real mod reads both from its server
     * config.
     */
    public static final RegistryObject<BackpackItem> DIAMOND_BACKPACK = ITEMS.register("diamond_backpack", () -> new BackpackItem(108, 5, ModBlocks.DIAMOND_BACKPACK));
    public static final RegistryObject<BackpackItem> NETHERITE_BACKPACK = ITEMS.register("netherite_backpack", () -> new BackpackItem(120, 7, ModBlocks.NETHERITE_BACKPACK));
    public static final RegistryObject<EntityType<EverlastingBackpackItemEntity>> EVERLASTING_BACKPACK_ITEM_ENTITY = ENTITY_TYPES.register("everlasting_backpack_item_entity",
            () -> EntityType.Builder.<EverlastingBackpackItemEntity>m_20704_(EverlastingBackpackItemEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F).m_20712_("everlasting_backpack_item_entity"));
}
