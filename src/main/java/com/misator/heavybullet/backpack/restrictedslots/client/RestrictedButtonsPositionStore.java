/*
 * Persists, per screen class name, the button group's position, orientation and snapped edge in a
 * pretty-printed JSON file under the client's config folder. An in-memory cache is filled from
 * that file on the first get or put, and each put writes the whole cache back out. A missing or
 * unreadable file, or a malformed entry, leaves those positions absent, so get returns null and
 * callers keep their defaults.
 */
package com.misator.heavybullet.backpack.restrictedslots.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;

public final class RestrictedButtonsPositionStore {
    private RestrictedButtonsPositionStore() {}

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "heavybullet-restricted-buttons.json";

    /**
     * Keyed by fully qualified screen class name; insertion order keeps a stable key order in the
     * written file.
     */
    private static final Map<String, SavedPos> cache = new LinkedHashMap<>();
    private static boolean loaded = false;

    /**
     * Public fields and a no-argument constructor let Gson fill instances when reading the file.
     */
    public static final class SavedPos {
        public int x;
        public int y;
        public String orientation; // "VERTICAL" | "HORIZONTAL"
        public String snapped;     // "LEFT" | "RIGHT" | "TOP" | "BOTTOM" | "NONE"

        public SavedPos() {}
        public SavedPos(int x, int y, String orientation, String snapped) {
            this.x = x; this.y = y; this.orientation = orientation; this.snapped = snapped;
        }
    }

    /**
     * Returns null when no Minecraft instance is available, in which case neither loading nor
     * saving touches disk.
     */
    private static Path filePath() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null) return null;
        return mc.f_91069_.toPath().resolve("config").resolve(FILE_NAME);
    }

    private static void ensureLoaded() {
        if (loaded) return;
        // Set before reading, so a missing or failed file is not retried on later calls and the
        // cache simply starts empty.
        loaded = true;
        Path path = filePath();
        if (path == null) return;
        try {
            Files.createDirectories(path.getParent());
            if (!Files.exists(path)) return;
            String s = Files.readString(path);
            if (s == null || s.isBlank()) return;
            JsonObject root = GSON.fromJson(s, JsonObject.class);
            if (root == null) return;
            for (String key : root.keySet()) {
                // Each key is parsed on its own, so one malformed entry is skipped without losing
                // the others.
                try {
                    JsonObject obj = root.getAsJsonObject(key);
                    SavedPos pos = GSON.fromJson(obj, SavedPos.class);
                    if (pos != null) cache.put(key, pos);
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
    }

    public static SavedPos get(String screenClass) {
        if (screenClass == null || screenClass.isBlank()) return null;
        ensureLoaded();
        return cache.get(screenClass);
    }

    public static void put(String screenClass, SavedPos pos) {
        if (screenClass == null || screenClass.isBlank() || pos == null) return;
        ensureLoaded();
        cache.put(screenClass, pos);
        // Writes the file on every put; the button component calls put only when a drag is
        // released.
        save();
    }

    public static void save() {
        Path path = filePath();
        if (path == null) return;
        try {
            Files.createDirectories(path.getParent());
            JsonObject root = new JsonObject();
            for (var e : cache.entrySet()) {
                try {
                    root.add(e.getKey(), GSON.toJsonTree(e.getValue()));
                } catch (Throwable ignored) {}
            }
            // Overwrites the file with the full cache, so entries removed from the cache would not
            // survive.
            Files.writeString(path, GSON.toJson(root));
        } catch (IOException ignored) {}
    }
}
