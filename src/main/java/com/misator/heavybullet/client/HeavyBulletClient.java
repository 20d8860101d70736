/*
 * Wires the mod's client side into Forge. init adds listeners to the mod event bus for key
 * mappings, setup work, an item property, container tabs, model layers and player layers, then
 * builds or registers handlers on the Forge game bus. Setup work goes through enqueueWork, so
 * renderer, screen and item-property registration runs on the main thread rather than on the
 * parallel loading threads. init has to run before the mod bus posts the lifecycle events it
 * listens for, or those listeners never fire.
 */
package com.misator.heavybullet.client;

import com.misator.heavybullet.HeavyBulletMod;
import com.misator.heavybullet.ModBlocks;
import com.misator.heavybullet.ModItems;
import com.misator.heavybullet.client.render.hooklauncher.HBModelLayers;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.p3pp3rf1y.sophisticatedcore.client.gui.UpgradeGuiManager;

public final class HeavyBulletClient {
    private HeavyBulletClient() {}

    /**
     * Each call adds every listener and handler again, so this must run only once, or events would
     * be handled twice.
     */
    public static void init() {
        // Lifecycle and registration events (setup, RegisterEvent, renderer layers) are posted on
        // the mod bus, while gameplay, input and render events go to MinecraftForge.EVENT_BUS.
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();

        modBus.addListener(KeybindHandler::registerKeys);

        modBus.addListener(com.misator.heavybullet.client.hooklauncher.HookLauncherKeybinds::register);

        modBus.addListener(HeavyBulletClient::clientSetup);

        modBus.addListener(HeavyBulletClient::clientRadarInterfaceItemProperties);

        modBus.addListener(HeavyBulletClient::clientRegisterContainerTabs);

        modBus.addListener(HeavyBulletClient::registerLayerDefinitions);

        modBus.addListener(HeavyBulletClient::addPlayerLayers);

        modBus.addListener(PotionParticlesDisabler::setup);

        // Objects created here and not kept are not registered by this method, so any event
        // handling they do has to come from their own constructors.
        new com.misator.heavybullet.radar.RadarMinimapTickHandler();

        // This listener is the only object here handed to another one: the radar Forge listener
        // gets it through its constructor.
        com.misator.heavybullet.radar.PlatformEventListener platformEventListener = new com.misator.heavybullet.radar.PlatformEventListener();
        new com.misator.heavybullet.radar.RadarForgeEventListener(platformEventListener);

        // Registering an instance subscribes its non-static @SubscribeEvent methods, while
        // registering a Class, as further down, subscribes only static ones.
        MinecraftForge.EVENT_BUS.register(new com.misator.heavybullet.radar.RadarJMEntityHideHandler());

        new com.misator.heavybullet.teams.TeamsJourneyMapButtonHandler();

        new com.misator.heavybullet.teams.TeamSidebarGuiHandler();

        new com.misator.heavybullet.radar.RadarPingHandler();

        new FirstWeaponShaderReloadHandler();

        new com.misator.heavybullet.client.sbp.GuiCloseUpgradeCleanupClientTick();

        MinecraftForge.EVENT_BUS.register(com.misator.heavybullet.backpack.protectedslots.ProtectedSlotsClientOverlay.class);

        MinecraftForge.EVENT_BUS.register(com.misator.heavybullet.backpack.restrictedslots.RestrictedSlotsClientOverlay.class);
        MinecraftForge.EVENT_BUS.register(com.misator.heavybullet.backpack.restrictedslots.client.RestrictedCategoryToggleButtonsHandler.class);

        MinecraftForge.EVENT_BUS.register(new com.misator.heavybullet.client.PBItemPreviewRefresherClient());

        MinecraftForge.EVENT_BUS.register(new com.misator.heavybullet.portableblueprints.PBPreviewArbiterClient());

        com.misator.heavybullet.client.CuriosOpenScheduler.register();

        com.misator.heavybullet.client.hooklauncher.fx.HookLauncherEnderFxClient.register();

        com.misator.heavybullet.client.curios.CuriosKeybindBridge.register();

        MinecraftForge.EVENT_BUS.register(new com.misator.heavybullet.client.tooltip.ParcoolMeleeStaminaTooltipHandler());
        MinecraftForge.EVENT_BUS.register(new com.misator.heavybullet.client.tooltip.HookLauncherStatsTooltipHandler());

        // Optional hook; any failure while registering it is ignored.
        try {
            // Throwable rather than Exception, so linkage errors such as NoClassDefFoundError are
            // swallowed as well.
            com.misator.heavybullet.marbled.BetterCombatAttackRangeHook.register();
        } catch (Throwable ignored) {}
    }

    /**
     * Binds five block entity types to their renderers, two menu types to their screens and the
     * hook entity to its renderer.
     */
    private static void clientSetup(FMLClientSetupEvent e) {
        e.enqueueWork(() -> {
            // The registry objects' get() calls are made inside the queued work, by which point
            // registration has finished.
            BlockEntityRenderers.m_173590_(ModBlocks.RADAR_BLOCK_ENTITY.get(), com.misator.heavybullet.radar.RadarBlockEntityRenderer::new);
            BlockEntityRenderers.m_173590_(
                    com.misator.heavybullet.ModBlocks.GYRO_STABILIZER_BLOCK_ENTITY.get(),
                    com.misator.heavybullet.gyrostabilizer.GyroStabilizerBlockEntityRenderer::new
            );
            BlockEntityRenderers.m_173590_(ModBlocks.SHIP_REPAIRER_BLOCK_ENTITY.get(),
                    com.misator.heavybullet.shiprepairer.ShipRepairerBlockEntityRenderer::new);
            BlockEntityRenderers.m_173590_(ModBlocks.AUTO_HOIST_BLOCK_ENTITY.get(),
                    com.misator.heavybullet.autohoist.AutoHoistRenderer::new);
            BlockEntityRenderers.m_173590_(ModBlocks.SLEWING_DRIVE_BLOCK_ENTITY.get(),
                    com.misator.heavybullet.slewingdrive.SlewingDriveBlockEntityRenderer::new);

            // The cast trusts that this menu type only ever produces ShipRepairerMenu; any other
            // class would throw ClassCastException when the screen opens.
            MenuScreens.m_96206_(ModBlocks.SHIP_REPAIRER_MENU.get(),
                    (menu, inventory, title) -> new com.misator.heavybullet.shiprepairer.ShipRepairerScreen((com.misator.heavybullet.shiprepairer.ShipRepairerMenu) menu, inventory, title));
            MenuScreens.m_96206_(ModBlocks.AUTO_HOIST_MENU.get(),
                    (menu, inventory, title) -> new com.misator.heavybullet.autohoist.AutoHoistScreen((com.misator.heavybullet.autohoist.AutoHoistMenu) menu, inventory, title));

            EntityRenderers.m_174036_(com.misator.heavybullet.ModEntities.HOOK_LAUNCHER_HOOK.get(), com.misator.heavybullet.client.render.hooklauncher.HookLauncherHookRenderer::new);
        });
    }

    /**
     * Each of the three layer locations must be registered here before a model can be baked from
     * it.
     */
    private static void registerLayerDefinitions(net.minecraftforge.client.event.EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(HBModelLayers.HOOK_LAUNCHER_HOOK_ENTITY, com.misator.heavybullet.client.render.hooklauncher.model.HookLauncherHookEntityModel::createBodyLayer);
        event.registerLayerDefinition(HBModelLayers.HOOK_LAUNCHER_ITEM_HOOKLAUNCHER, com.misator.heavybullet.client.render.hooklauncher.model.HookLauncherItemHooklauncherModel::createBodyLayer);
        event.registerLayerDefinition(HBModelLayers.HOOK_LAUNCHER_ITEM_LAUNCHER, com.misator.heavybullet.client.render.hooklauncher.model.HookLauncherItemLauncherModel::createBodyLayer);
    }

    private static void addPlayerLayers(net.minecraftforge.client.event.EntityRenderersEvent.AddLayers event) {
        // Forge gives one player renderer per skin model, such as the default and slim arm models,
        // so the hook launcher layer is added to each of them.
        for (String skin : event.getSkins()) {
            net.minecraft.client.renderer.entity.player.PlayerRenderer renderer = event.getSkin(skin);
            // A skin name with no renderer is skipped instead of failing.
            if (renderer != null) renderer.m_115326_(new com.misator.heavybullet.client.render.hooklauncher.HookLauncherOnPlayerLayer(renderer));
        }
    }

    /**
     * radar_mode is 0 while the radar scan mode is OFF and 1 for any other mode, so item model
     * overrides can switch on it. The stack, level and entity are ignored, so every Radar
     * Interface stack shows the same value.
     */
    private static void clientRadarInterfaceItemProperties(FMLClientSetupEvent e) {
        e.enqueueWork(() -> {
            net.minecraft.client.renderer.item.ItemProperties.m_174570_(
                    ModItems.RADAR_INTERFACE.get(),
                    new ResourceLocation("heavybullet", "radar_mode"),
                    (stack, level, entity, seed) -> {
                        com.misator.heavybullet.radar.RadarScanMode mode =
                                com.misator.heavybullet.radar.RadarJourneyMapPlugin.getCurrentScanMode();
                        return mode == com.misator.heavybullet.radar.RadarScanMode.OFF ? 0.0F : 1.0F;
                    }
            );
        });
    }

    private static void clientRegisterContainerTabs(net.minecraftforge.registries.RegisterEvent event) {
        // RegisterEvent fires once for each registry. For ITEMS, for example, it returns here, so
        // the tabs are registered only on the MENU_TYPES pass.
        if (!event.getRegistryKey().equals(net.minecraftforge.registries.ForgeRegistries.Keys.MENU_TYPES)) {
            return;
        }
        UpgradeGuiManager.registerTab(HeavyBulletMod.DOCKYARD_TYPE, com.misator.heavybullet.backpack.dockyard.DockyardUpgradeTab::new);
        UpgradeGuiManager.registerTab(HeavyBulletMod.PLAYER_BINDING_TYPE, com.misator.heavybullet.backpack.playerbinding.PlayerBindingUpgradeTab::new);
    }
}
