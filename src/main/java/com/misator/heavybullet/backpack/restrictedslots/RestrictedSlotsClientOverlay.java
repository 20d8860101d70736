/*
 * Before each container screen renders, draws a 12-pixel category icon over main-inventory slots
 * whose configured patterns map to a category the client has not disabled. The slot-to-pattern
 * table comes from the common config's default restriction lines, which are parsed once and
 * cached. Each slot's patterns are sorted into categories with the same rules the server uses,
 * checked against RestrictedCategoriesClientState, and turned into a single icon. Screen offsets
 * and slot indexes are read through reflection with fallbacks, and drawing errors are swallowed,
 * so failures there do not stop rendering.
 */
package com.misator.heavybullet.backpack.restrictedslots;

import com.mojang.blaze3d.vertex.PoseStack;
import com.misator.heavybullet.config.ModConfigHandler;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Draws small icons over restricted slots in the container screen.
 */
@Mod.EventBusSubscriber(modid = "heavybullet", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class RestrictedSlotsClientOverlay {

    // Icons (optional): place your PNGs at these paths.
    private static final ResourceLocation ICON_AMMO = new ResourceLocation("heavybullet", "textures/gui/slot_ammo.png");
    private static final ResourceLocation ICON_FOOD = new ResourceLocation("heavybullet", "textures/gui/slot_food.png");
    private static final ResourceLocation ICON_MEDS = new ResourceLocation("heavybullet", "textures/gui/slot_meds.png");

    /**
     * Filled on the first render and never reset, so config changes made after that are not seen
     * by this overlay.
     */
    private static Map<String, Set<String>> cachedConfigMappings = null;

    /**
     * Draw icons only when the player has that category enabled.
     */
    @SubscribeEvent
    public static void onScreenRenderPre(ScreenEvent.Render.Pre event) {
        if (!(event.getScreen() instanceof AbstractContainerScreen<?> screen)) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;

        // If no slot mappings are configured, skip.
        Map<String, Set<String>> mappings = getClientConfigMappings();
        // Also empty when the config could not be read, which turns the overlay off.
        if (mappings.isEmpty()) return;

        GuiGraphics gg = event.getGuiGraphics();
        // Slot coordinates are relative to the screen's left and top edges, so these offsets are
        // added below.
        int left = getLeftPos(screen);
        int top = getTopPos(screen);

        for (Slot slot : screen.m_6262_().f_38839_) {
            // Only slots backed by an Inventory that is the same instance as f_91074_'s
            // m_150109_() are decorated.
            if (!(slot.f_40218_ instanceof Inventory inv)) continue;
            // Main inventory only for icons
            if (inv != mc.f_91074_.m_150109_()) continue;
            int idx = getSlotIndex(slot); // container slot index
            // Indexes 0 to 35 form the main: selectors. Container index 17 builds main:17, which
            // also matches a config line written as MAIN:17 because parseLine lowercases
            // selectors. A -1 from a failed lookup is skipped here.
            if (idx < 0 || idx > 35) continue;
            String selector = "main:" + idx;
            Set<String> pats = mappings.get(selector);
            if (pats == null || pats.isEmpty()) continue;

            // Uses the same rules as RestrictedCategoriesToggleManager.categoriesForPatterns, so
            // client icons and server checks sort patterns into categories the same way.
            EnumSet<RestrictedCategoriesToggleManager.Category> cats = classify(pats);
            if (cats.isEmpty()) continue;

            // Skip if this category is disabled for this player
            boolean disabledAny = cats.stream().anyMatch(RestrictedCategoriesClientState::isDisabled);
            // One disabled category hides the icon for the whole slot: a slot with AMMO and FOOD
            // patterns shows nothing once FOOD is disabled.
            if (disabledAny) continue;

            // Only one icon is drawn per slot, so AMMO wins over MEDS and MEDS wins over FOOD.
            ResourceLocation icon = null;
            if (cats.contains(RestrictedCategoriesToggleManager.Category.AMMO)) icon = ICON_AMMO;
            else if (cats.contains(RestrictedCategoriesToggleManager.Category.MEDS)) icon = ICON_MEDS;
            else if (cats.contains(RestrictedCategoriesToggleManager.Category.FOOD)) icon = ICON_FOOD;

            if (icon == null) continue;

            int x = left + slot.f_40220_;
            int y = top + slot.f_40221_;

            // Slight z-offset over items/tooltips
            PoseStack pose = gg.m_280168_();
            pose.m_85836_();
            pose.m_252880_(0.0F, 0.0F, 1.0F);
            // Inset 2 pixels from the slot's corner and drawn at 12 by 12.
            blitIcon(gg, icon, x + 2, y + 2, 12, 12);
            pose.m_85849_();
        }
    }

    private static EnumSet<RestrictedCategoriesToggleManager.Category> classify(Set<String> pats) {
        EnumSet<RestrictedCategoriesToggleManager.Category> out = EnumSet.noneOf(RestrictedCategoriesToggleManager.Category.class);
        for (String p : pats) {
            if (p == null) continue;
            String pl = p.toLowerCase(Locale.ROOT);
            if (pl.equals("edible")) out.add(RestrictedCategoriesToggleManager.Category.FOOD);
            else if (pl.equals("meds")) out.add(RestrictedCategoriesToggleManager.Category.MEDS);
            else if (pl.contains("ammo")) out.add(RestrictedCategoriesToggleManager.Category.AMMO);
        }
        return out;
    }

    /**
     * Tries the nine-argument call first, giving w and h also as the texture size, then falls back
     * to the seven-argument call. If both throw, this slot simply gets no icon.
     */
    private static void blitIcon(GuiGraphics gg, ResourceLocation tex, int x, int y, int w, int h) {
        try {
            gg.m_280163_(tex, x, y, 0.0F, 0.0F, w, h, w, h);
        } catch (Throwable ignored) {
            try {
                gg.m_280218_(tex, x, y, 0, 0, w, h);
            } catch (Throwable ignored2) {
            }
        }
    }

    /**
     * Reads the restrictedSlotsDefaults list from the common config. Any throwable stops parsing,
     * and whatever was parsed up to that point, possibly nothing, is cached for good.
     */
    private static Map<String, Set<String>> getClientConfigMappings() {
        if (cachedConfigMappings != null) return cachedConfigMappings;
        Map<String, Set<String>> out = new LinkedHashMap<>();
        try {
            List<? extends String> cfg = ModConfigHandler.COMMON.restrictedSlotsDefaults.get();
            if (cfg != null) {
                for (Object o : cfg) {
                    // Entries that are not strings are skipped.
                    if (!(o instanceof String s)) continue;
                    parseLine(out, s);
                }
            }
        } catch (Throwable ignored) {
            // If config not available on client, just return empty
        }
        cachedConfigMappings = out;
        return out;
    }

    /**
     * Expects selector|pattern, pattern. For the line " Main:17 | a:ammo* , edible ," the selector
     * is main:17 and the patterns are a:ammo* and edible; the empty piece after the last comma is
     * dropped.
     */
    private static void parseLine(Map<String, Set<String>> out, String lineRaw) {
        if (lineRaw == null) return;
        String line = lineRaw.trim();
        if (line.isEmpty()) return;
        int pipe = line.indexOf('|');
        // Lines with no pipe, or with a pipe as the first character, are ignored.
        if (pipe <= 0) return;
        String selector = line.substring(0, pipe).trim().toLowerCase(Locale.ROOT);
        String rest = line.substring(pipe + 1).trim();
        if (selector.isEmpty() || rest.isEmpty()) return;
        String[] pats = rest.split(",");
        // Several lines with the same selector merge into one set, which also drops repeated
        // patterns; pattern case is kept.
        Set<String> set = out.computeIfAbsent(selector, k -> new java.util.LinkedHashSet<>());
        for (String p : pats) {
            String pp = p.trim();
            if (!pp.isEmpty()) set.add(pp);
        }
    }

    /**
     * Reads the leftPos field by reflection, then tries a getGuiLeft method. If both fail the
     * offset is 0 and icons are placed as if the screen started at the left edge.
     */
    private static int getLeftPos(AbstractContainerScreen<?> screen) {
        try {
            Field f = AbstractContainerScreen.class.getDeclaredField("leftPos");
            f.setAccessible(true);
            return (int) f.get(screen);
        } catch (Throwable ignored) {
            try {
                Method m = AbstractContainerScreen.class.getDeclaredMethod("getGuiLeft");
                m.setAccessible(true);
                Object res = m.invoke(screen);
                return res instanceof Integer i ? i : 0;
            } catch (Throwable ignored2) {
                return 0;
            }
        }
    }

    /**
     * Same lookup as getLeftPos for the vertical offset, using topPos or getGuiTop and falling
     * back to 0.
     */
    private static int getTopPos(AbstractContainerScreen<?> screen) {
        try {
            Field f = AbstractContainerScreen.class.getDeclaredField("topPos");
            f.setAccessible(true);
            return (int) f.get(screen);
        } catch (Throwable ignored) {
            try {
                Method m = AbstractContainerScreen.class.getDeclaredMethod("getGuiTop");
                m.setAccessible(true);
                Object res = m.invoke(screen);
                return res instanceof Integer i ? i : 0;
            } catch (Throwable ignored2) {
                return 0;
            }
        }
    }

    /**
     * Tries the slot field, then getContainerSlot, then getSlotIndex; a non-Integer result from
     * getContainerSlot also falls through to the next try. Returns -1 when none works, which the
     * caller's range check skips.
     */
    private static int getSlotIndex(Slot slot) {
        try {
            Field f = Slot.class.getDeclaredField("slot");
            f.setAccessible(true);
            return (int) f.get(slot);
        } catch (Throwable ignored) {
            try {
                Method m = Slot.class.getMethod("getContainerSlot");
                Object res = m.invoke(slot);
                if (res instanceof Integer i) return i;
            } catch (Throwable ignored2) {}
            try {
                Method m = Slot.class.getMethod("getSlotIndex");
                Object res = m.invoke(slot);
                return res instanceof Integer i ? i : -1;
            } catch (Throwable ignored3) {}
        }
        return -1;
    }
}
