package com.misator.heavybullet.client;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/**
 * Handles graphics preset switching for the current Iris shader pack.
 * It shows brief feedback in the player's action bar.
 */
public class ShaderPresetSwitcher {
    /**
     * This flag lives only in memory and starts as High on every launch; it is never read back
     * from the files.
     */
    private static boolean graphicsHigh = true;

    /**
     * For pack "Foo" the files are shaderpacks/Foo.txt (active), Foo_LowGraphics.txt (low preset)
     * and Foo.txt.backup_heavybullet (saved High config).
     */
    public static void onTogglePresetKey() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null) return;
        // We only need the game directory; Iris is not used directly here
        File shaderpacksDirFile = new File(mc.f_91069_, "shaderpacks");
        String shadersDir = shaderpacksDirFile.getAbsolutePath();

        // Determine current pack name via Iris API if available
        String packName = getCurrentShaderPackName();
        if (packName == null || packName.isEmpty()) {
            showStatus("No shaderpack selected", true);
            return;
        }
        Path mainConfig = Path.of(shadersDir, packName + ".txt");
        Path lowConfig = Path.of(shadersDir, packName + "_LowGraphics.txt");
        Path backupConfig = Path.of(shadersDir, packName + ".txt.backup_heavybullet");

        try {
            if (graphicsHigh) {
                // Switch to low: backup current and apply LowGraphics config
                if (Files.exists(mainConfig) && !Files.exists(backupConfig)) {
                    Files.copy(mainConfig, backupConfig, StandardCopyOption.REPLACE_EXISTING);
                }
                if (Files.exists(lowConfig)) {
                    if (!Files.exists(mainConfig) && !Files.exists(backupConfig)) {
                        // No saved settings yet: an empty backup brings back the pack defaults.
                        Files.createFile(backupConfig);
                    }
                    Files.copy(lowConfig, mainConfig, StandardCopyOption.REPLACE_EXISTING);
                    // State flips and Iris reloads only after the copy succeeds; without a low
                    // preset the state stays High, though the backup may already exist.
                    graphicsHigh = false;
                    showStatus("Graphic preset Low", false);
                    reloadIrisShaders();
                } else {
                    showStatus("LowGraphics preset not found", true);
                }
            } else {
                // Switch back to high: restore backup
                if (Files.exists(backupConfig)) {
                    Files.copy(backupConfig, mainConfig, StandardCopyOption.REPLACE_EXISTING);
                    // Deleting the backup is what QualityPresetSwitcher reads as High.
                    Files.deleteIfExists(backupConfig);
                    graphicsHigh = true;
                    showStatus("Graphic preset High", false);
                    reloadIrisShaders();
                } else {
                    showStatus("Backup not found", true);
                }
            }
        } catch (Exception e) {
            showStatus("Failed to switch preset: " + e.getMessage(), true);
        }
    }

    private static String getCurrentShaderPackName() {
        try {
            Class<?> irisClass = Class.forName("net.irisshaders.iris.Iris");
            Object name = irisClass.getMethod("getCurrentPackName").invoke(null);
            if (name == null) return null;
            return name.toString();
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Reload errors are ignored; the config file has already been changed by then.
     */
    private static void reloadIrisShaders() {
        try {
            Class<?> irisClass = Class.forName("net.irisshaders.iris.Iris");
            irisClass.getMethod("reload").invoke(null);
        } catch (Throwable ignored) { }
    }

    private static void showStatus(String msg, boolean error) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = (mc != null ? mc.f_91074_ : null);
        if (player != null) {
            // Use a visually distinct message; action bar is good for brief status.
            Component text = error
                    ? Component.m_237113_(msg).m_130940_(ChatFormatting.RED)
                    : Component.m_237113_(msg).m_130940_(ChatFormatting.GREEN);
            player.m_5661_(text, true); // overlay (action bar)
        }
    }
}
