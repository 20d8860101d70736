package com.misator.heavybullet.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/**
 * Combined preset/quality toggle for the client.
 * A single key switches both the Iris shader preset
 * and CullLessLeaves depth (leaves quality) together:
 *  - HIGH: shader = High + CullLessLeaves depth = 4 (more leaves)
 *  - LOW:  shader = LowGraphics + CullLessLeaves depth = 1 (fewer leaves)
 *
 * It first calls ShaderPresetSwitcher to perform the actual Iris preset switch,
 * then sets CullLessLeaves config to match the new state.
 */
public final class QualityPresetSwitcher {
    private QualityPresetSwitcher() {}

    private enum State { HIGH, LOW, UNKNOWN }

    /**
     * The shader toggle must run first: the leaves depth is derived from the backup file that
     * toggle creates or deletes, so the two settings stay matched.
     */
    public static void onTogglePresetAndQualityKey() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null) return;

        // 0) Try to toggle shader preset first
        try {
            ShaderPresetSwitcher.onTogglePresetKey();
        } catch (Throwable t) {
            showStatus("Failed to toggle shader preset: " + t.getMessage(), true);
            // If the shader toggle throws, leaves are left untouched so they do not drift from the
            // shader preset.
            return;
        }

        // 1) After toggling, detect current effective state via backup file presence
        State state = detectState(mc);
        // UNKNOWN prints a message only when no pack name is available; any other UNKNOWN returns
        // silently.
        if (state == State.UNKNOWN) {
            // If we cannot determine pack state, there's likely no active Iris pack
            // Show a helpful message and do nothing else
            String packName = getCurrentShaderPackName();
            if (packName == null || packName.isEmpty()) {
                showStatus("No shaderpack selected", true);
            }
            return;
        }

        // HIGH maps to depth 4 and LOW to depth 1.
        int depth = (state == State.HIGH) ? 4 : 1;

        // 2) Apply CullLessLeaves depth accordingly
        applyCullLessLeavesDepth(depth);
    }

    /**
     * The backup "<pack>.txt.backup_heavybullet" is written when switching to Low and deleted when
     * restoring High, so its presence is read as LOW. For pack "Foo" this is
     * shaderpacks/Foo.txt.backup_heavybullet. Any exception gives UNKNOWN.
     */
    private static State detectState(Minecraft mc) {
        try {
            File shaderpacksDirFile = new File(mc.f_91069_, "shaderpacks");
            String shadersDir = shaderpacksDirFile.getAbsolutePath();
            String packName = getCurrentShaderPackName();
            if (packName == null || packName.isEmpty()) return State.UNKNOWN;
            Path backupConfig = Path.of(shadersDir, packName + ".txt.backup_heavybullet");
            return Files.exists(backupConfig) ? State.LOW : State.HIGH;
        } catch (Throwable ignored) {
            return State.UNKNOWN;
        }
    }

    /**
     * Iris is reached by reflection, so this returns null rather than failing when Iris is absent
     * or the call throws.
     */
    private static String getCurrentShaderPackName() {
        try {
            Class<?> irisClass = Class.forName("net.irisshaders.iris.Iris");
            Object name = irisClass.getMethod("getCurrentPackName").invoke(null);
            return name != null ? name.toString() : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static void showStatus(String msg, boolean error) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = (mc != null ? mc.f_91074_ : null);
        if (player == null) return;
        Component text = error
                ? Component.m_237113_(msg).m_130940_(ChatFormatting.RED)
                : Component.m_237113_(msg).m_130940_(ChatFormatting.GREEN);
        player.m_5661_(text, true); // action bar
    }

    /**
     * Apply CullLessLeaves depth at runtime if its API is available,
     * then also write it into the game's `config/cull-less-leaves.json`.
     */
    private static void applyCullLessLeavesDepth(int depth) {
        // 1) Try runtime API first
        try {
            // Runtime update by reflection; a failure at any step falls through, and the JSON file
            // below is written whether or not this succeeded.
            Class<?> cfgCls = Class.forName("dev.isxander.culllessleaves.config.CullLessLeavesConfig");
            Field instField = cfgCls.getField("INSTANCE");
            Object inst = instField.get(null);
            if (inst != null) {
                // getDeclaredField with setAccessible also reaches a non-public field; setInt
                // needs the field to be an int.
                Field depthField = cfgCls.getDeclaredField("depth");
                depthField.setAccessible(true);
                depthField.setInt(inst, depth);

                // Try save method if exists
                try {
                    Method saveM = cfgCls.getMethod("save");
                    saveM.invoke(inst);
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {
            // continue to file-based approach
        }

        // 2) Also write JSON config file directly
        try {
            Minecraft mc = Minecraft.m_91087_();
            if (mc == null) return;
            Path configDir = new File(mc.f_91069_, "config").toPath();
            Files.createDirectories(configDir);
            Path cfgFile = configDir.resolve("cull-less-leaves.json");

            JsonObject json;
            Gson gson = new GsonBuilder().setPrettyPrinting().create();

            // The existing file is parsed so other keys survive; unreadable, malformed or "null"
            // content starts from an empty object, and those keys are lost.
            if (Files.exists(cfgFile)) {
                // Read existing JSON and update "depth" to preserve other keys
                try {
                    String s = Files.readString(cfgFile);
                    json = gson.fromJson(s, JsonObject.class);
                    if (json == null) json = new JsonObject();
                } catch (Throwable t) {
                    json = new JsonObject();
                }
            } else {
                json = new JsonObject();
            }

            json.addProperty("depth", depth);
            // The whole file is rewritten, pretty-printed, with "depth" set.
            Files.writeString(cfgFile, gson.toJson(json));
        } catch (Throwable ignored) {
            // If this also fails, we just do nothing silently
        }
    }
}
