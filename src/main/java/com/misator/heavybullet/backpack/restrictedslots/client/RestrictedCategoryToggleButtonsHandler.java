/*
 * Adds restricted-category toggle buttons to the player inventory, the creative inventory and,
 * matched by class name, backpack and Curios screens. It keeps one RestrictedButtonsComponent per
 * open screen. Screen init builds the component and registers its buttons as widgets. Each
 * pre-render then passes the component the mouse position and a shared left-button flag before it
 * draws its background. Left presses and releases on supported container screens maintain that
 * flag, and a release or the screen closing asks the component to save its position.
 */
package com.misator.heavybullet.backpack.restrictedslots.client;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "heavybullet", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class RestrictedCategoryToggleButtonsHandler {

    /**
     * Screens from optional mods are matched by exact class name, so this code needs no
     * compile-time dependency on them, and subclasses of those screens are not matched.
     */
    private static final String CURIOS_SCREEN_CLASS_1 = "top.theillusivec4.curios.client.gui.CuriosScreen";
    private static final String CURIOS_SCREEN_CLASS_2 = "top.theillusivec4.curios.client.gui.CuriosScreenV2";

    private static final String BACKPACK_SCREEN_CLASS = "net.p3pp3rf1y.sophisticatedbackpacks.client.gui.BackpackScreen";

    /**
     * Keys are held weakly, so a component goes away once its screen is no longer referenced, and
     * the wrapper synchronizes each map call.
     */
    private static final Map<Screen, RestrictedButtonsComponent> COMPONENTS = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * One flag serves all screens: it is true after a left press on a supported container screen
     * and false after a left release on one.
     */
    private static volatile boolean leftDown = false;

    @SubscribeEvent
    public static void onInit(ScreenEvent.Init.Post event) {
        Screen screen = event.getScreen();
        if (!isSupported(screen)) return;

        // Every init clears the screen's widgets, so the buttons are built anew against the new
        // layout, even when this screen got them only a moment ago.

        if (screen instanceof AbstractContainerScreen<?> acs) {
            // Only container screens get a component, so a supported screen that is not one gets
            // no buttons.
            RestrictedButtonsComponent comp = new RestrictedButtonsComponent(acs);
            for (RestrictedCategoryToggleButton btn : comp.getButtons()) {
                // A failure while adding one button is swallowed, so the remaining buttons are
                // still added.
                try { event.addListener(btn); } catch (Throwable ignored) {}
            }
            // A re-init replaces the screen's previous component, so later events use the freshly
            // built buttons.
            COMPONENTS.put(screen, comp);
            return;
        }
    }

    @SubscribeEvent
    public static void onMouseClick(ScreenEvent.MouseButtonPressed.Pre event) {
        if (!(event.getScreen() instanceof AbstractContainerScreen<?>)) return;
        if (!isSupported(event.getScreen())) return;
        // Button 0 is the left button; other buttons leave the flag unchanged.
        if (event.getButton() == 0) leftDown = true;
    }

    @SubscribeEvent
    public static void onMouseRelease(ScreenEvent.MouseButtonReleased.Pre event) {
        if (!(event.getScreen() instanceof AbstractContainerScreen<?>)) return;
        if (!isSupported(event.getScreen())) return;
        if (event.getButton() == 0) {
            leftDown = false;
            RestrictedButtonsComponent comp = COMPONENTS.get(event.getScreen());
            // Saving on each left release keeps whatever position the component holds after the
            // updates made while the button was down.
            if (comp != null) comp.savePosition();
        }
    }

    @SubscribeEvent
    public static void onRender(ScreenEvent.Render.Pre event) {
        Screen screen = event.getScreen();
        if (!(screen instanceof AbstractContainerScreen<?>)) return;
        if (!isSupported(screen)) return;

        RestrictedButtonsComponent comp = COMPONENTS.get(screen);
        if (comp == null) return;

        int mx = event.getMouseX();
        int my = event.getMouseY();

        try {
            // Layout is updated before drawing so the background matches this frame's mouse and
            // button state. Any error is swallowed so the rest of the screen still renders.
            comp.updateAndLayout(mx, my, leftDown);
            comp.drawBackground(event.getGuiGraphics());
        } catch (Throwable ignored) {}
    }

    @SubscribeEvent
    public static void onScreenClosing(ScreenEvent.Closing event) {
        Screen screen = event.getScreen();
        // Closing is not filtered by isSupported; an unsupported screen simply has no map entry.
        RestrictedButtonsComponent comp = COMPONENTS.get(screen);
        if (comp != null) {
            try { comp.savePosition(); } catch (Throwable ignored) {}
        }
    }

    private static boolean isSupported(Screen screen) {
        if (screen == null) return false;
        // instanceof also accepts subclasses of the vanilla inventory screens, unlike the exact
        // name checks below.
        if (screen instanceof InventoryScreen) return true;
        if (screen instanceof CreativeModeInventoryScreen) return true;

        String cn = screen.getClass().getName();
        if (BACKPACK_SCREEN_CLASS.equals(cn)) return true;
        return CURIOS_SCREEN_CLASS_1.equals(cn) || CURIOS_SCREEN_CLASS_2.equals(cn);
    }
}
