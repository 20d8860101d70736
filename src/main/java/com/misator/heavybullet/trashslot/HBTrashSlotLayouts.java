/*
 * Registers TrashSlot simple layouts for container screen classes in two ways, and only when the
 * trashslot mod is loaded. At client setup it reads fully qualified class names from the common
 * config. On each container screen's Pre init, it takes screens that OverlayRegistry marks with
 * TRASHSLOT_LAYOUT and that pass hasUsableSlots. Both paths skip class names starting with the
 * sophisticated prefix. Both turn on default collision, default snaps and enabled-by-default on
 * any layout returned.
 */
package com.misator.heavybullet.trashslot;

import com.misator.heavybullet.client.overlay.OverlayKind;
import com.misator.heavybullet.client.overlay.OverlayRegistry;
import com.misator.heavybullet.config.ModConfigHandler;

import java.util.List;

import net.blay09.mods.trashslot.api.ISimpleGuiContainerLayout;
import net.blay09.mods.trashslot.api.TrashSlotAPI;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * On the MOD bus, so this outer class receives lifecycle events such as client setup, while screen
 * events go to the nested class.
 */
@Mod.EventBusSubscriber(modid = "heavybullet", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class HBTrashSlotLayouts {
    private static final Logger logger = LoggerFactory.getLogger(HBTrashSlotLayouts.class);

    private HBTrashSlotLayouts() {}

    @SubscribeEvent
    public static void onClientSetup(final FMLClientSetupEvent event) {
        if (!isLoaded("trashslot")) return;
        // enqueueWork defers the registration to the main thread instead of running it on the
        // parallel setup thread.
        event.enqueueWork(HBTrashSlotLayouts::registerExactFqcnsFromConfig);
    }

    private static void registerExactFqcnsFromConfig() {
        try {
            // The list is untyped, so entries that are not strings are skipped one by one.
            List<?> configured = ModConfigHandler.COMMON.registryTrashSlotLayoutExtraFqcns.get();
            if (configured == null) return;
            for (Object o : configured) {
                if (!(o instanceof String s)) continue;
                String fqcn = s.trim();
                // Each entry is trimmed, so " a.b.FooScreen " becomes "a.b.FooScreen". Blank
                // entries and entries starting with # are ignored, and entries containing * are
                // skipped rather than expanded.
                if (fqcn.isEmpty() || fqcn.startsWith("#")) continue;
                if (fqcn.contains("*")) continue;
                registerSimpleLayoutSafe(fqcn);
            }
        } catch (Throwable t) {
            logger.info("[HeavyBullet][TrashSlot] Failed to read registryTrashSlotLayoutExtraFqcns: {}", t.toString());
        }
    }

    /**
     * A throw from ModList is treated as the mod not being loaded.
     */
    private static boolean isLoaded(String modId) {
        try { return ModList.get().isLoaded(modId); }
        catch (Throwable ignored) { return false; }
    }

    private static void registerSimpleLayoutSafe(String fqcn) {
        try {
            // Passing false loads the class without running its static initializers. A class that
            // cannot be found is ignored silently, while any other failure is logged with the
            // name.
            Class<?> raw = Class.forName(fqcn, false, HBTrashSlotLayouts.class.getClassLoader());
            // A name that resolves to a non-screen class is dropped without a log.
            if (!AbstractContainerScreen.class.isAssignableFrom(raw)) return;
            String cn = raw.getName();
            if (cn.startsWith("net.p3pp3rf1y.sophisticated")) return;
            @SuppressWarnings({"unchecked", "rawtypes"})
            Class<? extends AbstractContainerScreen<?>> cs = (Class<? extends AbstractContainerScreen<?>>) raw;
            // Settings are applied only when the API returns a non-null layout.
            ISimpleGuiContainerLayout layout = TrashSlotAPI.registerSimpleLayout(cs);
            if (layout != null) {
                layout.enableDefaultCollision()
                        .enableDefaultSnaps()
                        .setEnabledByDefault();
            }
        } catch (ClassNotFoundException ignored) {
        } catch (Throwable t) {
            logger.info("[HeavyBullet][TrashSlot] Registration failed for {}: {}", fqcn, t.toString());
        }
    }

    /**
     * A separate class on the FORGE bus, so it receives game events like screen init.
     */
    @Mod.EventBusSubscriber(modid = "heavybullet", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class RuntimeRegistrar {
        @SubscribeEvent
        public static void onScreenInit(ScreenEvent.Init.Pre e) {
            if (!isLoaded("trashslot")) return;
            Screen s = e.getScreen();
            if (!(s instanceof AbstractContainerScreen<?> cs)) return;
            String cn = cs.getClass().getName();
            if (cn.startsWith("net.p3pp3rf1y.sophisticated")) return;
            // Only screens that OverlayRegistry reports for TRASHSLOT_LAYOUT are registered at
            // runtime.
            if (!OverlayRegistry.has(cs, OverlayKind.TRASHSLOT_LAYOUT)) {
                return;
            }

            boolean hasUsableSlots = hasUsableSlots(cs);
            if (!hasUsableSlots) return;

            try {
                @SuppressWarnings({"unchecked", "rawtypes"})
                Class<? extends AbstractContainerScreen<?>> rawScreen = (Class<? extends AbstractContainerScreen<?>>) cs.getClass();
                // This runs on every Pre init of a qualifying screen, so the same class can reach
                // registerSimpleLayout more than once.
                ISimpleGuiContainerLayout layout = TrashSlotAPI.registerSimpleLayout(rawScreen);
                if (layout != null) {
                    layout.enableDefaultCollision()
                            .enableDefaultSnaps()
                            .setEnabledByDefault();
                }
            } catch (Throwable t) {
                logger.info("[HeavyBullet][TrashSlot] Runtime registration failed for {}: {}", s.getClass().getName(), t.toString());
            }
        }

        /**
         * Returns true as soon as any non-null slot passes one of three checks. Each check sits in
         * its own try, so a throw in one still lets the next run. A null screen, a null m_6262_(),
         * an empty slot list or no passing slot gives false.
         */
        private static boolean hasUsableSlots(AbstractContainerScreen<?> s) {
            try {
                if (s == null || s.m_6262_() == null) return false;
                // p stays null when no client instance exists, and the second check is then
                // skipped for every slot.
                Player p = Minecraft.m_91087_() != null ? Minecraft.m_91087_().f_91074_ : null;

                for (Slot slot : s.m_6262_().f_38839_) {
                    if (slot == null) continue;

                    try {
                        if (slot.m_7993_() != null && !slot.m_7993_().m_41619_()) return true;
                    } catch (Throwable ignored) { }

                    try {
                        if (p != null && slot.m_8010_(p)) return true;
                    } catch (Throwable ignored) { }

                    try {
                        // The third check runs only when m_142621_() is non-null and not
                        // m_41619_(), and then tests that value against the slot with m_5857_.
                        if (s.m_6262_().m_142621_() != null && !s.m_6262_().m_142621_().m_41619_()) {
                            if (slot.m_5857_(s.m_6262_().m_142621_())) return true;
                        }
                    } catch (Throwable ignored) { }
                }
                return false;
            } catch (Throwable ignored) {
                return false;
            }
        }
    }
}
