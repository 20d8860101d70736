/*
 * Reads per-item key/value parameters from config lines of the form id;key=value and offers typed
 * getters with fallbacks. paramsFor returns a new map on each call, empty when nothing matches,
 * and i and d each parse one value from it.
 */
package com.misator.heavybullet.marbled;

import com.misator.heavybullet.config.ModConfigHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Simple "paramsMap" style config for marbledsfirstaid.
 *
 * Format:
 *   <itemId>;key1=val1;key2=val2;...
 */
public final class MarbledFirstAidConfig {
    private MarbledFirstAidConfig() {}

    public static boolean enabled() {
        return ModConfigHandler.COMMON != null && ModConfigHandler.COMMON.marbledFirstAidEnabled.get();
    }

    /**
     * Returns overrides for the specific itemId (namespace:path).
     * If none found — empty map.
     */
    public static Map<String, String> paramsFor(String itemId) {
        Map<String, String> out = new HashMap<>();
        if (itemId == null || itemId.isBlank()) return out;
        if (ModConfigHandler.COMMON == null) return out;

        List<? extends String> list = ModConfigHandler.COMMON.marbledFirstAidOverrides.get();
        if (list == null || list.isEmpty()) return out;

        // Only the query is lowercased, not trimmed, while the line's id is both trimmed and
        // lowercased.
        String want = itemId.toLowerCase(Locale.ROOT);

        for (String line : list) {
            if (line == null) continue;
            String s = line.trim();
            if (s.isEmpty()) continue;

            String[] parts = s.split(";");
            // Lines with no pair are skipped, including "a:b;", since split drops trailing empty
            // strings.
            if (parts.length < 2) continue;

            String id = parts[0].trim().toLowerCase(Locale.ROOT);
            if (!want.equals(id)) continue;

            for (int i = 1; i < parts.length; i++) {
                String kv = parts[i];
                int eq = kv.indexOf('=');
                // Pairs missing '=' or with an empty key or value are dropped, and a repeated key
                // keeps its last value. "a:b;uses=3;heal=4.5" gives {uses=3, heal=4.5}.
                if (eq <= 0) continue;
                String k = kv.substring(0, eq).trim();
                String v = kv.substring(eq + 1).trim();
                if (k.isEmpty() || v.isEmpty()) continue;
                out.put(k, v);
            }
            // The first line with a matching id ends the search, even if it gave no pairs.
            return out;
        }

        return out;
    }

    public static int i(Map<String, String> params, String key, int def) {
        try {
            if (params == null) return def;
            String v = params.get(key);
            if (v == null) return def;
            // Keys are case-sensitive. "3.0" fails Integer.parseInt, so i returns def for it,
            // while d would give 3.0.
            return Integer.parseInt(v.trim());
        } catch (Throwable ignored) {
            return def;
        }
    }

    public static double d(Map<String, String> params, String key, double def) {
        try {
            if (params == null) return def;
            String v = params.get(key);
            if (v == null) return def;
            return Double.parseDouble(v.trim());
        } catch (Throwable ignored) {
            return def;
        }
    }
}
