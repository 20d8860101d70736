/*
 * Keeps a per-level, persisted map from lower-cased selector strings to ordered sets of trimmed
 * pattern strings. Every mutator normalizes input the same way, so " Ammo " and "ammo" address one
 * entry, and an entry is dropped once its last pattern is removed. The map is written to and read
 * from NBT as a list of selector/pattern-list compounds. get fetches the single instance for a
 * level from its data storage under a fixed name, and creates an empty one when none is stored.
 */
package com.misator.heavybullet.backpack.restrictedslots;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public class RestrictedSlotsSavedData extends SavedData {
    // mapping: selector (stored lower-cased) -> set of patterns
    private final Map<String, Set<String>> mappings = new LinkedHashMap<>();

    public RestrictedSlotsSavedData() { super(); }

    /**
     * Deep copy: the returned map and each set are new, so callers can modify them without
     * touching the stored mappings.
     */
    public Map<String, Set<String>> getAll() {
        Map<String, Set<String>> copy = new LinkedHashMap<>();
        for (var e : mappings.entrySet()) copy.put(e.getKey(), new LinkedHashSet<>(e.getValue()));
        return copy;
    }

    public boolean add(String selector, String pattern) {
        if (selector == null || selector.isBlank()) return false;
        if (pattern == null || pattern.isBlank()) return false;
        selector = selector.trim().toLowerCase();
        pattern = pattern.trim();
        var set = mappings.computeIfAbsent(selector, k -> new LinkedHashSet<>());
        // Returns false when the pattern was already present; only the selector is lower-cased, so
        // patterns "X" and "x" stay distinct.
        return set.add(pattern);
    }

    public boolean remove(String selector, String pattern) {
        if (selector == null || selector.isBlank()) return false;
        if (pattern == null || pattern.isBlank()) return false;
        selector = selector.trim().toLowerCase();
        pattern = pattern.trim();
        var set = mappings.get(selector);
        if (set == null) return false;
        boolean r = set.remove(pattern);
        // Keeps the rule that no selector maps to an empty set, which load also enforces when
        // reading.
        if (set.isEmpty()) mappings.remove(selector);
        return r;
    }

    public boolean clear(String selector) {
        if (selector == null || selector.isBlank()) return false;
        selector = selector.trim().toLowerCase();
        return mappings.remove(selector) != null;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag entries = new ListTag();
        for (var e : mappings.entrySet()) {
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("selector", e.getKey());
            ListTag patterns = new ListTag();
            for (String p : e.getValue()) patterns.add(StringTag.m_129297_(p));
            entry.m_128365_("patterns", patterns);
            entries.add(entry);
        }
        tag.m_128365_("entries", entries);
        return tag;
    }

    public static RestrictedSlotsSavedData load(CompoundTag tag) {
        RestrictedSlotsSavedData data = new RestrictedSlotsSavedData();
        // 10 and 8 are the NBT type ids of compound and string tags, matching how the write method
        // stores entries and patterns.
        ListTag entries = tag.m_128437_("entries", 10);
        for (int i = 0; i < entries.size(); i++) {
            CompoundTag entry = entries.m_128728_(i);
            String selector = entry.m_128461_("selector");
            Set<String> set = new LinkedHashSet<>();
            ListTag patterns = entry.m_128437_("patterns", 8);
            for (int j = 0; j < patterns.size(); j++) set.add(patterns.m_128778_(j));
            // Blank selectors and empty pattern lists are skipped; if two entries lower-case to
            // the same selector, the later one replaces the earlier.
            if (!selector.isBlank() && !set.isEmpty()) data.mappings.put(selector.toLowerCase(), set);
        }
        return data;
    }

    public static RestrictedSlotsSavedData get(ServerLevel level) {
        return level.m_8895_().m_164861_(RestrictedSlotsSavedData::load, RestrictedSlotsSavedData::new, "heavybullet_restricted_slots");
    }
}
