/*
 * Registers the hook launcher's hook as an entity type in the "heavybullet" namespace under
 * MobCategory.MISC. register attaches the deferred register to an event bus, and until then
 * HOOK_LAUNCHER_HOOK stays empty.
 */
package com.misator.heavybullet;

import com.misator.heavybullet.hooklauncher.entity.HookLauncherHookEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModEntities {
    private ModEntities() {}

    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "heavybullet");

    /**
     * The same string serves as the registry name and as the argument to the builder's last call.
     */
    public static final RegistryObject<EntityType<HookLauncherHookEntity>> HOOK_LAUNCHER_HOOK = ENTITY_TYPES.register(
            "hook_launcher_hook",
            () -> EntityType.Builder.<HookLauncherHookEntity>m_20704_(HookLauncherHookEntity::new, MobCategory.MISC)
                    .m_20699_(0.25f, 0.25f)
                    .m_20702_(128)
                    .m_20717_(1)
                    .m_20712_("hook_launcher_hook")
    );

    /**
     * The bus must be handed in before its registry events fire, or the entity type is never
     * filled.
     */
    public static void register(IEventBus bus) {
        ENTITY_TYPES.register(bus);
    }
}
