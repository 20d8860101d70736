/*
 * Checks that client setup has put the mod's parts into the game's client tables, reading those
 * private static tables through reflection, and that two client hooks behave: the radar
 * interface's item model property and the nameplate filter for teammates. The host is started once
 * for the class. The second test forms a team through the client network helpers, switching which
 * player the channel sends as.
 */
package com.misator.heavybullet.client;

import com.misator.heavybullet.ModBlocks;
import com.misator.heavybullet.ModEntities;
import com.misator.heavybullet.ModItems;
import com.misator.heavybullet.TestHost;
import com.misator.heavybullet.client.render.hooklauncher.HookLauncherOnPlayerLayer;
import com.misator.heavybullet.network.TeamNetHandler;
import com.misator.heavybullet.radar.PlatformEventListener;
import com.misator.heavybullet.radar.RadarScanMode;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.item.ClampedItemPropertyFunction;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.StandInHost;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ClientSetupTest {
    static StandInHost host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(Dist.CLIENT);
    }

    /**
     * Reads a private static field of the given class; the null receiver works only for static
     * fields.
     */
    static Object registered(Class<?> table, String field) throws ReflectiveOperationException {
        Field f = table.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    @Test
    void theClientSetUpRegistersKeysRenderersScreensLayersAndThePlayerLayer() throws Exception {
        // Only inclusion is checked, so extra keys in the list do not matter; the full list goes
        // into the failure message.
        List<String> keys = Arrays.stream(Minecraft.m_91087_().f_91066_.f_92059_).map(KeyMapping::m_90860_).toList();
        assertTrue(keys.containsAll(List.of("key.heavybullet.dismount", "key.heavybullet.toggle_flashlight",
                "key.heavybullet.toggle_quality_preset", "key.heavybullet.toggle_shader_preset",
                "key.heavybullet.use_hook_launcher")), keys.toString());

        Map<?, ?> bers = (Map<?, ?>) registered(BlockEntityRenderers.class, "PROVIDERS");
        for (var type : List.of(ModBlocks.RADAR_BLOCK_ENTITY, ModBlocks.GYRO_STABILIZER_BLOCK_ENTITY,
                ModBlocks.SHIP_REPAIRER_BLOCK_ENTITY, ModBlocks.AUTO_HOIST_BLOCK_ENTITY, ModBlocks.SLEWING_DRIVE_BLOCK_ENTITY)) {
            assertTrue(bers.containsKey(type.get()), type.getId().toString());
        }
        Map<?, ?> screens = (Map<?, ?>) registered(MenuScreens.class, "SCREENS");
        assertTrue(screens.containsKey(ModBlocks.SHIP_REPAIRER_MENU.get()));
        assertTrue(screens.containsKey(ModBlocks.AUTO_HOIST_MENU.get()));
        assertTrue(((Map<?, ?>) registered(EntityRenderers.class, "PROVIDERS")).containsKey(ModEntities.HOOK_LAUNCHER_HOOK.get()));

        // Every layer definition the host collected must build a non-null result.
        host.layerDefinitions.forEach((layer, def) -> assertNotNull(def.get(), layer.toString()));
        // Each player renderer the host holds must carry exactly one hook-launcher layer, so
        // adding it twice fails here as surely as leaving it out.
        for (LivingEntityRenderer<?, ?> renderer : host.playerRenderers.values()) {
            Field layers = LivingEntityRenderer.class.getDeclaredField("f_115291_");
            layers.setAccessible(true);
            assertEquals(1, ((List<?>) layers.get(renderer)).stream().filter(HookLauncherOnPlayerLayer.class::isInstance).count());
        }
    }

    @Test
    void theRadarInterfaceModelFollowsTheRadarModeAndNameplatesShowOnlyForTeammates() throws Exception {
        ServerPlayer alex = host.login("Alex");
        ServerPlayer bob = host.login("Bob");
        ServerPlayer carl = host.login("Carl");
        Minecraft mc = Minecraft.m_91087_();

        @SuppressWarnings("unchecked")
        Map<Object, Map<ResourceLocation, ClampedItemPropertyFunction>> props =
                (Map<Object, Map<ResourceLocation, ClampedItemPropertyFunction>>) registered(ItemProperties.class, "PROPERTIES");
        // The property function is looked up by item and property id, the same key pair the item
        // renderer uses.
        ClampedItemPropertyFunction radarMode = props.get(ModItems.RADAR_INTERFACE.get()).get(new ResourceLocation("heavybullet", "radar_mode"));
        ItemStack stack = new ItemStack(ModItems.RADAR_INTERFACE.get());
        // The stack gets energy and sits in the client player's inventory before the property is
        // read: it reads 0.0 in the default mode and 1.0 once the global mode is PASSIVE, which
        // stays set afterwards.
        stack.m_41784_().m_128405_("Energy", 100);
        mc.f_91074_.m_150109_().f_35974_.set(0, stack);
        assertEquals(0.0F, radarMode.m_142187_(stack, mc.f_91073_, mc.f_91074_, 0));
        PlatformEventListener.setGlobalRadarMode(RadarScanMode.PASSIVE);
        assertEquals(1.0F, radarMode.m_142187_(stack, mc.f_91073_, mc.f_91074_, 0));

        // Create and invite are sent with the channel's current client player;
        // SimpleChannel.clientPlayer is set to Bob only for the join, then to Alex, who requests
        // the team state.
        TeamNetHandler.sendCreateTeam("Alpha");
        TeamNetHandler.sendInvitePlayer(bob.m_20148_(), 1);
        net.minecraftforge.network.simple.SimpleChannel.clientPlayer = bob;
        TeamNetHandler.sendJoinTeam(alex.m_20148_());
        net.minecraftforge.network.simple.SimpleChannel.clientPlayer = alex;
        TeamNetHandler.sendRequestTeamState();
        // DEFAULT leaves the nameplate to the normal rules for the local player and for teammate
        // Bob; only Carl, outside the team, gets DENY.
        assertEquals(Event.Result.DEFAULT, nameTag(mc.f_91074_));
        assertEquals(Event.Result.DEFAULT, nameTag(bob));
        assertEquals(Event.Result.DENY, nameTag(carl));
    }

    /**
     * Posts a nameplate event for the entity and returns the result the mod's handlers left on it.
     */
    static Event.Result nameTag(net.minecraft.world.entity.Entity e) {
        RenderNameTagEvent event = new RenderNameTagEvent(e);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getResult();
    }
}
