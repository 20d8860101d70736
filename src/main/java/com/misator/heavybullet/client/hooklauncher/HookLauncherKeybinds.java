/*
 * Creates the hook launcher key mapping, bound by default to G in the mod's category, and
 * registers it through the event. USE_HOOK_LAUNCHER stays null until register runs, which the
 * input handler checks.
 */
package com.misator.heavybullet.client.hooklauncher;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;

import org.lwjgl.glfw.GLFW;

public final class HookLauncherKeybinds {
    public static final String CATEGORY = "key.categories.heavybullet";
    public static KeyMapping USE_HOOK_LAUNCHER;

    private HookLauncherKeybinds() {}

    public static void register(RegisterKeyMappingsEvent event) {
        USE_HOOK_LAUNCHER = new KeyMapping(
                "key.heavybullet.use_hook_launcher",
                GLFW.GLFW_KEY_G,
                CATEGORY
        );
        event.register(USE_HOOK_LAUNCHER);
    }
}
