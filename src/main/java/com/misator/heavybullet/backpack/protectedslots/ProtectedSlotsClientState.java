/*
 * Holds the client's copy of protected selectors, split into main inventory indices and normalised
 * curios keys. updateFromSelectors clears and refills both sets, and readers get copies. Every
 * method is synchronized on the class, so a reader never sees an update half done.
 */
package com.misator.heavybullet.backpack.protectedslots;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public final class ProtectedSlotsClientState {
    private static final Set<Integer> MAIN_INDICES = new LinkedHashSet<>();
    private static final Set<String> CURIOS_SELECTORS = new LinkedHashSet<>();

    private ProtectedSlotsClientState() {}

    public static synchronized void updateFromSelectors(Collection<String> selectors) {
        MAIN_INDICES.clear();
        CURIOS_SELECTORS.clear();
        if (selectors == null) {
            return;
        }
        for (String raw : selectors) {
            if (raw == null) {
                continue;
            }
            // Entries are trimmed and lower-cased before the prefix check; entries with any other
            // prefix are dropped.
            String s = raw.trim().toLowerCase(Locale.ROOT);
            if (s.startsWith("main:")) {
                try {
                    int idx = Integer.parseInt(s.substring("main:".length()));
                    if (idx >= 0 && idx <= 35) {
                        MAIN_INDICES.add(idx);
                    }
                } catch (Throwable ignored) {
                }
            } else if (s.startsWith("curios:")) {
                // Validate format curios:id:index
                int last = s.lastIndexOf(':');
                // Needs a non-empty id and a non-empty part after the last colon. Example:
                // "curios:ring:0" has its last colon at 11, which is above 7 and below 12, so it
                // is kept; "curios::0" and "curios:ring:" are rejected. The index part is kept as
                // text and not parsed.
                if (last > "curios:".length() && last < s.length() - 1) {
                    CURIOS_SELECTORS.add("curios:" + s.substring("curios:".length(), last).trim() + ":" + s.substring(last + 1).trim());
                }
            }
        }
    }

    public static synchronized Set<Integer> getProtectedMainIndices() {
        return new LinkedHashSet<>(MAIN_INDICES);
    }

    public static synchronized boolean isMainProtected(int index) {
        return MAIN_INDICES.contains(index);
    }

    public static synchronized boolean isCuriosProtected(String slotId, int idx) {
        if (slotId == null) return false;
        String key = "curios:" + slotId.toLowerCase(Locale.ROOT) + ":" + idx;
        return CURIOS_SELECTORS.contains(key);
    }

    public static synchronized Set<String> getCuriosSelectors() {
        return new LinkedHashSet<>(CURIOS_SELECTORS);
    }
}
