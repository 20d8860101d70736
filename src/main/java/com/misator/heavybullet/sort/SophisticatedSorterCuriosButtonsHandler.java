/*
 * Client-side Forge event handlers that attach a sort-mode toggle and a sort button to one Curios
 * inventory screen, identified by its class name. onInit creates both buttons once per screen
 * instance, stores them in BUTTONS, and re-registers the stored pair on later inits. onRender
 * recomputes their positions before each render, and onScreenClosing drops the screen's entries.
 * Button callbacks call ClientUtils to change the sort mode or request a server sort.
 */
package com.misator.heavybullet.sort;

import com.sighs.sophisticatedsorter.utils.ClientUtils;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.p3pp3rf1y.sophisticatedcore.client.gui.controls.Button;
import net.p3pp3rf1y.sophisticatedcore.client.gui.controls.ButtonDefinitions;
import net.p3pp3rf1y.sophisticatedcore.client.gui.controls.ToggleButton;
import net.p3pp3rf1y.sophisticatedcore.client.gui.utils.Position;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds SophisticatedSorter buttons (sortby + sort) to Curios' CuriosScreenV2.
 */
@Mod.EventBusSubscriber(modid = "heavybullet", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SophisticatedSorterCuriosButtonsHandler {

    /**
     * The logger name is the same one the sort bridge uses.
     */
    private static final Logger logger = LoggerFactory.getLogger("HBProtectedRestrictedSort");

    /**
     * Compared with the runtime class name string, so no compile-time reference to Curios is
     * needed. Subclasses do not match.
     */
    private static final String CURIOS_SCREEN_CLASS_2 = "top.theillusivec4.curios.client.gui.CuriosScreenV2";

    // Width of the standard player inventory area.
    private static final int PLAYER_INV_WIDTH = 176;

    private SophisticatedSorterCuriosButtonsHandler() {
    }

    /**
     * Weak maps so we never leak screens.
     */
    private static final Map<Screen, Buttons> BUTTONS = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Holds the time of the last add for each screen. Weak keys let entries for discarded screens
     * be collected even without a closing event.
     */
    private static final Map<Screen, Long> ADDED_AT = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * e.g. a screen last added at time t is skipped by an init at t+1000 ms and proceeds at t+1500
     * ms.
     */
    private static final long READD_DEBOUNCE_MS = 1500L;
    /**
     * Limits the success log to the first add in the client session.
     */
    private static volatile boolean loggedOnceAdded = false;

    /**
     * Keeps the pair together so both can be re-registered and repositioned.
     */
    private static final class Buttons {
        final ToggleButton<?> sortBy;
        final Button sort;

        Buttons(ToggleButton<?> sortBy, Button sort) {
            this.sortBy = sortBy;
            this.sort = sort;
        }
    }

    @SubscribeEvent
    public static void onInit(ScreenEvent.Init.Post event) {
        Screen screen = event.getScreen();
        if (!(screen instanceof AbstractContainerScreen<?> acs)) {
            return;
        }
        if (!isCuriosScreenV2(screen)) {
            return;
        }

        // If already added, re-attach the existing buttons, since re-initialising clears widgets.
        Buttons existing = BUTTONS.get(screen);
        // Returning here skips the debounce and creation, keeping one pair per screen instance.
        if (existing != null) {
            event.addListener(existing.sortBy);
            event.addListener(existing.sort);
            return;
        }

        // Avoid rapid re-adding.
        Long last = ADDED_AT.get(screen);
        long now = System.currentTimeMillis();
        if (last != null && now - last < READD_DEBOUNCE_MS) {
            return;
        }

        // Create buttons using SophisticatedCore button definitions.
        ToggleButton<?> toggle = new ToggleButton<>(new Position(0, 0), ButtonDefinitions.SORT_BY, b -> {
            // Acts only when the callback argument is 0; the sort button below uses the same
            // check.
            if (b == 0) ClientUtils.toggleSortBy();
        }, ClientUtils::getSortBy);

        Button sort = new Button(new Position(0, 0), ButtonDefinitions.SORT, b -> {
            if (b == 0) ClientUtils.serverSort();
        });

        // Place them approximately where Sophisticated's player inventory is placed.
        final Position p1 = approxInventoryPos1(acs);
        final Position p2 = approxInventoryPos2(acs);

        // Positions are set before registration so the buttons start in place; onRender keeps them
        // updated after that.
        toggle.setPosition(p1);
        sort.setPosition(p2);

        // Add to forge event (widgets added here typically stick for this Screen instance).
        try {
            // Map entries are stored only after both registrations succeed. If one throws, nothing
            // is stored and a later init can try again.
            event.addListener(toggle);
            event.addListener(sort);
            BUTTONS.put(screen, new Buttons(toggle, sort));
            ADDED_AT.put(screen, now);

            if (!loggedOnceAdded) {
                loggedOnceAdded = true;
                logger.info("[HBSort] Added SophisticatedSorter buttons to CuriosScreenV2 (approx guiLeft/guiTop placement)");
            }
        } catch (Throwable ignored) {
            // Keep client safe even if something changes upstream
        }
    }

    @SubscribeEvent
    public static void onRender(ScreenEvent.Render.Pre event) {
        Screen screen = event.getScreen();
        if (!(screen instanceof AbstractContainerScreen<?> acs)) {
            return;
        }
        if (!isCuriosScreenV2(screen)) {
            return;
        }

        // Screens where creation failed or was skipped have no entry and are left alone.
        Buttons b = BUTTONS.get(screen);
        if (b == null) {
            return;
        }

        // Keep updating positions in case the screen relayouts.
        Position p1 = approxInventoryPos1(acs);
        Position p2 = approxInventoryPos2(acs);
        // Recomputed every frame, so a change in guiLeft, guiTop or xSize moves the buttons
        // immediately.
        b.sortBy.setPosition(p1);
        b.sort.setPosition(p2);
    }

    @SubscribeEvent
    public static void onScreenClosing(ScreenEvent.Closing event) {
        Screen screen = event.getScreen();
        // Runs for every closing screen; removal does nothing for screens never stored.
        BUTTONS.remove(screen);
        ADDED_AT.remove(screen);
    }

    private static boolean isCuriosScreenV2(Screen screen) {
        return screen != null && CURIOS_SCREEN_CLASS_2.equals(screen.getClass().getName());
    }

    /**
     * Approximate button position: a player inventory of PLAYER_INV_WIDTH is assumed to be
     * centered within the screen's xSize, with the buttons 70 px below guiTop.
     */
    private static Position approxInventoryPos1(AbstractContainerScreen<?> screen) {
        // e.g. guiLeft 100, xSize 176 and guiTop 50 give invLeft 100 and a toggle at (257, 120).
        // An xSize of 200 shifts invLeft right by 12, and odd differences round down.
        int left = screen.getGuiLeft();
        int top = screen.getGuiTop();
        int xSize = screen.getXSize();
        int invLeft = left + (xSize - PLAYER_INV_WIDTH) / 2;
        int y = top + 70;
        return new Position(invLeft + 149 + 8, y);
    }

    private static Position approxInventoryPos2(AbstractContainerScreen<?> screen) {
        // Same base as approxInventoryPos1 but 12 px further left; e.g. invLeft 100 gives x 245,
        // so the sort button sits left of the toggle on the same row.
        int left = screen.getGuiLeft();
        int top = screen.getGuiTop();
        int xSize = screen.getXSize();
        int invLeft = left + (xSize - PLAYER_INV_WIDTH) / 2;
        int y = top + 70;
        return new Position(invLeft + 137 + 8, y);
    }
}
