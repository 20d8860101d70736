package com.misator.heavybullet.client;

import com.misator.heavybullet.client.hooklauncher.HookLauncherKeybinds;
import com.misator.heavybullet.network.NetworkHandler;
import com.misator.heavybullet.network.ServerboundToggleFlashlightPacket;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

/**
 * The mod's own key mappings and the client tick that turns their clicks into actions.
 */
@Mod.EventBusSubscriber(modid = "heavybullet", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class KeybindHandler {
    /**
     * Null until registerKeys runs; readers check for null first.
     */
    public static KeyMapping pingKey;
    public static KeyMapping dismountKey;
    public static KeyMapping toggleFlashlightKey;
    public static KeyMapping toggleQualityPresetKey;
    public static KeyMapping toggleShaderPresetKey;

    /**
     * Set by a dismount click while riding. The press flag is taken on the integrated-server
     * thread, the shift flag by the next input packet the client sends; each is taken once.
     */
    private static final AtomicBoolean pendingDismountPress = new AtomicBoolean(false);
    private static final AtomicBoolean pendingServerDismountShift = new AtomicBoolean(false);

    private KeybindHandler() {}

    public static void registerKeys(RegisterKeyMappingsEvent event) {
        // Sneak no longer dismounts while riding, so the dismount key needs a default of its own.
        // The other keys start unbound.
        pingKey = new KeyMapping("key.heavybullet.ping", GLFW.GLFW_KEY_UNKNOWN, HookLauncherKeybinds.CATEGORY);
        dismountKey = new KeyMapping("key.heavybullet.dismount", GLFW.GLFW_KEY_LEFT_ALT, HookLauncherKeybinds.CATEGORY);
        toggleFlashlightKey = new KeyMapping("key.heavybullet.toggle_flashlight", GLFW.GLFW_KEY_UNKNOWN, HookLauncherKeybinds.CATEGORY);
        toggleQualityPresetKey = new KeyMapping("key.heavybullet.toggle_quality_preset", GLFW.GLFW_KEY_UNKNOWN, HookLauncherKeybinds.CATEGORY);
        toggleShaderPresetKey = new KeyMapping("key.heavybullet.toggle_shader_preset", GLFW.GLFW_KEY_UNKNOWN, HookLauncherKeybinds.CATEGORY);
        event.register(pingKey);
        event.register(dismountKey);
        event.register(toggleFlashlightKey);
        event.register(toggleQualityPresetKey);
        event.register(toggleShaderPresetKey);
    }

    /**
     * Drops the clicks queued on the dismount key and any dismount not yet sent, so a click made
     * before mounting cannot end the new ride.
     */
    public static void flushDismountClicks() {
        if (dismountKey != null) {
            while (dismountKey.m_90859_()) {}
        }
        pendingDismountPress.set(false);
        pendingServerDismountShift.set(false);
    }

    public static boolean consumeDismountPress() {
        return pendingDismountPress.getAndSet(false);
    }

    public static boolean consumeServerDismountShiftTick() {
        return pendingServerDismountShift.getAndSet(false);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null) return;
        LocalPlayer player = mc.f_91074_;
        if (player == null) return;

        if (dismountKey != null) {
            // Clicks made while not riding are drained and dropped.
            boolean clicked = false;
            while (dismountKey.m_90859_()) clicked = true;
            if (clicked && player.m_20159_()) {
                pendingDismountPress.set(true);
                pendingServerDismountShift.set(true);
            }
        }

        if (toggleFlashlightKey != null && toggleFlashlightKey.m_90859_()) {
            // The server finds the flashlight in the hands itself.
            NetworkHandler.CHANNEL.sendToServer(new ServerboundToggleFlashlightPacket());
        }

        if (toggleQualityPresetKey != null && toggleQualityPresetKey.m_90859_()) {
            QualityPresetSwitcher.onTogglePresetAndQualityKey();
        }

        if (toggleShaderPresetKey != null && toggleShaderPresetKey.m_90859_()) {
            ShaderPresetSwitcher.onTogglePresetKey();
        }
    }
}
