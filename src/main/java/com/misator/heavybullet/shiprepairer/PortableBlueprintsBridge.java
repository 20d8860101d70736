/*
 * Server-side helpers that reach PortableBlueprints only through PBReflectionCache. They check
 * for, remove, create and count blueprints, and read a ship's block bounds. triggerScanAndSave
 * deletes any blueprint with the same name, then creates a new one. It passes the ignore list from
 * getUnifiedIgnoredBlocks, which merges the server blacklist with the scannerIgnoredBlocks array
 * parsed from the client TOML file. The merged list is cached in static fields for five seconds.
 */
package com.misator.heavybullet.shiprepairer;

import com.google.gson.Gson;
import com.misator.heavybullet.portableblueprints.PBReflectionCache;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.joml.primitives.AABBic;
import org.valkyrienskies.core.api.ships.LoadedServerShip;

/**
 * Bridge to PortableBlueprints through PBReflectionCache.
 * Merges ignored blocks from:
 *  - PortableBlueprints SERVER blacklist (if available)
 *  - PortableBlueprints CLIENT config (scannerIgnoredBlocks)
 */
public class PortableBlueprintsBridge {

    // Short-lived cache of the unified ignored list
    private static volatile List<String> CACHED_IGNORED = null;
    /**
     * Holds the System.currentTimeMillis() time at which CACHED_IGNORED was built.
     */
    private static volatile long CACHED_AT_MS = 0L;
    private static final long CACHE_TTL_MS = 5000L;

    /**
     * Returns {min, max} corners of the ship's AABB, or null when there is no ship or no box, or
     * when reading it throws.
     */
    public static BlockPos[] getShipStorageBounds(LoadedServerShip ship) {
        if (ship == null) return null;
        try {
            AABBic aabb = ship.getShipAABB();
            if (aabb == null) return null;
            return new BlockPos[]{
                    new BlockPos(aabb.minX(), aabb.minY(), aabb.minZ()),
                    new BlockPos(aabb.maxX(), aabb.maxY(), aabb.maxZ())
            };
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static boolean triggerScanAndSave(ServerLevel level, ServerPlayer player, BlockPos minLocal, BlockPos maxLocal, String name) {
        if (level == null || player == null || minLocal == null || maxLocal == null) return false;
        if (name == null || name.isBlank()) return false;

        // An existing blueprint of that name is removed first, so the new scan is saved under the
        // same name.
        if (blueprintExists(level, player.m_20148_(), name)) {
            PBReflectionCache.removeBlueprintIfSupported(level, player, name);
        }

        List<String> ignored = getUnifiedIgnoredBlocks();
        return PBReflectionCache.createBlueprint(level, minLocal, maxLocal, name, player.m_20148_(), true, ignored);
    }

    public static boolean blueprintExists(ServerLevel level, UUID playerId, String blueprintName) {
        if (level == null || playerId == null || blueprintName == null || blueprintName.isBlank()) return false;
        return PBReflectionCache.blueprintExists(level, blueprintName, playerId);
    }

    public static String toOperazioniString(BlockPos pos) {
        // A null position gives an empty string instead of a call into the cache.
        if (pos == null) return "";
        return PBReflectionCache.vec3iToString(pos);
    }

    public static int getBlueprintTotalBlocks(ServerLevel level, UUID playerId, String blueprintName) {
        if (level == null || playerId == null || blueprintName == null || blueprintName.isBlank()) return 0;
        try {
            File dir = PBReflectionCache.getBlueprintDir(level, playerId);
            if (dir == null) return 0;
            // The file is <blueprint dir>/<name>.bp, e.g. "hull" reads hull.bp, parsed as JSON by
            // Gson into the reflectively found blueprint data class. Any failure returns 0, the
            // same as an empty blueprint.
            File f = new File(dir, blueprintName + ".bp");
            if (!f.exists()) return 0;
            Class<?> clsBD = PBReflectionCache.blueprintDatasClassOrNull();
            if (clsBD == null) return 0;
            Object bd;
            try (FileReader fr = new FileReader(f)) {
                bd = new Gson().fromJson(fr, clsBD);
            }
            if (bd == null) return 0;
            return PBReflectionCache.getAllBlocksCount(bd);
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Unified ignored list = PB server blacklist (if available) + PB client scannerIgnoredBlocks (config file).
     * Cached for a few seconds.
     */
    private static List<String> getUnifiedIgnoredBlocks() {
        long now = System.currentTimeMillis();
        // Example: built at t=1000 ms, the same list instance is returned up to t=5999 and rebuilt
        // at t=6000.
        if (CACHED_IGNORED != null && (now - CACHED_AT_MS) < CACHE_TTL_MS) return CACHED_IGNORED;

        // A LinkedHashSet drops duplicates and keeps first-seen order, so server entries come
        // before client ones.
        Set<String> union = new LinkedHashSet<>();

        // PB Server (if configured)
        try {
            List<String> server = PBReflectionCache.getServerBlacklistBlocksOrNull();
            if (server != null) for (String s : server) if (s != null && !s.isBlank()) union.add(s);
        } catch (Throwable ignored) {}

        // PB Client (scannerIgnoredBlocks)
        Path pClient = Paths.get("config", "portable_blueprints-client.toml");
        if (Files.isRegularFile(pClient)) {
            List<String> clientIgnored = parseTomlStringArray(pClient, "scannerIgnoredBlocks");
            if (!clientIgnored.isEmpty()) union.addAll(clientIgnored);
        }

        List<String> out = new ArrayList<>(union);
        // Even an empty result is cached, so a missing file is not checked again for five seconds.
        CACHED_IGNORED = out;
        CACHED_AT_MS = now;
        return out;
    }

    /**
     * Minimal TOML array-of-strings parser for a given key name.
     * Supports multi-line arrays and quoted strings. Ignores comments after '#'.
     */
    private static List<String> parseTomlStringArray(Path file, String keyName) {
        // Only the first line whose key matches is used; reading stops as soon as its array
        // closes.
        List<String> result = new ArrayList<>();
        try (BufferedReader br = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            String line;
            boolean inArray = false;
            StringBuilder buf = new StringBuilder();

            while ((line = br.readLine()) != null) {
                String s = stripComment(line).trim();
                if (s.isEmpty()) continue;

                if (!inArray) {
                    int eq = s.indexOf('=');
                    if (eq < 0) continue;
                    String key = s.substring(0, eq).trim();
                    // The key must equal keyName exactly after trimming.
                    if (!key.equals(keyName)) continue;

                    String rest = s.substring(eq + 1).trim();
                    int open = rest.indexOf('[');
                    if (open < 0) continue;

                    inArray = true;
                    buf.setLength(0);
                    buf.append(rest.substring(open + 1));
                    // Single-line case: scannerIgnoredBlocks = ["a:b", "c:d"] gives inner "a:b",
                    // "c:d", which yields a:b and c:d.
                    if (rest.contains("]")) {
                        int close = rest.indexOf(']');
                        String inner = rest.substring(open + 1, close);
                        collectQuotedStrings(inner, result);
                        inArray = false;
                        break;
                    }
                } else {
                    // Multi-line case: the lines after '[' are joined with newlines up to the
                    // first ']', then scanned as one string.
                    if (s.contains("]")) {
                        int idx = s.indexOf(']');
                        buf.append('\n').append(s, 0, idx);
                        collectQuotedStrings(buf.toString(), result);
                        inArray = false;
                        break;
                    } else {
                        buf.append('\n').append(s);
                    }
                }
            }
        } catch (IOException ignored) {}
        return result;
    }

    private static String stripComment(String s) {
        int hash = s.indexOf('#');
        return hash >= 0 ? s.substring(0, hash) : s;
    }

    /**
     * A backslash copies the next character as it is, e.g. "x\"y" yields x"y. Each value is
     * trimmed, and empty values are dropped.
     */
    private static void collectQuotedStrings(String inner, List<String> out) {
        if (inner == null) return;
        boolean in = false; StringBuilder cur = new StringBuilder();
        for (int i = 0; i < inner.length(); i++) {
            char c = inner.charAt(i);
            if (!in) {
                if (c == '"') { in = true; cur.setLength(0); }
            } else {
                if (c == '\\') {
                    if (i + 1 < inner.length()) { cur.append(inner.charAt(i + 1)); i++; }
                } else if (c == '"') {
                    String val = cur.toString().trim();
                    if (!val.isEmpty()) out.add(val);
                    in = false;
                } else {
                    cur.append(c);
                }
            }
        }
    }
}
