/*
 * On the END phase of each client tick, looks up the key mapping whose description equals the
 * Curios open key and, when it reports a press, sets a new vanilla InventoryScreen in the same
 * tick and asks CuriosOpenScheduler to open the Curios UI on the following tick. register() must
 * be called to subscribe an instance to the Forge event bus; until then onClientTick never runs.
 * Each step sits in its own try block, so a failure in one does not stop the next.
 */
package com.misator.heavybullet.client.curios;

import com.misator.heavybullet.client.CuriosOpenScheduler;

import java.util.Objects;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * If the Curios keybind is pressed on client, open the inventory immediately (same tick),
 * and request opening the Curios UI in the next tick via CuriosOpenScheduler.
 */
public final class CuriosKeybindBridge {
    /**
     * Matched against each key mapping's description string, so no compile-time reference to the
     * Curios key object is needed; if no mapping carries exactly this string, the tick handler
     * does nothing.
     */
    private static final String CURIOS_KEY_DESC = "key.curios.open.desc";

    private CuriosKeybindBridge() {}

    public static void register() {
        // An instance is registered because onClientTick is an instance method.
        MinecraftForge.EVENT_BUS.register(new CuriosKeybindBridge());
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent evt) {
        // Handling only END keeps the work to once per tick instead of twice.
        if (evt.phase != TickEvent.Phase.END) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || !mc.m_91302_()) return;

        LocalPlayer player = mc.f_91074_;
        if (player == null) return;

        KeyMapping key = findCuriosOpenKey(mc);
        if (key == null) return;
        if (!key.m_90859_()) return;

        // Open inventory immediately
        try {
            // The player-side call runs only when the player check passes and the current screen
            // is not already an InventoryScreen.
            if (player.m_242612_() && !(mc.f_91080_ instanceof InventoryScreen)) {
                player.m_6915_();
            }
        } catch (Throwable ignored) {}

        try {
            // A fresh InventoryScreen is set even if one is already open, replacing it.
            mc.m_91152_(new InventoryScreen(player));
        } catch (Throwable ignored) {}

        // Defer Curios-specific open on next client tick
        try {
            // Deferring to the next tick lets the Curios open act after the inventory screen set
            // above is in place.
            CuriosOpenScheduler.requestOpenCuriosNextTick();
        } catch (Throwable ignored) {}
    }

    /**
     * Returns the first non-null mapping with the matching description, or null when the options,
     * the key list or the scan fails.
     */
    private static KeyMapping findCuriosOpenKey(Minecraft mc) {
        try {
            if (mc.f_91066_ == null || mc.f_91066_.f_92059_ == null) return null;
            for (KeyMapping km : mc.f_91066_.f_92059_) {
                if (km == null) continue;
                if (Objects.equals(km.m_90860_(), CURIOS_KEY_DESC)) {
                    return km;
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }
}
