/*
 * Turns a left or right click on an advancement in the advancements screen into a JEI recipe
 * lookup for that advancement's icon item. The handler converts the absolute mouse position into
 * coordinates inside the selected tab, and asks the horizontal_advancements mod's screen interface
 * for them when that mod is loaded. It then reads the tab's scroll offsets and widget map through
 * reflection and hit-tests each widget. A hit's icon goes through a wood-type normalization and
 * then to HeavyBulletJeiPlugin.openRecipesFor, and the click is cancelled. The reflective helpers
 * swallow failures and return fallback values, so a failed lookup usually ends the handler without
 * cancelling the click.
 */
package com.misator.heavybullet.client;

import com.misator.heavybullet.jei.HeavyBulletJeiPlugin;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.client.gui.screens.advancements.AdvancementTab;
import net.minecraft.client.gui.screens.advancements.AdvancementWidget;
import net.minecraft.client.gui.screens.advancements.AdvancementsScreen;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.properties.WoodType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "heavybullet", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AdvancementsJeiClickHandler {
    private AdvancementsJeiClickHandler() {}

    @SubscribeEvent
    public static void onMouseClickPre(ScreenEvent.MouseButtonPressed.Pre event) {
        if (!(event.getScreen() instanceof AdvancementsScreen screen)) return;
        int button = event.getButton();
        // Only buttons 0 and 1 are handled, and the button later decides the wantCrafting flag.
        if (button != 0 && button != 1) return;

        final boolean horizLoaded = ModList.get().isLoaded("horizontal_advancements");
        final AdvancementTab tab = getSelectedTabAny(screen);
        if (tab == null) return;

        final double mouseXAbs = event.getMouseX();
        final double mouseYAbs = event.getMouseY();

        // Top-left corner of the vanilla 252x140 advancements window
        int insideX = (screen.f_96543_ - 252) / 2;
        int insideY = (screen.f_96544_ - 140) / 2;

        int relX;
        int relY;

        // The mod's mixin interface is called by reflection on the screen itself. If any step
        // throws, the fallback subtracts whatever insideX/insideY hold by then, which can already
        // be the mod's values if only relativeX or relativeY failed.
        if (horizLoaded) {
            try {
                Class<?> iface = Class.forName("com.limitlesscraft.horizontaladvancements.interfaces.IAdvancementsScreenMixin");
                Object mixin = screen;
                Method getInsideX = iface.getMethod("getInsideX");
                Method getInsideY = iface.getMethod("getInsideY");
                Method relativeX  = iface.getMethod("relativeX", int.class);
                Method relativeY  = iface.getMethod("relativeY", int.class);

                insideX = (int) getInsideX.invoke(mixin);
                insideY = (int) getInsideY.invoke(mixin);

                relX = (int) relativeX.invoke(mixin, (int) Math.floor(mouseXAbs));
                relY = (int) relativeY.invoke(mixin, (int) Math.floor(mouseYAbs));
            } catch (Throwable ignored) {
                relX = ((int) Math.floor(mouseXAbs)) - insideX;
                relY = ((int) Math.floor(mouseYAbs)) - insideY;
            }
        } else {
            relX = (int) Math.floor(mouseXAbs) - insideX;
            relY = (int) Math.floor(mouseYAbs) - insideY;
        }

        // The tab's inner area starts 9 right of and 18 below the window corner.
        final int haMouseX = relX - 9;
        final int haMouseY = relY - 18;
        // Clicks outside the tab's visible inner area never reach a widget.
        final int innerW = screen.f_96543_ - 2 * insideX - 18;
        final int innerH = screen.f_96544_ - 2 * insideY - 27;
        // With vanilla centering and an even f_96543_, f_96543_ - 2 * insideX is 252, so innerW is
        // 234 and innerH is 140 - 27 = 113. A click at relX 9, relY 18 maps to (0, 0) and passes,
        // while relX 243 gives haMouseX 234 and returns.
        if (haMouseX < 0 || haMouseY < 0 || haMouseX >= innerW || haMouseY >= innerH) return;

        // The scroll offsets are the first and second double fields declared on AdvancementTab,
        // floored, and are passed with the shifted mouse position to each widget's hit test.
        final int scrollXi = getTabScrollInt(tab, 0);
        final int scrollYi = getTabScrollInt(tab, 1);

        Map<Advancement, AdvancementWidget> widgets = getWidgetsAny(tab);
        if (widgets == null || widgets.isEmpty()) return;

        Advancement hitAdv = null;
        AdvancementWidget hitWidget = null;
        // The first widget whose hit test is true, in the map's iteration order, wins, and null
        // widgets are skipped.
        for (Map.Entry<Advancement, AdvancementWidget> e : widgets.entrySet()) {
            AdvancementWidget w = e.getValue();
            if (w == null) continue;
            boolean over = widgetMouseOverHA(w, scrollXi, scrollYi, haMouseX, haMouseY);
            if (over) { hitAdv = e.getKey(); hitWidget = w; break; }
        }
        if (hitWidget == null || hitAdv == null) return;

        var di = safeGetDisplay(hitAdv);
        // Without display info the icon falls back to ItemStack.f_41583_, and the m_41619_ check
        // then ends the handler before anything is cancelled.
        ItemStack icon = di != null ? di.m_14990_() : ItemStack.f_41583_;
        if (icon.m_41619_()) return;

        ItemStack target = normalizeJeiTarget(icon.m_41777_());
        // Button 0 passes wantCrafting true and button 1 passes false. The Pre event is cancelled
        // only on this path, which keeps the screen from also handling the click.
        boolean wantCrafting = (button == 0);
        HeavyBulletJeiPlugin.openRecipesFor(target, wantCrafting);
        event.setCanceled(true);
    }

    /**
     * Stacks change only when the item's class is in the sophisticatedstorage item package and its
     * name contains Barrel, Chest or WoodStorageBlockItem. Those get the static
     * WoodStorageBlockItem.setWoodType applied with WoodType.f_61830_ to the stack from m_41777_.
     * Null, m_41619_ stacks and any reflection failure return the original.
     */
    private static ItemStack normalizeJeiTarget(ItemStack original) {
        if (original == null || original.m_41619_()) return original;
        Item item = original.m_41720_();
        if (item == null) return original;

        String cls = item.getClass().getName();
        boolean isSophStorage = cls.startsWith("net.p3pp3rf1y.sophisticatedstorage.item");
        boolean looksLikeWoodStorage = isSophStorage && (cls.contains("Barrel") || cls.contains("Chest") || cls.contains("WoodStorageBlockItem"));
        if (!looksLikeWoodStorage) return original;

        ItemStack copy = original.m_41777_();
        try {
            Class<?> woodCls = Class.forName("net.p3pp3rf1y.sophisticatedstorage.item.WoodStorageBlockItem");
            Method setWoodType = woodCls.getMethod("setWoodType", ItemStack.class, WoodType.class);
            setWoodType.invoke(null, copy, WoodType.f_61830_);
            return copy;
        } catch (Throwable ignored) {
        }
        return original;
    }

    /**
     * Falls back to isMouseOver only when m_97259_ does not exist. Any other exception, or a
     * non-Boolean result, counts as not hovered, and getMethod finds public methods only.
     */
    private static boolean widgetMouseOverHA(AdvancementWidget widget, int scrollXi, int scrollYi, int haMouseX, int haMouseY) {
        try {
            Method m = widget.getClass().getMethod("m_97259_", int.class, int.class, int.class, int.class);
            Object r = m.invoke(widget, scrollXi, scrollYi, haMouseX, haMouseY);
            if (!(r instanceof Boolean b)) return false;
            return b;
        } catch (NoSuchMethodException ignored) {
            try {
                Method m2 = widget.getClass().getMethod("isMouseOver", int.class, int.class, int.class, int.class);
                Object r2 = m2.invoke(widget, scrollXi, scrollYi, haMouseX, haMouseY);
                if (!(r2 instanceof Boolean b2)) return false;
                return b2;
            } catch (Throwable ignored2) {
                return false;
            }
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Walks declared double/Double fields in getDeclaredFields order and floors the one at
     * position ordinal, skipping nulls. For example, values 12.7 and -3.2 give 12 for ordinal 0
     * and -4 for ordinal 1. Too few fields or any failure give 0.
     */
    private static int getTabScrollInt(AdvancementTab tab, int ordinal) {
        try {
            int seen = 0;
            for (Field f : AdvancementTab.class.getDeclaredFields()) {
                Class<?> t = f.getType();
                if (t == double.class || t == Double.class) {
                    f.setAccessible(true);
                    Object o = f.get(tab);
                    if (o instanceof Number n) {
                        if (seen == ordinal) return (int) Math.floor(n.doubleValue());
                        seen++;
                    }
                }
            }
            return 0;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    private static DisplayInfo safeGetDisplay(Advancement adv) {
        try { return adv.m_138320_(); } catch (Throwable ignored) { return null; }
    }

    /**
     * Tries three lookups in turn: the field named selectedTab, then the first field typed
     * AdvancementTab or a subtype that holds one, then the first AdvancementTab inside any
     * Iterable, array or Map field. An exception abandons only the current lookup, and null means
     * none matched.
     */
    private static AdvancementTab getSelectedTabAny(AdvancementsScreen self) {
        try {
            Field f = AdvancementsScreen.class.getDeclaredField("selectedTab");
            f.setAccessible(true);
            Object o = f.get(self);
            if (o instanceof AdvancementTab at) return at;
        } catch (Throwable ignored) {}
        try {
            for (Field f : AdvancementsScreen.class.getDeclaredFields()) {
                Class<?> t = f.getType();
                if (AdvancementTab.class.isAssignableFrom(t)) {
                    f.setAccessible(true);
                    Object o = f.get(self);
                    if (o instanceof AdvancementTab at) return at;
                }
            }
        } catch (Throwable ignored) {}
        try {
            for (Field f : AdvancementsScreen.class.getDeclaredFields()) {
                f.setAccessible(true);
                Object o = f.get(self);
                if (o instanceof Iterable<?> it) {
                    for (Object elem : it) if (elem instanceof AdvancementTab at) return at;
                } else if (o instanceof Object[] arr) {
                    for (Object elem : arr) if (elem instanceof AdvancementTab at) return at;
                } else if (o instanceof Map<?, ?> map) {
                    for (Object val : map.values()) if (val instanceof AdvancementTab at) return at;
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Prefers the field named widgets, otherwise it takes the first Map field whose non-null keys
     * and values have the right types, which an empty map passes trivially. With no match it
     * returns an empty map, which the caller treats as no hit.
     */
    private static Map<Advancement, AdvancementWidget> getWidgetsAny(AdvancementTab tab) {
        try {
            Field f = AdvancementTab.class.getDeclaredField("widgets");
            f.setAccessible(true);
            Object o = f.get(tab);
            if (o instanceof Map<?, ?> m) return (Map<Advancement, AdvancementWidget>) m;
        } catch (Throwable ignored) {}
        try {
            for (Field f : AdvancementTab.class.getDeclaredFields()) {
                f.setAccessible(true);
                Object o = f.get(tab);
                if (o instanceof Map<?, ?> m) {
                    boolean keyOk = true, valOk = true;
                    for (var e : m.entrySet()) {
                        Object k = e.getKey(), v = e.getValue();
                        if (k != null && !(k instanceof Advancement)) { keyOk = false; break; }
                        if (v != null && !(v instanceof AdvancementWidget)) { valOk = false; break; }
                    }
                    if (keyOk && valOk) return (Map<Advancement, AdvancementWidget>) m;
                }
            }
        } catch (Throwable ignored) {}
        return new LinkedHashMap<>();
    }
}
