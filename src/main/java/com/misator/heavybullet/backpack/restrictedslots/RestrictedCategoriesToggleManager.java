/*
 * Keeps each player's disabled categories in an in-memory map keyed by UUID and mirrors them as a
 * bitmask in the player's persistent data. A toggle flips one category, writes the mask and sends
 * the full set to that player. On login the mask is read back into memory before it is sent. Slot
 * selectors are linked to categories by running their patterns from RestrictedSlotsManager through
 * categoriesForPatterns, which lets callers check one slot or list all slots of one category.
 */
package com.misator.heavybullet.backpack.restrictedslots;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server-side storage of per-player category toggles (disabled categories).
 * Persists the state of disabled categories on the player (servers) to survive death/reload.
 */
public final class RestrictedCategoriesToggleManager {
    /**
     * Bit positions come from ordinals: AMMO 1, FOOD 2, MEDS 4. Reordering or inserting constants
     * changes what stored masks and toggle packet ordinals mean.
     */
    public enum Category { AMMO, FOOD, MEDS }

    /**
     * Not a concurrent map; the synchronized methods hold the class lock while they read or write
     * it.
     */
    private static final Map<UUID, EnumSet<Category>> DISABLED = new HashMap<>();

    private static final String PERSIST_KEY = "heavybullet_restricted_categories_bitmask";

    private RestrictedCategoriesToggleManager() {}

    /**
     * Flips membership using remove's result: removing a present category returns true and stops
     * there, otherwise the category is added. Starting empty, toggling FOOD gives {FOOD}, saved as
     * mask 2.
     */
    public static synchronized void toggle(ServerPlayer player, Category cat) {
        if (player == null || cat == null) return;
        UUID id = player.m_20148_();
        EnumSet<Category> set = DISABLED.computeIfAbsent(id, k -> EnumSet.noneOf(Category.class));
        if (!set.remove(cat)) {
            set.add(cat);
        }
        // Persist after toggling so it survives death/reload.
        saveToPlayer(player, set);
        // Always sync after toggle
        syncTo(player);
    }

    public static synchronized boolean isCategoryDisabled(ServerPlayer player, Category cat) {
        if (player == null || cat == null) return false;
        // A player with no entry yet has every category enabled.
        EnumSet<Category> set = DISABLED.get(player.m_20148_());
        return set != null && set.contains(cat);
    }

    /**
     * A slot counts as disabled when any one of its categories is disabled, even if others stay
     * enabled. A selector with no patterns, or with no recognised category, is never disabled.
     */
    public static boolean slotHasDisabledCategory(ServerPlayer player, ServerLevel level, String selector) {
        if (player == null || level == null || selector == null) return false;
        // Reuse RestrictedSlotsManager mapping to get patterns for selector
        Set<String> pats = RestrictedSlotsManager.getPatternsForSelector(level, selector);
        if (pats == null || pats.isEmpty()) return false;

        EnumSet<Category> slotCats = categoriesForPatterns(pats);
        if (slotCats.isEmpty()) return false;

        for (Category c : slotCats) {
            if (isCategoryDisabled(player, c)) return true;
        }
        return false;
    }

    public static Set<String> collectSlotsForCategory(ServerLevel level, Category cat) {
        // Keeps selectors in the order the mapping iterates them, without duplicates.
        Set<String> out = new java.util.LinkedHashSet<>();
        if (level == null || cat == null) return out;
        Map<String, Set<String>> mappings = RestrictedSlotsManager.getMappings(level);
        for (var e : mappings.entrySet()) {
            EnumSet<Category> slotCats = categoriesForPatterns(e.getValue());
            if (slotCats.contains(cat)) out.add(e.getKey());
        }
        return out;
    }

    /**
     * Case-insensitive, and each pattern adds at most one category. Only the exact words edible
     * and meds select FOOD and MEDS, any other pattern containing ammo selects AMMO, and
     * everything else adds nothing. For example {"X:Ammo_box", "Edible", "food"} gives {AMMO,
     * FOOD}.
     */
    public static EnumSet<Category> categoriesForPatterns(Set<String> patterns) {
        EnumSet<Category> out = EnumSet.noneOf(Category.class);
        if (patterns == null || patterns.isEmpty()) return out;
        for (String p : patterns) {
            if (p == null) continue;
            String pl = p.toLowerCase(Locale.ROOT);
            if ("edible".equals(pl)) out.add(Category.FOOD);
            else if ("meds".equals(pl)) out.add(Category.MEDS);
            else if (pl.contains("ammo")) out.add(Category.AMMO);
        }
        return out;
    }

    /**
     * Send current disabled-category state to this player (server -> client sync).
     */
    public static synchronized void syncTo(ServerPlayer player) {
        if (player == null) return;
        // With no entry an empty set is sent, so the client sees nothing disabled.
        EnumSet<Category> set = DISABLED.getOrDefault(player.m_20148_(), EnumSet.noneOf(Category.class));
        S2CRestrictedCategoriesSyncPacket.send(player, set);
    }

    // Called on player join to load persisted state and push to client.
    public static synchronized void onPlayerLogin(ServerPlayer player) {
        if (player == null) return;
        // Replaces any in-memory entry with the stored mask before it is sent; if reading throws,
        // the current entry is kept.
        loadFromPlayer(player); // put persisted state into memory map
        syncTo(player);
    }

    /**
     * Packs the set into one int with one bit per ordinal, so {AMMO, MEDS} becomes 1 | 4 = 5. A
     * failed write is ignored, so memory and the sync still reflect the toggle.
     */
    private static void saveToPlayer(ServerPlayer player, EnumSet<Category> set) {
        if (player == null) return;
        int mask = 0;
        if (set != null) {
            for (Category c : set) mask |= (1 << c.ordinal());
        }
        try {
            player.getPersistentData().m_128405_(PERSIST_KEY, mask);
        } catch (Throwable ignored) {}
    }

    private static void loadFromPlayer(ServerPlayer player) {
        if (player == null) return;
        try {
            var tag = player.getPersistentData();
            int mask = tag.m_128451_(PERSIST_KEY);
            applyBitmaskToMemory(player, mask);
        } catch (Throwable ignored) {
            // On error, keep the current in-memory state
        }
    }

    /**
     * Bits without a matching ordinal are dropped, so mask 13 (8 + 4 + 1) yields {AMMO, MEDS}. The
     * result replaces the player's whole entry.
     */
    private static void applyBitmaskToMemory(ServerPlayer player, int mask) {
        EnumSet<Category> set = EnumSet.noneOf(Category.class);
        for (Category c : Category.values()) {
            if ((mask & (1 << c.ordinal())) != 0) set.add(c);
        }
        DISABLED.put(player.m_20148_(), set);
    }
}
