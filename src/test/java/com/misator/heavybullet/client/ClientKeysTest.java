/*
 * Drives client keybinds through the test host and checks what they cause. The hook launcher key
 * keeps the launcher active while held, the flashlight and ping keys work once bound, a Creeper
 * Sense charm reacts after 40 jump-key events while f_92090_ is held, and the curios key opens the
 * inventory and sends one CPacketOpenCurios on the following tick. All tests share Alex as the
 * server player and the Minecraft client, and each restores hands, keys or screens it changed.
 */
package com.misator.heavybullet.client;

import com.alrex.parcool.common.capability.IStamina;
import com.misator.heavybullet.ModItems;
import com.misator.heavybullet.TestHost;
import com.misator.heavybullet.client.hooklauncher.HookLauncherKeybinds;
import com.misator.heavybullet.hooklauncher.HookLauncherState;
import com.misator.heavybullet.network.TeamNetHandler;
import com.misator.heavybullet.radar.PlatformEventListener;
import com.misator.heavybullet.radar.RadarPingHandler;
import com.misator.heavybullet.radar.RadarScanMode;
import com.cozary.nameless_trinkets.items.trinkets.CreeperSense;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.StandInHost;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.common.network.NetworkHandler;
import top.theillusivec4.curios.common.network.client.CPacketOpenCurios;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ClientKeysTest {
    static StandInHost host;
    static ServerPlayer alex;
    static Minecraft mc;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(Dist.CLIENT);
        TestHost.registerOtherMods(com.cozary.nameless_trinkets.init.ModItems.ITEMS);
        alex = host.login("Alex");
        mc = Minecraft.m_91087_();
        IStamina.get(mc.f_91074_).set(1_000_000);
    }

    /**
     * Adds an int "Energy" tag to a new stack. The flashlight test reads the same key back
     * afterwards and expects 100 unchanged.
     */
    static ItemStack withEnergy(Item item, int energy) {
        ItemStack s = new ItemStack(item);
        s.m_41784_().m_128405_("Energy", energy);
        return s;
    }

    @Test
    void theHookLauncherKeyStartsAndStopsTheLauncher() {
        // The launcher is put in both the client player's hand and Alex's server-side hand, so the
        // key handler and the HookLauncherState check each see it.
        mc.f_91074_.m_21008_(InteractionHand.MAIN_HAND, withEnergy(ModItems.HOOK_LAUNCHER.get(), 10_000));
        alex.m_21008_(InteractionHand.MAIN_HAND, withEnergy(ModItems.HOOK_LAUNCHER.get(), 10_000));
        HookLauncherKeybinds.USE_HOOK_LAUNCHER.m_7249_(true);
        host.tick();
        assertTrue(HookLauncherState.isActive(alex));
        HookLauncherKeybinds.USE_HOOK_LAUNCHER.m_7249_(false);
        // Two ticks are given after release before the launcher must be inactive again.
        host.tick(2);
        assertFalse(HookLauncherState.isActive(alex));
        mc.f_91074_.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        alex.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
    }

    @Test
    void unboundKeysOnceBoundSendTheFlashlightToggleAndATeamPing() {
        alex.m_21008_(InteractionHand.MAIN_HAND, withEnergy(ModItems.ENERGY_FLASHLIGHT.get(), 100));
        // A radar interface goes into slot 8 of the client inventory. Together with team Alpha,
        // passive radar mode and the placed block, this is the setup the ping assertion depends
        // on.
        mc.f_91074_.m_150109_().f_35974_.set(8, withEnergy(ModItems.RADAR_INTERFACE.get(), 100));
        TeamNetHandler.sendCreateTeam("Alpha");
        PlatformEventListener.setGlobalRadarMode(RadarScanMode.PASSIVE);
        mc.f_91073_.m_7731_(new BlockPos(0, 1, 6), Blocks.f_50083_.m_49966_(), 3);

        // The flashlight and ping keys begin unbound, so they are bound to L and P before their
        // keys are pressed.
        KeybindHandler.toggleFlashlightKey.m_90848_(InputConstants.m_84827_(GLFW.GLFW_KEY_L, 0));
        KeybindHandler.pingKey.m_90848_(InputConstants.m_84827_(GLFW.GLFW_KEY_P, 0));
        KeyMapping.m_90835_(KeybindHandler.toggleFlashlightKey.getKey());
        KeyMapping.m_90835_(KeybindHandler.pingKey.getKey());
        host.tick();
        // The toggle swaps the held item for ENERGY_FLASHLIGHT_ON and carries the Energy tag
        // across with its value of 100 unchanged.
        assertEquals(ModItems.ENERGY_FLASHLIGHT_ON.get(), alex.m_21205_().m_41720_());
        assertEquals(100, alex.m_21205_().m_41783_().m_128451_("Energy"));
        // Ping markers are keyed as "radar_ping_" followed by the pinging player's UUID.
        assertTrue(RadarPingHandler.getActivePingMarkerIds().contains("radar_ping_" + alex.m_20148_()),
                RadarPingHandler.getActivePingMarkerIds().toString());
    }

    @Test
    void jumpingAfterSneakingLongEnoughTriggersCreeperSense() {
        Item creeperSense = com.cozary.nameless_trinkets.init.ModItems.CREEPER_SENSE.get();
        CreeperSense.INSTANCE.getConfig().isEnable = true;
        // The charm only counts when its config is enabled and it sits in slot 0 of the "charm"
        // curio.
        CuriosApi.getCuriosInventory(alex).orElse(null).getStacksHandler("charm").get().getStacks().setStackInSlot(0, new ItemStack(creeperSense));
        Options o = mc.f_91066_;
        int jump = o.f_92089_.getKey().m_84873_();
        // f_92090_ stays held while jump events are posted. 39 events leave no cooldown and the
        // 40th sets one, and the key is released afterwards.
        o.f_92090_.m_7249_(true);
        for (int i = 0; i < 39; i++) MinecraftForge.EVENT_BUS.post(new InputEvent.Key(jump, 1));
        assertFalse(alex.m_36335_().m_41519_(creeperSense));
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(jump, 1));
        assertTrue(alex.m_36335_().m_41519_(creeperSense));
        o.f_92090_.m_7249_(false);
    }

    @Test
    void theCuriosKeyOpensTheInventoryAndOnTheNextTickAsksCuriosForItsScreen() {
        AtomicInteger curiosOpens = new AtomicInteger();
        // Replaces the Curios channel with a fresh one whose CPacketOpenCurios handler only counts
        // messages, so opens can be counted without a Curios screen.
        NetworkHandler.INSTANCE = new SimpleChannel(new ResourceLocation("curios", "main"));
        NetworkHandler.INSTANCE.registerMessage(0, CPacketOpenCurios.class, (m, b) -> {}, b -> new CPacketOpenCurios(ItemStack.f_41583_),
                (m, ctx) -> curiosOpens.incrementAndGet());
        // Two mappings are registered that differ in name and category, and only the one named
        // key.curios.open.desc is expected to react.
        RegisterKeyMappingsEvent keys = new RegisterKeyMappingsEvent(mc.f_91066_);
        KeyMapping curiosKey = new KeyMapping("key.curios.open.desc", GLFW.GLFW_KEY_G, "key.curios.category");
        KeyMapping otherKey = new KeyMapping("key.other.desc", GLFW.GLFW_KEY_H, "key.other.category");
        keys.register(curiosKey);
        keys.register(otherKey);
        mc.m_91152_(null);

        // Pressing the other key and ticking twice opens no screen and sends nothing.
        KeyMapping.m_90835_(otherKey.getKey());
        host.tick(2);
        assertNull(mc.f_91080_);
        assertEquals(0, curiosOpens.get());

        // The first tick after the curios press opens the InventoryScreen. The next tick sends
        // exactly one packet, and a third tick sends no more.
        KeyMapping.m_90835_(curiosKey.getKey());
        host.tick();
        assertTrue(mc.f_91080_ instanceof InventoryScreen);
        assertEquals(0, curiosOpens.get());
        host.tick();
        assertEquals(1, curiosOpens.get());
        host.tick();
        assertEquals(1, curiosOpens.get());
        mc.m_91152_(null);
    }
}
