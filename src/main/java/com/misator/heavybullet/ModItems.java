/*
 * Declares the mod's items as queued entries on one Forge DeferredRegister, each built lazily by a
 * supplier when the item registry is filled. Block items wrap entries from ModBlocks, so their
 * suppliers call get() on those blocks and rely on blocks being registered before items, which
 * Forge does. Augment entries pair a shared Properties object with an upgrade kind and a level,
 * and ModTabs later reads these fields through get() to fill its creative tab.
 */
package com.misator.heavybullet;

import com.misator.heavybullet.backpack.dockyard.DockyardUpgradeItem;
import com.misator.heavybullet.backpack.playerbinding.PlayerBindingUpgradeItem;
import com.misator.heavybullet.item.FlashlightItem;
import com.misator.heavybullet.item.RadarInterfaceItem;
import com.misator.heavybullet.item.hooklauncher.HookLauncherItem;
import com.misator.heavybullet.item.hooklauncher.HookLauncherUpgradeAugmentItem;
import com.misator.heavybullet.item.superiorshields.SuperiorShieldAugmentItem;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Holds only static fields, so loading the class runs every register call in declaration order;
 * ITEMS must be attached to the mod event bus before registration fires, or none of the suppliers
 * ever run.
 */
public class ModItems {
    /**
     * The namespace string becomes the first half of every id, so "radar" below is stored as
     * heavybullet:radar, the same namespace ModTabs uses.
     */
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "heavybullet");

    /**
     * The supplier runs when Forge fills the item registry, giving each entry a single Item
     * instance; the registry name string, not the field name, is the id matched by saved worlds
     * and resource files.
     */
    public static final RegistryObject<Item> ENERGY_FLASHLIGHT =
            ITEMS.register("energy_flashlight", () -> new FlashlightItem(false, new Item.Properties().m_41487_(1)));

    /**
     * A second, separate item that differs only by passing true to FlashlightItem, so the two are
     * distinct items with distinct ids rather than states of one item.
     */
    public static final RegistryObject<Item> ENERGY_FLASHLIGHT_ON =
            ITEMS.register("energy_flashlight_on", () -> new FlashlightItem(true, new Item.Properties().m_41487_(1)));

    /**
     * ModBlocks.RADAR.get() is called inside the lambda rather than at field initialisation, which
     * defers it until item registration when the block already exists; calling it while this class
     * loads would fail because the block is not yet present.
     */
    public static final RegistryObject<Item> RADAR = ITEMS.register("radar", () ->
            new BlockItem(ModBlocks.RADAR.get(), new Item.Properties()));

    /**
     * A constructor reference means DockyardUpgradeItem builds its own properties; no Properties
     * object is created here.
     */
    public static final RegistryObject<Item> DOCKYARD_UPGRADE = ITEMS.register("dockyard_upgrade",
            DockyardUpgradeItem::new);

    public static final RegistryObject<Item> RADAR_INTERFACE =
    ITEMS.register("radar_interface", () ->
            new RadarInterfaceItem(new Item.Properties().m_41487_(1)));

    /**
     * Same deferred pattern as RADAR, and the same for the ship repairer, auto hoist, slewing
     * drive and timed barrier below: each needs its ModBlocks entry to be registered before this
     * supplier runs.
     */
    public static final RegistryObject<Item> GYRO_STABILIZER = ITEMS.register("gyro_stabilizer",
            () -> new BlockItem(ModBlocks.GYRO_STABILIZER.get(), new Item.Properties()));

    public static final RegistryObject<Item> SHIP_REPAIRER = ITEMS.register("ship_repairer",
            () -> new BlockItem(ModBlocks.SHIP_REPAIRER.get(), new Item.Properties()));

    /**
     * The id is "playerbinding_upgrade" with no underscore between the words the field name
     * separates, so resources must use that spelling.
     */
    public static final RegistryObject<Item> PLAYER_BINDING_UPGRADE = ITEMS.register("playerbinding_upgrade", PlayerBindingUpgradeItem::new);

    public static final RegistryObject<Item> AUTO_HOIST = ITEMS.register("auto_hoist",
            () -> new BlockItem(ModBlocks.AUTO_HOIST.get(), new Item.Properties()));

    public static final RegistryObject<Item> SLEWING_DRIVE = ITEMS.register("slewing_drive",
            () -> new BlockItem(ModBlocks.SLEWING_DRIVE.get(), new Item.Properties()));

    public static final RegistryObject<Item> TIMED_BARRIER = ITEMS.register("timed_barrier",
            () -> new BlockItem(ModBlocks.TIMED_BARRIER.get(), new Item.Properties()));

    /**
     * Two chained property calls, the second taking Rarity.RARE; this is the only entry in the
     * class given a rarity.
     */
    public static final RegistryObject<Item> HOOK_LAUNCHER = ITEMS.register("hook_launcher",
            () -> new HookLauncherItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE)));

    /**
     * A plain Item with no custom class; its id is "hooklauncher_hook", unlike the
     * "hook_launcher_" prefix the augments below use.
     */
    public static final RegistryObject<Item> HOOK_LAUNCHER_HOOK =
            ITEMS.register("hooklauncher_hook", () -> new Item(new Item.Properties().m_41487_(1)));

    /**
     * One Properties instance is shared by all seven hook-launcher augments: every supplier passes
     * this same object rather than a fresh one, so anything set on it applies to each of them.
     */
    private static final Item.Properties HL_AUGMENT_PROPS = new Item.Properties().m_41487_(1);

    /**
     * The level argument is 0 here while the tiered upgrades below use 1 to 3, since the ender
     * upgrade is a single untiered entry.
     */
    public static final RegistryObject<Item> HL_ENDER_UPGRADE =
            ITEMS.register("hook_launcher_ender_upgrade",
                    () -> new HookLauncherUpgradeAugmentItem(HL_AUGMENT_PROPS, HookLauncherUpgradeAugmentItem.UpgradeId.ENDER, 0));

    /**
     * Three tiers share the MAX_LENGTH upgrade id and differ only by level, so kind plus level
     * identifies each item; for example hook_launcher_max_length_upgrade_2 is built with
     * (MAX_LENGTH, 2).
     */
    public static final RegistryObject<Item> HL_MAX_LENGTH_UPGRADE_1 =
            ITEMS.register("hook_launcher_max_length_upgrade_1",
                    () -> new HookLauncherUpgradeAugmentItem(HL_AUGMENT_PROPS, HookLauncherUpgradeAugmentItem.UpgradeId.MAX_LENGTH, 1));
    public static final RegistryObject<Item> HL_MAX_LENGTH_UPGRADE_2 =
            ITEMS.register("hook_launcher_max_length_upgrade_2",
                    () -> new HookLauncherUpgradeAugmentItem(HL_AUGMENT_PROPS, HookLauncherUpgradeAugmentItem.UpgradeId.MAX_LENGTH, 2));
    public static final RegistryObject<Item> HL_MAX_LENGTH_UPGRADE_3 =
            ITEMS.register("hook_launcher_max_length_upgrade_3",
                    () -> new HookLauncherUpgradeAugmentItem(HL_AUGMENT_PROPS, HookLauncherUpgradeAugmentItem.UpgradeId.MAX_LENGTH, 3));

    /**
     * Same three-tier layout as the max length upgrades, keyed by HANDLES_ERGONOMICS.
     */
    public static final RegistryObject<Item> HL_HANDLES_ERGONOMICS_UPGRADE_1 =
            ITEMS.register("hook_launcher_handles_ergonomics_upgrade_1",
                    () -> new HookLauncherUpgradeAugmentItem(HL_AUGMENT_PROPS, HookLauncherUpgradeAugmentItem.UpgradeId.HANDLES_ERGONOMICS, 1));
    public static final RegistryObject<Item> HL_HANDLES_ERGONOMICS_UPGRADE_2 =
            ITEMS.register("hook_launcher_handles_ergonomics_upgrade_2",
                    () -> new HookLauncherUpgradeAugmentItem(HL_AUGMENT_PROPS, HookLauncherUpgradeAugmentItem.UpgradeId.HANDLES_ERGONOMICS, 2));
    public static final RegistryObject<Item> HL_HANDLES_ERGONOMICS_UPGRADE_3 =
            ITEMS.register("hook_launcher_handles_ergonomics_upgrade_3",
                    () -> new HookLauncherUpgradeAugmentItem(HL_AUGMENT_PROPS, HookLauncherUpgradeAugmentItem.UpgradeId.HANDLES_ERGONOMICS, 3));

    /**
     * A separate shared Properties object for the 24 shield augments, built the same way as
     * HL_AUGMENT_PROPS and likewise passed as one instance to every supplier below.
     */
    private static final Item.Properties SS_AUGMENT_PROPS = new Item.Properties().m_41487_(1);

    /**
     * Each shield augment names its effect with a ResourceLocation in the superiorshields
     * namespace plus a level, e.g. ss_capacity_2 yields (superiorshields:capacity, 2); the path is
     * repeated as a literal in every tier, so renaming an effect means changing each tier's
     * string.
     */
    public static final RegistryObject<Item> SS_CAPACITY_1 =
            ITEMS.register("ss_capacity_1", () -> new SuperiorShieldAugmentItem(SS_AUGMENT_PROPS, new ResourceLocation("superiorshields", "capacity"), 1));
    public static final RegistryObject<Item> SS_CAPACITY_2 =
            ITEMS.register("ss_capacity_2", () -> new SuperiorShieldAugmentItem(SS_AUGMENT_PROPS, new ResourceLocation("superiorshields", "capacity"), 2));
    public static final RegistryObject<Item> SS_CAPACITY_3 =
            ITEMS.register("ss_capacity_3", () -> new SuperiorShieldAugmentItem(SS_AUGMENT_PROPS, new ResourceLocation("superiorshields", "capacity"), 3));

    /**
     * Raging, amplify and curing are single-tier effects and register only level 1.
     */
    public static final RegistryObject<Item> SS_RAGING_1 =
            ITEMS.register("ss_raging_1", () -> new SuperiorShieldAugmentItem(SS_AUGMENT_PROPS, new ResourceLocation("superiorshields", "raging"), 1));

    public static final RegistryObject<Item> SS_AMPLIFY_1 =
            ITEMS.register("ss_amplify_1", () -> new SuperiorShieldAugmentItem(SS_AUGMENT_PROPS, new ResourceLocation("superiorshields", "amplify"), 1));

    public static final RegistryObject<Item> SS_CURING_1 =
            ITEMS.register("ss_curing_1", () -> new SuperiorShieldAugmentItem(SS_AUGMENT_PROPS, new ResourceLocation("superiorshields", "curing"), 1));

    /**
     * Tiered effects register one item per level: quickened and the three novas go up to 3, while
     * the poison and wither spikes stop at 2.
     */
    public static final RegistryObject<Item> SS_QUICKENED_1 =
            ITEMS.register("ss_quickened_1", () -> new SuperiorShieldAugmentItem(SS_AUGMENT_PROPS, new ResourceLocation("superiorshields", "quickened"), 1));
    public static final RegistryObject<Item> SS_QUICKENED_2 =
            ITEMS.register("ss_quickened_2", () -> new SuperiorShieldAugmentItem(SS_AUGMENT_PROPS, new ResourceLocation("superiorshields", "quickened"), 2));
    public static final RegistryObject<Item> SS_QUICKENED_3 =
            ITEMS.register("ss_quickened_3", () -> new SuperiorShieldAugmentItem(SS_AUGMENT_PROPS, new ResourceLocation("superiorshields", "quickened"), 3));

    public static final RegistryObject<Item> SS_FIRE_NOVA_1 =
            ITEMS.register("ss_fire_nova_1", () -> new SuperiorShieldAugmentItem(SS_AUGMENT_PROPS, new ResourceLocation("superiorshields", "fire_nova"), 1));
    public static final RegistryObject<Item> SS_FIRE_NOVA_2 =
            ITEMS.register("ss_fire_nova_2", () -> new SuperiorShieldAugmentItem(SS_AUGMENT_PROPS, new ResourceLocation("superiorshields", "fire_nova"), 2));
    public static final RegistryObject<Item> SS_FIRE_NOVA_3 =
            ITEMS.register("ss_fire_nova_3", () -> new SuperiorShieldAugmentItem(SS_AUGMENT_PROPS, new ResourceLocation("superiorshields", "fire_nova"), 3));

    public static final RegistryObject<Item> SS_FROST_NOVA_1 =
            ITEMS.register("ss_frost_nova_1", () -> new SuperiorShieldAugmentItem(SS_AUGMENT_PROPS, new ResourceLocation("superiorshields", "frost_nova"), 1));
    public static final RegistryObject<Item> SS_FROST_NOVA_2 =
            ITEMS.register("ss_frost_nova_2", () -> new SuperiorShieldAugmentItem(SS_AUGMENT_PROPS, new ResourceLocation("superiorshields", "frost_nova"), 2));
    public static final RegistryObject<Item> SS_FROST_NOVA_3 =
            ITEMS.register("ss_frost_nova_3", () -> new SuperiorShieldAugmentItem(SS_AUGMENT_PROPS, new ResourceLocation("superiorshields", "frost_nova"), 3));

    public static final RegistryObject<Item> SS_SHULKING_NOVA_1 =
            ITEMS.register("ss_shulking_nova_1", () -> new SuperiorShieldAugmentItem(SS_AUGMENT_PROPS, new ResourceLocation("superiorshields", "shulking_nova"), 1));
    public static final RegistryObject<Item> SS_SHULKING_NOVA_2 =
            ITEMS.register("ss_shulking_nova_2", () -> new SuperiorShieldAugmentItem(SS_AUGMENT_PROPS, new ResourceLocation("superiorshields", "shulking_nova"), 2));
    public static final RegistryObject<Item> SS_SHULKING_NOVA_3 =
            ITEMS.register("ss_shulking_nova_3", () -> new SuperiorShieldAugmentItem(SS_AUGMENT_PROPS, new ResourceLocation("superiorshields", "shulking_nova"), 3));

    public static final RegistryObject<Item> SS_POISON_SPIKES_1 =
            ITEMS.register("ss_poison_spikes_1", () -> new SuperiorShieldAugmentItem(SS_AUGMENT_PROPS, new ResourceLocation("superiorshields", "poison_spikes"), 1));
    public static final RegistryObject<Item> SS_POISON_SPIKES_2 =
            ITEMS.register("ss_poison_spikes_2", () -> new SuperiorShieldAugmentItem(SS_AUGMENT_PROPS, new ResourceLocation("superiorshields", "poison_spikes"), 2));

    public static final RegistryObject<Item> SS_WITHER_SPIKES_1 =
            ITEMS.register("ss_wither_spikes_1", () -> new SuperiorShieldAugmentItem(SS_AUGMENT_PROPS, new ResourceLocation("superiorshields", "wither_spikes"), 1));
    public static final RegistryObject<Item> SS_WITHER_SPIKES_2 =
            ITEMS.register("ss_wither_spikes_2", () -> new SuperiorShieldAugmentItem(SS_AUGMENT_PROPS, new ResourceLocation("superiorshields", "wither_spikes"), 2));

    /**
     * The last two effects are single level entries like raging.
     */
    public static final RegistryObject<Item> SS_FLAME_OF_THE_FIREHAWK_1 =
            ITEMS.register("ss_flame_of_the_firehawk_1", () -> new SuperiorShieldAugmentItem(SS_AUGMENT_PROPS, new ResourceLocation("superiorshields", "flame_of_the_firehawk"), 1));

    /**
     * Last entry; a new item added here must also be listed in ModTabs by hand to show in the
     * creative tab, since the tab names its items explicitly.
     */
    public static final RegistryObject<Item> SS_THE_BEE_1 =
            ITEMS.register("ss_the_bee_1", () -> new SuperiorShieldAugmentItem(SS_AUGMENT_PROPS, new ResourceLocation("superiorshields", "the_bee"), 1));
    
}
