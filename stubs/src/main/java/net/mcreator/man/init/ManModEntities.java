// Stand-in for Man From The Fog: only the members this mod calls.
package net.mcreator.man.init;

import net.mcreator.man.entity.ManaggresiveEntity;
import net.mcreator.man.entity.ManfromthefogEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ManModEntities {
    public static final DeferredRegister<EntityType<?>> REGISTRY = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "man");
    public static final RegistryObject<EntityType<ManfromthefogEntity>> MANFROMTHEFOG = REGISTRY.register("manfromthefog",
            () -> EntityType.Builder.<ManfromthefogEntity>m_20704_(ManfromthefogEntity::new, MobCategory.MISC).m_20712_("manfromthefog"));
    public static final RegistryObject<EntityType<ManaggresiveEntity>> MANAGGRESIVE = REGISTRY.register("managgresive",
            () -> EntityType.Builder.<ManaggresiveEntity>m_20704_(ManaggresiveEntity::new, MobCategory.MISC).m_20712_("managgresive"));
}
