/*
 * Client-side Forge-bus handlers keep the trash slot enabled on container screens. After each
 * container screen finishes init, the handler looks up that screen's trash slot layout, sets its
 * settings to enabled and saves. When a key press on a container screen matches the mapping named
 * key.trashslot.toggle, the event is cancelled and the enabled flag is written and saved again.
 * Every failure is logged at info level and swallowed.
 */
package com.misator.heavybullet.trashslot;

import java.util.Objects;

import net.blay09.mods.trashslot.TrashSlotSaveState;
import net.blay09.mods.trashslot.api.IGuiContainerLayout;
import net.blay09.mods.trashslot.client.LayoutManager;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "heavybullet", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class HBTrashSlotForceVisibleHandler {
    private static final Logger logger = LoggerFactory.getLogger(HBTrashSlotForceVisibleHandler.class);
    private static final String TRASHSLOT_TOGGLE_KEY_NAME = "key.trashslot.toggle";

    private HBTrashSlotForceVisibleHandler() {}

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post e) {
        Screen s = e.getScreen();
        // Screens that are not AbstractContainerScreen instances are left untouched.
        if (!(s instanceof AbstractContainerScreen<?> cs)) return;
        try {
            IGuiContainerLayout layout = LayoutManager.getLayout(cs);
            // Without a layout there are no settings to change, so nothing is written.
            if (layout == null) return;
            TrashSlotSaveState.getSettings((AbstractContainerScreen<?>) cs, layout).setEnabled(true);
            // The flag is set and saved on every init of a container screen that has a layout,
            // even when it is already enabled.
            TrashSlotSaveState.save();
        } catch (Throwable t) {
            logger.info("[HeavyBullet][TrashSlot] Force enable on init failed: {}", t.toString());
        }
    }

    @SubscribeEvent
    public static void onKeyPress(ScreenEvent.KeyPressed.Pre e) {
        Screen s = e.getScreen();
        if (!(s instanceof AbstractContainerScreen<?> cs)) return;
        // The mapping is searched by name on every key press rather than cached, so a missing
        // mapping simply returns each time.
        KeyMapping toggle = findKeyMappingByName(TRASHSLOT_TOGGLE_KEY_NAME);
        if (toggle == null) return;
        boolean matches;
        try {
            // If the match call throws, the handler returns before cancelling, so the key press is
            // not suppressed.
            matches = toggle.m_90832_(e.getKeyCode(), e.getScanCode());
        } catch (Throwable t) {
            logger.info("[HeavyBullet][TrashSlot] Toggle key match failed: {}", t.toString());
            return;
        }
        if (!matches) return;
        // Cancelling happens before the layout work, so a matching key is swallowed even if the
        // lookup or save below fails.
        e.setCanceled(true);
        try {
            IGuiContainerLayout layout = LayoutManager.getLayout(cs);
            if (layout == null) return;
            TrashSlotSaveState.getSettings((AbstractContainerScreen<?>) cs, layout).setEnabled(true);
            TrashSlotSaveState.save();
        } catch (Throwable t) {
            logger.info("[HeavyBullet][TrashSlot] Toggle suppression failed: {}", t.toString());
        }
    }

    /**
     * Returns the first non-null mapping whose m_90860_() equals name, or null when the client
     * instance, its fields or a match are absent, or when anything throws.
     */
    private static KeyMapping findKeyMappingByName(String name) {
        Minecraft mc;
        try { mc = Minecraft.m_91087_(); } catch (Throwable ignored) { return null; }
        if (mc == null || mc.f_91066_ == null || mc.f_91066_.f_92059_ == null) return null;
        try {
            for (KeyMapping km : mc.f_91066_.f_92059_) {
                if (km != null && Objects.equals(km.m_90860_(), name)) return km;
            }
        } catch (Throwable ignored) { }
        return null;
    }
}
