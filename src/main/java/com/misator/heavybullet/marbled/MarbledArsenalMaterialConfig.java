/*
 * Parses material override lines from config and returns the first one matching a material key.
 * Lines are reparsed on every find call. Each field left out of a line stays null, and prot also
 * stays null when it lacks exactly four numbers, so callers can tell absent from zero. find
 * returns null when the feature is off, the key is blank, the list is empty or nothing matches.
 */
package com.misator.heavybullet.marbled;

import com.misator.heavybullet.config.ModConfigHandler;

import java.util.List;
import java.util.Locale;

/**
 * Parses material overrides for marbledsarsenal items.
 *
 * Format per entry:
 *   <materialKey>;durability=<int>;prot=<int,int,int,int>;toughness=<double>;knockback=<double>
 */
public final class MarbledArsenalMaterialConfig {
    private MarbledArsenalMaterialConfig() {}

    public static final class Override {
        public final String materialKey;
        public final Integer durabilityMultiplier;
        public final int[] prot; // ровно 4 значения
        public final Double toughness;
        public final Double knockback;

        private Override(String materialKey, Integer durabilityMultiplier, int[] prot, Double toughness, Double knockback) {
            this.materialKey = materialKey;
            this.durabilityMultiplier = durabilityMultiplier;
            this.prot = prot;
            this.toughness = toughness;
            this.knockback = knockback;
        }

        static Override parse(String raw) {
            try {
                if (raw == null) return null;
                String s = raw.trim();
                if (s.isEmpty()) return null;

                String[] parts = s.split(";");
                // A bare key is rejected: "iron" gives one part, and so does "iron;" because split
                // drops trailing empty strings.
                if (parts.length < 2) return null;

                String key = parts[0].trim().toLowerCase(java.util.Locale.ROOT);

                Integer dur = null;
                int[] prot = null;
                Double tough = null;
                Double kb = null;

                for (int i = 1; i < parts.length; i++) {
                    String p = parts[i];
                    int eq = p.indexOf('=');
                    // Parts without '=' or starting with it are ignored, as are unknown keys; a
                    // repeated key keeps its last value.
                    if (eq <= 0) continue;
                    String k = p.substring(0, eq).trim();
                    String v = p.substring(eq + 1).trim();

                    if (k.equalsIgnoreCase("durability")) {
                        // Any number that fails to parse throws, and the catch turns the whole
                        // line into null, which find skips.
                        dur = Integer.parseInt(v);
                    } else if (k.equalsIgnoreCase("toughness")) {
                        tough = Double.parseDouble(v);
                    } else if (k.equalsIgnoreCase("knockback")) {
                        kb = Double.parseDouble(v);
                    } else if (k.equalsIgnoreCase("prot")) {
                        String[] pp = v.split(",");
                        // A prot value without exactly four comma parts is ignored rather than
                        // failing the line.
                        if (pp.length == 4) {
                            prot = new int[] {
                                    Integer.parseInt(pp[0].trim()),
                                    Integer.parseInt(pp[1].trim()),
                                    Integer.parseInt(pp[2].trim()),
                                    Integer.parseInt(pp[3].trim())
                            };
                        }
                    }
                }

                return new Override(key, dur, prot, tough, kb);
            } catch (Throwable ignored) {
                return null;
            }
        }
    }

    public static boolean enabled() {
        return ModConfigHandler.COMMON != null && ModConfigHandler.COMMON.marbledArsenalEnabled.get();
    }

    public static Override find(String materialKey) {
        if (!enabled()) return null;
        if (materialKey == null || materialKey.isBlank()) return null;
        if (ModConfigHandler.COMMON == null) return null;

        List<? extends String> list = ModConfigHandler.COMMON.marbledArsenalMaterialOverrides.get();
        if (list == null || list.isEmpty()) return null;

        // Both sides are trimmed and lowercased with Locale.ROOT, so "Iron " matches a line keyed
        // "iron".
        String want = materialKey.trim().toLowerCase(java.util.Locale.ROOT);
        for (String line : list) {
            Override ov = Override.parse(line);
            if (ov == null) continue;
            // The first match wins; later lines with the same key are never read.
            if (want.equals(ov.materialKey)) return ov;
        }
        return null;
    }
}
