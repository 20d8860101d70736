/*
 * Registers one creative mode tab for the heavybullet namespace whose contents are ModItems
 * entries named one by one. The builder runs inside a registry supplier, and the icon and contents
 * lambdas run later still, so the ModItems get() calls in them happen after items are registered.
 * The contents lambda calls output once per item, in a fixed order grouped into general items,
 * shield augments and hook-launcher gear.
 */
package com.misator.heavybullet;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * Only static fields, like ModItems; TABS has to be attached to the mod event bus for the tab to
 * be registered.
 */
public class ModTabs {
    /**
     * Uses the same "heavybullet" namespace as ModItems.ITEMS, so the tab's id is
     * heavybullet:heavybullet.
     */
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.f_279569_, "heavybullet");

    /**
     * The icon lambda builds a new ItemStack of the dockyard upgrade each time it is called rather
     * than holding a stack in a field, so ModItems is only read when the lambda runs, not when
     * this class loads.
     */
    public static final RegistryObject<CreativeModeTab> HEAVYBULLET_TAB = TABS.register("heavybullet",
            () -> CreativeModeTab.m_257815_()
                    .m_257941_(Component.m_237115_("itemGroup.heavybullet"))
                    .m_257737_(() -> new ItemStack(ModItems.DOCKYARD_UPGRADE.get()))
                    .m_257501_((params, output) -> {
                        // One call per item; entries not named anywhere in this lambda, such as
                        // RADAR, GYRO_STABILIZER, ENERGY_FLASHLIGHT_ON, PLAYER_BINDING_UPGRADE and
                        // HOOK_LAUNCHER_HOOK, are registered but not listed in this tab.
                        output.m_246326_(ModItems.DOCKYARD_UPGRADE.get());
                        output.m_246326_(ModItems.ENERGY_FLASHLIGHT.get());
                        output.m_246326_(ModItems.SHIP_REPAIRER.get());
                        output.m_246326_(ModItems.AUTO_HOIST.get());
                        output.m_246326_(ModItems.SLEWING_DRIVE.get());
                        output.m_246326_(ModItems.RADAR_INTERFACE.get());

                        // PROTECTION
                        output.m_246326_(ModItems.TIMED_BARRIER.get());
                        // AUGMENTS
                        output.m_246326_(ModItems.SS_CAPACITY_1.get());
                        // Shield augments follow their ModItems order, effect by effect with
                        // levels ascending, so all 24 are named from capacity 1 through the bee.
                        output.m_246326_(ModItems.SS_CAPACITY_2.get());
                        output.m_246326_(ModItems.SS_CAPACITY_3.get());
                        output.m_246326_(ModItems.SS_RAGING_1.get());
                        output.m_246326_(ModItems.SS_AMPLIFY_1.get());
                        output.m_246326_(ModItems.SS_CURING_1.get());
                        output.m_246326_(ModItems.SS_QUICKENED_1.get());
                        output.m_246326_(ModItems.SS_QUICKENED_2.get());
                        output.m_246326_(ModItems.SS_QUICKENED_3.get());
                        output.m_246326_(ModItems.SS_FIRE_NOVA_1.get());
                        output.m_246326_(ModItems.SS_FIRE_NOVA_2.get());
                        output.m_246326_(ModItems.SS_FIRE_NOVA_3.get());
                        output.m_246326_(ModItems.SS_FROST_NOVA_1.get());
                        output.m_246326_(ModItems.SS_FROST_NOVA_2.get());
                        output.m_246326_(ModItems.SS_FROST_NOVA_3.get());
                        output.m_246326_(ModItems.SS_SHULKING_NOVA_1.get());
                        output.m_246326_(ModItems.SS_SHULKING_NOVA_2.get());
                        output.m_246326_(ModItems.SS_SHULKING_NOVA_3.get());
                        output.m_246326_(ModItems.SS_POISON_SPIKES_1.get());
                        output.m_246326_(ModItems.SS_POISON_SPIKES_2.get());
                        output.m_246326_(ModItems.SS_WITHER_SPIKES_1.get());
                        output.m_246326_(ModItems.SS_WITHER_SPIKES_2.get());
                        output.m_246326_(ModItems.SS_FLAME_OF_THE_FIREHAWK_1.get());
                        output.m_246326_(ModItems.SS_THE_BEE_1.get());


                        // hooks :)
                        output.m_246326_(ModItems.HOOK_LAUNCHER.get());

                        // The seven hook-launcher augments follow the launcher itself: the
                        // untiered ender upgrade first, then each tiered kind by level from 1 to
                        // 3.
                        output.m_246326_(ModItems.HL_ENDER_UPGRADE.get());
                        output.m_246326_(ModItems.HL_MAX_LENGTH_UPGRADE_1.get());
                        output.m_246326_(ModItems.HL_MAX_LENGTH_UPGRADE_2.get());
                        output.m_246326_(ModItems.HL_MAX_LENGTH_UPGRADE_3.get());
                        output.m_246326_(ModItems.HL_HANDLES_ERGONOMICS_UPGRADE_1.get());
                        output.m_246326_(ModItems.HL_HANDLES_ERGONOMICS_UPGRADE_2.get());
                        output.m_246326_(ModItems.HL_HANDLES_ERGONOMICS_UPGRADE_3.get());

                    })
                    .m_257652_()
    );
}
