/*
 * Draws an 18x18 frame texture over protected slots of container screens that OverlayRegistry
 * marks for PROTECTED_FRAMES, on each pre-render event. Each pass walks the menu's slots and picks
 * frames in three ways: player inventory slots whose index 0..35 is in ProtectedSlotsClientState;
 * the topmost row of non-player slots on the backpack screen; and curios slots whose built
 * selector is in that state. Player and curios slots lose their frame when the config maps their
 * selector to a category that RestrictedCategoriesClientState reports as disabled. Screen offsets
 * and slot indices are read by reflection with fallbacks, and the parsed config map is cached in a
 * static field.
 */
package com.misator.heavybullet.backpack.protectedslots;

import com.mojang.blaze3d.vertex.PoseStack;
import com.misator.heavybullet.backpack.restrictedslots.RestrictedCategoriesClientState;
import com.misator.heavybullet.backpack.restrictedslots.RestrictedCategoriesToggleManager;
import com.misator.heavybullet.client.overlay.OverlayKind;
import com.misator.heavybullet.client.overlay.OverlayRegistry;
import com.misator.heavybullet.config.ModConfigHandler;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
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

@Mod.EventBusSubscriber(modid = "heavybullet", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class ProtectedSlotsClientOverlay {
    /**
     * Drawn as a whole 18x18 texture, matching the width, height and texture size passed to
     * blitFrame.
     */
    private static final ResourceLocation ICON_PROTECTED_FRAME = new ResourceLocation(
            "heavybullet", "textures/gui/slot_protected_frame.png");

    /**
     * Maps each config selector to its pattern set and is assigned only in
     * getRestrictedConfigMappings. After the first render the same map is reused, including an
     * empty map left by a parse failure.
     */
    private static Map<String, Set<String>> cachedRestricted = null;

    /**
     * Screens and slots from other mods are recognised by their exact runtime class name, so those
     * mods need not be loaded. A subclass or a renamed class does not match.
     */
    private static final String BACKPACK_SCREEN_CLASS =
            "net.p3pp3rf1y.sophisticatedbackpacks.client.gui.BackpackScreen";
    private static final String CURIO_SLOT_CLASS =
            "top.theillusivec4.curios.common.inventory.CurioSlot";
    private static final String CURIOS_SCREEN_CLASS_1 =
            "top.theillusivec4.curios.client.gui.CuriosScreen";
    private static final String CURIOS_SCREEN_CLASS_2 =
            "top.theillusivec4.curios.client.gui.CuriosScreenV2";

    @SubscribeEvent
    public static void onScreenRenderPre(ScreenEvent.Render.Pre event) {
        renderOverlay(event);
    }

    private static void renderOverlay(ScreenEvent.Render event) {
        // Any other screen, or a container screen not registered for protected frames, returns
        // before any state or config is read.
        if (!(event.getScreen() instanceof AbstractContainerScreen<?> screen)) return;
        if (!OverlayRegistry.has(screen, OverlayKind.PROTECTED_FRAMES)) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;

        // The state getter returns a copy, and the restricted map comes from the static cache, so
        // this pass only reads both.
        Set<Integer> protectedMain = ProtectedSlotsClientState.getProtectedMainIndices();
        Map<String, Set<String>> restricted = getRestrictedConfigMappings();

        GuiGraphics gg = event.getGuiGraphics();

        int left = getLeftPos(screen);
        int top = getTopPos(screen);

        boolean isBackpackScreen = screen.getClass().getName().equals(BACKPACK_SCREEN_CLASS);
        boolean isCuriosScreen = isCuriosScreen(screen);

        // Computed once per pass so the slot loop does only a set lookup; it stays empty on every
        // other screen.
        Set<Slot> firstRowBackpackSlots = Collections.emptySet();
        if (isBackpackScreen) {
            firstRowBackpackSlots = detectFirstRowBackpackSlots(screen, mc.f_91074_.m_150109_());
        }

        for (Slot slot : screen.m_6262_().f_38839_) {
            boolean draw = false;
            // A slot counts as the player's only when its container is the same Inventory instance
            // as mc.f_91074_.m_150109_(), compared by identity.
            boolean isPlayerInv = slot.f_40218_ instanceof Inventory inv && inv == mc.f_91074_.m_150109_();
            String selectorForRestrictedCheck = null;

            // Player main inventory slots (0..35)
            if (isPlayerInv) {
                int idx = getSlotIndex(slot);
                // Indices outside 0..35, and unreadable slots where getSlotIndex gives -1, are
                // never framed here. Example: index 9 in protectedMain gives the selector
                // "main:9", which is then looked up in the config map.
                if (idx >= 0 && idx <= 35 && protectedMain.contains(idx)) {
                    selectorForRestrictedCheck = "main:" + idx;
                    // The continue runs before draw is set, so a protected slot whose category is
                    // disabled gets no frame.
                    if (isSelectorDisabledByCategory(selectorForRestrictedCheck, restricted)) continue;
                    draw = true;
                }
            }
            // Backpack top row: always framed
            else if (isBackpackScreen && firstRowBackpackSlots.contains(slot)) {
                draw = true;
                // no restricted category check for backpack row
            }
            // Curios slots (dynamic mapping)
            else if (isCuriosScreen && isCurioSlot(slot)) {
                // A null selector, from a failed reflective call or a negative index, never
                // matches the state set.
                String curioSelector = buildCurioSelector(slot);
                if (curioSelector != null &&
                        ProtectedSlotsClientState.getCuriosSelectors().contains(curioSelector)) {
                    selectorForRestrictedCheck = curioSelector;
                    if (isSelectorDisabledByCategory(selectorForRestrictedCheck, restricted)) continue;
                    draw = true;
                }
            }

            if (!draw) continue;

            // The -1 offset puts the 18x18 frame one pixel outside the slot on each side. Example:
            // left 100 and a slot f_40220_ of 8 give x 107, so the frame spans 107 to 124.
            int x = left + slot.f_40220_ - 1;
            int y = top + slot.f_40221_ - 1;

            PoseStack pose = gg.m_280168_();
            pose.m_85836_();
            pose.m_252880_(0.0F, 0.0F, 1.0F);
            blitFrame(gg, ICON_PROTECTED_FRAME, x, y, 18, 18);
            pose.m_85849_();
        }
    }

    // ---------- Helpers ----------

    private static boolean isCuriosScreen(AbstractContainerScreen<?> screen) {
        String name = screen.getClass().getName();
        return name.equals(CURIOS_SCREEN_CLASS_1) || name.equals(CURIOS_SCREEN_CLASS_2);
    }

    private static boolean isCurioSlot(Slot slot) {
        return slot.getClass().getName().equals(CURIO_SLOT_CLASS);
    }

    /**
     * Calls the slot's public getIdentifier reflectively and lower-cases the result, so it matches
     * the lower-cased keys in ProtectedSlotsClientState. Example: identifier "Ring" at slot index
     * 0 gives "curios:ring:0". A reflection failure, a non-String result or a negative index
     * yields null.
     */
    private static String buildCurioSelector(Slot slot) {
        try {
            Method m = slot.getClass().getMethod("getIdentifier");
            Object res = m.invoke(slot);
            if (!(res instanceof String id)) return null;
            int slotIndex = slot.getSlotIndex();
            if (slotIndex < 0) return null;
            return "curios:" + id.toLowerCase(Locale.ROOT) + ":" + slotIndex;
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * True when any category derived from the selector's config patterns is disabled on the
     * client. A null selector, an unconfigured selector, or patterns that classify into no
     * category all give false, so the frame is drawn.
     */
    private static boolean isSelectorDisabledByCategory(String selector,
                                                        Map<String, Set<String>> restrictedMap) {
        if (selector == null) return false;
        Set<String> pats = restrictedMap.get(selector);
        if (pats == null || pats.isEmpty()) return false;
        EnumSet<RestrictedCategoriesToggleManager.Category> cats =
                classify(pats);
        for (RestrictedCategoriesToggleManager.Category c : cats) {
            if (RestrictedCategoriesClientState.isDisabled(c)) return true;
        }
        return false;
    }

    /**
     * Keeps every slot whose container is not the given player Inventory, then returns those that
     * share the smallest f_40221_ offset. Example: foreign slots at 18 and 36 return only the ones
     * at 18. Matching is by exact value, so a row with uneven offsets is only partly picked.
     */
    private static Set<Slot> detectFirstRowBackpackSlots(AbstractContainerScreen<?> screen, Inventory playerInv) {
        List<Slot> foreign = new ArrayList<>();
        for (Slot s : screen.m_6262_().f_38839_) {
            if (s.f_40218_ instanceof Inventory inv && inv == playerInv) continue; // skip player
            foreign.add(s);
        }
        if (foreign.isEmpty()) return Collections.emptySet();
        int minY = foreign.stream().mapToInt(s -> s.f_40221_).min().orElse(Integer.MAX_VALUE);
        Set<Slot> firstRow = new HashSet<>();
        for (Slot s : foreign) {
            if (s.f_40221_ == minY) firstRow.add(s);
        }
        return firstRow;
    }

    /**
     * Matches case-insensitively: exactly "edible" maps to FOOD, exactly "meds" to MEDS, and
     * anything containing "ammo" to AMMO; other patterns add nothing. Example: {"Edible",
     * "pistol_ammo", "tools"} gives {FOOD, AMMO}.
     */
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
     * Parses entries shaped "selector|pattern,pattern". The selector is trimmed and lower-cased,
     * patterns are only trimmed, and repeated selectors merge into one insertion-ordered set.
     * Example: "Main:9 | edible, meds" gives "main:9" -> {edible, meds}. Entries with no pipe, a
     * leading pipe or an empty side are skipped.
     */
    private static Map<String, Set<String>> getRestrictedConfigMappings() {
        if (cachedRestricted != null) return cachedRestricted;
        Map<String, Set<String>> out = new LinkedHashMap<>();
        try {
            @SuppressWarnings("unchecked")
            List<? extends String> cfg = (List<? extends String>) ModConfigHandler.COMMON.restrictedSlotsDefaults.get();
            if (cfg != null) {
                for (Object o : cfg) {
                    if (!(o instanceof String s)) continue;
                    int pipe = s.indexOf('|');
                    if (pipe <= 0) continue;
                    String sel = s.substring(0, pipe).trim().toLowerCase(Locale.ROOT);
                    String rest = s.substring(pipe + 1).trim();
                    if (sel.isEmpty() || rest.isEmpty()) continue;
                    Set<String> set = out.computeIfAbsent(sel, k -> new LinkedHashSet<>());
                    for (String p : rest.split(",")) {
                        String pp = p.trim();
                        if (!pp.isEmpty()) set.add(pp);
                    }
                }
            }
        } catch (Throwable ignored) {}
        // If an exception stops the parse, whatever was parsed up to that point is the map that
        // gets cached.
        cachedRestricted = out;
        return out;
    }

    /**
     * Tries the overload that takes an 18x18 texture size first, and makes the seven-argument call
     * only if that throws. A second failure is swallowed, so a failed draw never aborts the render
     * pass.
     */
    private static void blitFrame(GuiGraphics gg, ResourceLocation tex, int x, int y, int w, int h) {
        try {
            gg.m_280163_(tex, x, y, 0f, 0f, w, h, 18, 18);
            return;
        } catch (Throwable ignored) {}
        try {
            gg.m_280218_(tex, x, y, 0, 0, w, h);
        } catch (Throwable ignored) {}
    }

    // ---------- Reflection utilities ----------

    private static int getLeftPos(AbstractContainerScreen<?> screen) {
        // Reads the leftPos field, then tries getGuiLeft. If both fail it returns 0, and frames
        // are then placed as if the screen's left edge were at 0.
        try {
            Field f = AbstractContainerScreen.class.getDeclaredField("leftPos");
            f.setAccessible(true);
            return (int) f.get(screen);
        } catch (Throwable ignored) {}
        try {
            Method m = AbstractContainerScreen.class.getDeclaredMethod("getGuiLeft");
            m.setAccessible(true);
            Object res = m.invoke(screen);
            if (res instanceof Integer i) return i;
        } catch (Throwable ignored) {}
        return 0;
    }

    private static int getTopPos(AbstractContainerScreen<?> screen) {
        // Same fallback order as getLeftPos, for the vertical offset: the topPos field, then
        // getGuiTop, then 0.
        try {
            Field f = AbstractContainerScreen.class.getDeclaredField("topPos");
            f.setAccessible(true);
            return (int) f.get(screen);
        } catch (Throwable ignored) {}
        try {
            Method m = AbstractContainerScreen.class.getDeclaredMethod("getGuiTop");
            m.setAccessible(true);
            Object res = m.invoke(screen);
            if (res instanceof Integer i) return i;
        } catch (Throwable ignored) {}
        return 0;
    }

    private static int getSlotIndex(Slot slot) {
        // Tries getContainerSlot, then getSlotIndex, then the declared index field. A result of -1
        // means all three failed, and renderOverlay then leaves the slot unframed.
        try {
            Method m = Slot.class.getMethod("getContainerSlot");
            Object res = m.invoke(slot);
            if (res instanceof Integer i) return i;
        } catch (Throwable ignored) {}
        try {
            Method m = Slot.class.getMethod("getSlotIndex");
            Object res = m.invoke(slot);
            if (res instanceof Integer i) return i;
        } catch (Throwable ignored) {}
        try {
            Field f = Slot.class.getDeclaredField("index");
            f.setAccessible(true);
            return (int) f.get(slot);
        } catch (Throwable ignored) {}
        return -1;
    }
}
