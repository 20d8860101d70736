/*
 * Wires the mod into Forge while it is being constructed. The item, block, block-entity, menu,
 * entity and tab registers are attached to the mod bus, and the common config and network channel
 * are registered. Command and game-event handlers are added to the Forge bus. Two mod-bus
 * listeners run later in loading: one maps the dockyard and player-binding upgrade items to their
 * container types while menu types are registered. The other hooks the gyrostabilizer physics
 * tick, syncs BCC settings and, when enabled, queues TerraBlender region registration.
 */
package com.misator.heavybullet;

import com.misator.heavybullet.backpack.dockyard.DockyardUpgradeContainer;
import com.misator.heavybullet.backpack.dockyard.DockyardUpgradeWrapper;
import com.misator.heavybullet.backpack.playerbinding.PlayerBindingUpgradeContainer;
import com.misator.heavybullet.backpack.playerbinding.PlayerBindingUpgradeWrapper;
import com.misator.heavybullet.client.HeavyBulletClient;
import com.misator.heavybullet.config.ModConfigHandler;
import com.misator.heavybullet.gyrostabilizer.GyroStabilizerPhysTickHook;
import com.misator.heavybullet.network.NetworkHandler;
import com.misator.heavybullet.radar.RadarBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.registries.RegistryObject;
import net.p3pp3rf1y.sophisticatedcore.common.gui.UpgradeContainerRegistry;
import net.p3pp3rf1y.sophisticatedcore.common.gui.UpgradeContainerType;

/**
 * The mod's entry point: attaches the registers to the mod bus, registers the config, the packets
 * and the backpack upgrade containers, and starts the client side on the client.
 */
@Mod("heavybullet")
public class HeavyBulletMod {
    /** The radar's block entity type is the one ModBlocks registers, not a second registration. */
    public static final RegistryObject<BlockEntityType<RadarBlockEntity>> RADAR_BLOCK_ENTITY = ModBlocks.RADAR_BLOCK_ENTITY;

    /**
     * Each type builds its container from the upgrade's wrapper; registerUpgradeContainers pairs
     * it with the matching upgrade item's id.
     */
    public static final UpgradeContainerType<DockyardUpgradeWrapper, DockyardUpgradeContainer> DOCKYARD_TYPE =
            new UpgradeContainerType<>(DockyardUpgradeContainer::new);
    public static final UpgradeContainerType<PlayerBindingUpgradeWrapper, PlayerBindingUpgradeContainer> PLAYER_BINDING_TYPE =
            new UpgradeContainerType<>(PlayerBindingUpgradeContainer::new);

    public HeavyBulletMod() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        ModItems.ITEMS.register(modBus);
        ModBlocks.BLOCKS.register(modBus);
        ModBlocks.BLOCK_ENTITIES.register(modBus);
        ModBlocks.MENUS.register(modBus);
        ModEntities.register(modBus);
        ModTabs.TABS.register(modBus);

        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, ModConfigHandler.COMMON_SPEC);
        NetworkHandler.register();
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.addListener(com.misator.heavybullet.command.HeavyBulletRootCommand::register);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.addListener(com.misator.heavybullet.command.TeamInfoCommand::register);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.addListener(com.misator.heavybullet.backpack.protectedslots.ProtectedSlotsCommand::register);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.addListener(com.misator.heavybullet.backpack.restrictedslots.RestrictedSlotsCommand::register);
        // Registering an instance subscribes its annotated instance methods, while registering a
        // Class subscribes only its static ones.
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(new com.misator.heavybullet.shipwatch.ShipWatch());
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(com.misator.heavybullet.marbled.MarbledAttributesEventHandler.class);

        modBus.addListener(HeavyBulletMod::registerUpgradeContainers);
        modBus.addListener(HeavyBulletMod::commonSetup);

        // The double supplier keeps HeavyBulletClient from being loaded at all on a dedicated
        // server, where client classes are absent.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> HeavyBulletClient::init);
    }

    private static void registerUpgradeContainers(RegisterEvent event) {
        // RegisterEvent fires once for every registry, so without this check both containers would
        // be registered repeatedly.
        if (!event.getRegistryKey().equals(ForgeRegistries.Keys.MENU_TYPES)) return;
        // A RegistryObject's id is fixed when it is declared, so it can be read here whether or
        // not the item registry has been filled yet.
        UpgradeContainerRegistry.register(ModItems.DOCKYARD_UPGRADE.getId(), DOCKYARD_TYPE);
        UpgradeContainerRegistry.register(ModItems.PLAYER_BINDING_UPGRADE.getId(), PLAYER_BINDING_TYPE);
    }

    private static void commonSetup(FMLCommonSetupEvent event) {
        GyroStabilizerPhysTickHook.init();
        com.misator.heavybullet.compat.bcc.BccCommonTomlVersionSync.sync();
        // Both the TerraBlender mod and the sandworm desert-boost option are required; otherwise
        // TBRegions is never touched.
        if (net.minecraftforge.fml.ModList.get().isLoaded("terrablender") && ModConfigHandler.COMMON.sandwormBoostDesertSpawn.get()) {
            // enqueueWork defers the region registration to the main thread, because common setup
            // listeners may run in parallel.
            event.enqueueWork(com.misator.heavybullet.world.TBRegions::register);
        }
    }
}
