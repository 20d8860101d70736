package com.misator.heavybullet.portableblueprints;

import java.io.File;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

import nimble.portable_blueprints.altro.Blueprint;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves a PortableBlueprints blueprint file (*.bp) using the directory helpers
 * of PortableBlueprints.
 */
public final class PBBlueprintFileResolver {

    private PBBlueprintFileResolver() {
    }

    /**
     * Resolve the *.bp file for the given source mode.
     *
     * @param level   source level
     * @param owner   owner UUID (required for PERSONAL / SHARED_OWNER)
     * @param nome    blueprint file name without ".bp"
     * @param mode    resolution mode
     * @return File to the .bp if it exists, otherwise null
     */
    @Nullable
    public static File resolveBlueprintFile(ServerLevel level, @Nullable UUID owner, String nome, BlueprintSourceMode mode) {
        // Any exception, including one from the Blueprint directory helpers, results in null.
        if (level == null || nome == null || nome.isBlank() || mode == null) return null;

        try {
            File dir = null;

            switch (mode) {
                case GLOBAL -> dir = Blueprint.getGlobalBlueprintDir();
                case SERVER -> dir = Blueprint.getServerBlueprintFile(level);
                // SHARED_OWNER uses the same per-owner directory as PERSONAL.
                case PERSONAL, SHARED_OWNER -> {
                    if (owner == null) return null;
                    dir = Blueprint.getFileForBlueprints(level, owner);
                }
            }

            // The path returned for SERVER must also be an existing directory, or the lookup
            // fails.
            if (dir == null || !dir.isDirectory()) return null;

            File f = new File(dir, nome + ".bp");
            return f.exists() ? f : null;

        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Best-effort resolution across modes: GLOBAL -> PERSONAL(owner) -> SERVER.
     */
    @Nullable
    public static File resolveBlueprintFileBestEffort(ServerLevel level, @Nullable UUID owner, String nome) {
        // The first match wins, so a GLOBAL file shadows a personal or server file with the same
        // name. A null owner skips the PERSONAL step.
        if (level == null || nome == null || nome.isBlank()) return null;

        // 1) Global
        File f = resolveBlueprintFile(level, owner, nome, BlueprintSourceMode.GLOBAL);
        if (f != null) return f;

        // 2) Personal/editor-owned
        f = resolveBlueprintFile(level, owner, nome, BlueprintSourceMode.PERSONAL);
        if (f != null) return f;

        // 3) Server-shared
        return resolveBlueprintFile(level, owner, nome, BlueprintSourceMode.SERVER);
    }
}
