package com.misator.heavybullet.portableblueprints;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import nimble.portable_blueprints.client.BlueprintsPreviewMethods;
import nimble.portable_blueprints.client.screen.tablet.TabletBlueprintInfoScreen;
import nimble.portable_blueprints.client.screen.tablet.mineprint.TabletMinePrintScreen;

/**
 * Scope helper for PB light overrides.
 *
 * Active when:
 *  - PB hides all HUD (hideAllHud), or
 *  - the tablet BlueprintInfoScreen or MinePrintScreen is open.
 */
public final class PBLightScope {
    private PBLightScope() {}

    public static boolean shouldApplyPreviewLight() {
        // Any exception or linkage error counts as out of scope, so rendering carries on without
        // the light override.
        try {
            if (BlueprintsPreviewMethods.hideAllHud) return true;

            Minecraft mc = Minecraft.m_91087_();
            // No client instance means no open screen.
            if (mc == null) return false;
            Screen screen = mc.f_91080_;
            if (screen == null) return false;

            return screen instanceof TabletMinePrintScreen || screen instanceof TabletBlueprintInfoScreen;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
