package com.misator.heavybullet.teams;

import com.misator.heavybullet.network.TeamNetHandler;

import java.lang.reflect.Method;

import journeymap.client.api.display.IThemeButton;
import journeymap.client.api.display.ThemeButtonDisplay;
import journeymap.client.api.event.forge.FullscreenDisplayEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Adds "Teams" button to JourneyMap fullscreen theme buttons.
 * Opens the existing TeamsMenuScreen.
 */
public class TeamsJourneyMapButtonHandler {

    private static final String ICON_TEAMS = "teams_button";

    private IThemeButton lastTeamsButton;

    /**
     * Registration happens in the constructor, so creating an instance is all that is needed to
     * receive JourneyMap button events.
     */
    public TeamsJourneyMapButtonHandler() {
        MinecraftForge.EVENT_BUS.register(this);
    }

    @SubscribeEvent
    public void onAddonButtonDisplay(FullscreenDisplayEvent.AddonButtonDisplayEvent event) {
        ThemeButtonDisplay buttonDisplay = event.getThemeButtonDisplay();
        if (buttonDisplay == null) return;

        String label = I18n.m_118938_("heavybullet.teams.button.label");
        String tooltip = I18n.m_118938_("heavybullet.teams.button.tooltip");

        // Each display event adds a new button and replaces the stored reference.
        lastTeamsButton = buttonDisplay.addThemeButton(
                label,
                tooltip,
                ICON_TEAMS,
                b -> {
                    // The click only opens the menu while the current screen's class name contains
                    // the JourneyMap fullscreen class name.
                    if (isJourneyMapFullscreenOpen()) {
                        openTeamsMenu();
                    }
                }
        );

        // Slightly reduce icon scale if API supports it (guard to avoid hard dependency)
        tryScaleIcon(lastTeamsButton, 0.8f);
    }

    /**
     * Detect if current screen is JourneyMap's fullscreen map.
     */
    private boolean isJourneyMapFullscreenOpen() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null) return false;
        Screen current = mc.f_91080_;
        if (current == null) return false;
        String className = current.getClass().getName();
        return className.contains("journeymap.client.ui.fullscreen.Fullscreen");
    }

    private void openTeamsMenu() {
        // Request fresh team state and player list to ensure menu shows up-to-date data.
        TeamNetHandler.sendRequestTeamState();
        TeamNetHandler.sendRequestAllPlayers();
        Minecraft.m_91087_().m_91152_(new TeamsMenuScreen());
    }

    /**
     * Optional cosmetic scaling of icon, if supported by API in this version.
     */
    private void tryScaleIcon(IThemeButton button, float scale) {
        // Looks up setIconScale, then setScale, by reflection as public methods taking a float; if
        // neither works, the icon keeps its default scale.
        if (button == null) return;
        try {
            Method m = button.getClass().getMethod("setIconScale", float.class);
            m.invoke(button, scale);
        } catch (Throwable ignored) {
            try {
                Method m2 = button.getClass().getMethod("setScale", float.class);
                m2.invoke(button, scale);
            } catch (Throwable ignored2) {
                // API not available - safe to ignore
            }
        }
    }
}
