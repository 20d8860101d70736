/*
 * Turns configured text lines into per-item render entries (context, offset, rotation in degrees,
 * scale) and serves them from a lazily built map. The first getAll or get after startup or a clear
 * reads the mapping list, parses each line and caches the result until clearCache sets it back to
 * null. All three are synchronized on the class, so a rebuild and a clear cannot interleave.
 * Unparseable lines are dropped. A later line for the same item replaces an earlier one but keeps
 * the earlier line's position in the LinkedHashMap.
 */
package com.misator.heavybullet.backslot;

import com.misator.heavybullet.config.ModConfigHandler;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Parses and provides back-slot render offsets/rotations for specific items.
 *
 * Format per line:
 * modid:item|context=HEAD;offset=0.0,0.0,0.0;rot=0,0,0;scale=1.0
 *
 * Keys are case-insensitive; whitespace is trimmed.
 */
public final class BackWeaponRenderConfig {

    public enum Context { HEAD, FIXED, THIRD_PERSON_RIGHT_HAND }

    public static final class Entry {
        public final ResourceLocation itemId;
        public final Context context;
        public final double offX, offY, offZ;
        public final float rotXDeg, rotYDeg, rotZDeg;
        public final float scale;

        public Entry(ResourceLocation id, Context ctx,
                     double offX, double offY, double offZ,
                     float rotXDeg, float rotYDeg, float rotZDeg,
                     float scale) {
            this.itemId = id;
            this.context = ctx;
            this.offX = offX;
            this.offY = offY;
            this.offZ = offZ;
            this.rotXDeg = rotXDeg;
            this.rotYDeg = rotYDeg;
            this.rotZDeg = rotZDeg;
            this.scale = scale;
        }
    }

    /**
     * Null means not built yet; getAll builds it on the first call after a clear.
     */
    private static Map<ResourceLocation, Entry> CACHE = null;

    public static synchronized Map<ResourceLocation, Entry> getAll() {
        if (CACHE != null) return CACHE;
        Map<ResourceLocation, Entry> map = new LinkedHashMap<>();
        List<? extends String> lines;
        try {
            // fall back to empty if the config is unavailable
            lines = ModConfigHandler.COMMON.backSlotRenderMappings.get();
        } catch (Throwable t) {
            lines = List.of();
        }
        if (lines != null) {
            for (String raw : lines) {
                Entry e = parse(raw);
                if (e != null) {
                    map.put(e.itemId, e);
                }
            }
        }
        // An empty map is cached as well, so an empty or unreadable config is not read again until
        // the next clear.
        CACHE = map;
        return CACHE;
    }

    /**
     * Builds the map first if needed, then returns null for any item with no valid line.
     */
    public static synchronized Entry get(ResourceLocation id) {
        Map<ResourceLocation, Entry> all = getAll();
        return all.get(id);
    }

    public static synchronized void clearCache() {
        CACHE = null;
    }

    private static Entry parse(String raw) {
        if (raw == null) return null;
        String s = raw.trim();
        if (s.isEmpty()) return null;
        // split id and params
        String[] parts = s.split("\\|", 2);
        if (parts.length == 0) return null;
        ResourceLocation id;
        // A line whose id part the ResourceLocation constructor rejects is discarded whole.
        try {
            id = new ResourceLocation(parts[0].trim());
        } catch (Throwable t) {
            return null;
        }

        // defaults
        Context ctx = Context.HEAD;
        double offX = 0.0, offY = 0.0, offZ = 0.0;
        float rx = 0f, ry = 0f, rz = 0f;
        float scale = 1f;

        // Without a '|' the item gets all defaults: HEAD, zero offset and rotation, scale 1.
        if (parts.length > 1) {
            String[] params = parts[1].split(";");
            for (String p : params) {
                String kv = p.trim();
                if (kv.isEmpty()) continue;
                int eq = kv.indexOf('=');
                // Pieces with no '=' or an empty key (eq is 0) are skipped, e.g. 'scale' or '=1'.
                if (eq <= 0) continue;
                String key = kv.substring(0, eq).trim().toLowerCase(Locale.ROOT);
                String val = kv.substring(eq + 1).trim();
                try {
                    switch (key) {
                        case "context" -> {
                            // An unknown context name leaves the previous value, so 'context=foo'
                            // keeps HEAD.
                            String v = val.toUpperCase(Locale.ROOT);
                            if (v.equals("HEAD")) ctx = Context.HEAD;
                            else if (v.equals("FIXED")) ctx = Context.FIXED;
                            else if (v.equals("THIRD_PERSON_RIGHT_HAND")) ctx = Context.THIRD_PERSON_RIGHT_HAND;
                        }
                        case "offset" -> {
                            String[] arr = val.split(",");
                            // Exactly three parts are needed; 'offset=1,2' is ignored and the
                            // offsets stay as they were.
                            if (arr.length == 3) {
                                // A parse failure midway leaves a partial update, because the
                                // catch below only abandons this key: 'offset=0.5,x,1' sets offX
                                // to 0.5 while offY and offZ stay 0.
                                offX = Double.parseDouble(arr[0].trim());
                                offY = Double.parseDouble(arr[1].trim());
                                offZ = Double.parseDouble(arr[2].trim());
                            }
                        }
                        case "rot" -> {
                            String[] arr = val.split(",");
                            if (arr.length == 3) {
                                rx = Float.parseFloat(arr[0].trim());
                                ry = Float.parseFloat(arr[1].trim());
                                rz = Float.parseFloat(arr[2].trim());
                            }
                        }
                        case "scale" -> {
                            // No range check is made, so zero or negative scales are kept as
                            // given.
                            scale = Float.parseFloat(val);
                        }
                    }
                } catch (Throwable ignored) {
                    // tolerate malformed numeric parts, skip them
                }
            }
        }

        return new Entry(id, ctx, offX, offY, offZ, rx, ry, rz, scale);
    }

    private BackWeaponRenderConfig() {}
}
