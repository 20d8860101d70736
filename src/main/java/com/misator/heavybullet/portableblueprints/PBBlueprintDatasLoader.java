package com.misator.heavybullet.portableblueprints;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileReader;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

/**
 * Loads BlueprintDatas from disk, resolving files through PBBlueprintFileResolver.
 */
public final class PBBlueprintDatasLoader {

    private static final Gson GSON = new GsonBuilder().create();

    private PBBlueprintDatasLoader() {
    }

    /**
     * Load BlueprintDatas for the given source mode.
     *
     * @param level source level (server)
     * @param owner owner UUID (required for PERSONAL/SHARED)
     * @param nome blueprint name
     * @param mode PERSONAL/SHARED/SERVER/GLOBAL
     * @return loaded datas or null if not found/invalid
     */
    @Nullable
    public static Object loadDatas(ServerLevel level, @Nullable UUID owner, String nome, BlueprintSourceMode mode) {
        // For PERSONAL and SHARED_OWNER, a null owner makes the resolver return null, so this also
        // returns null.
        if (level == null || nome == null || nome.isBlank() || mode == null) return null;

        File f = PBBlueprintFileResolver.resolveBlueprintFile(level, owner, nome, mode);
        if (f == null) return null;

        return loadDatasFromFile(f);
    }

    /**
     * Load datas from a blueprint name using all known locations (best effort).
     */
    @Nullable
    public static Object loadDatasBestEffort(ServerLevel level, @Nullable UUID owner, String nome) {
        if (level == null || nome == null || nome.isBlank()) return null;

        File f = PBBlueprintFileResolver.resolveBlueprintFileBestEffort(level, owner, nome);
        if (f == null) return null;

        return loadDatasFromFile(f);
    }

    /**
     * Returns null if the file is missing, if the BlueprintDatas class is unavailable, or on any
     * read or JSON error. Failures are not logged.
     */
    @Nullable
    public static Object loadDatasFromFile(File f) {
        if (f == null || !f.exists()) return null;

        // The target class is looked up at runtime, so parsing is skipped entirely when it cannot
        // be found.
        Class<?> clsBD = PBReflectionCache.blueprintDatasClassOrNull();
        if (clsBD == null) return null;

        try (FileReader fr = new FileReader(f)) {
            return GSON.fromJson(fr, clsBD);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
