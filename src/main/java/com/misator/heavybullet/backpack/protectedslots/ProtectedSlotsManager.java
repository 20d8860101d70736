/*
 * Keeps the server's set of protected-slot selectors. A selector is a string naming a main
 * inventory index, an armor piece, the offhand, or a curios slot id and index. The cached set
 * merges config defaults with the selectors stored in the level's ProtectedSlotsSavedData.
 * addSelector and removeSelector change only the saved data, then rebuild the cache and push it to
 * online players through ProtectedSlotsSync. Static helpers parse a selector to read or overwrite
 * that slot on a player, and store or restore selector-to-stack pairs in the player's persistent
 * data.
 */
package com.misator.heavybullet.backpack.protectedslots;

import com.misator.heavybullet.config.ModConfigHandler;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ProtectedSlotsManager {

    /**
     * Serves both as the key in player persistent data and as the saved-data name in
     * ProtectedSlotsSavedData.get, so changing it detaches both the stored stacks and the level's
     * selector list.
     */
    public static final String PERSISTENT_KEY = "heavybullet_protected_slots";
    private static final String KEY_PROTECTED_LIST = "protected_list";
    /**
     * Older layout: a compound whose values each hold a selector and a stack.
     * loadProtectedStacksFromPlayerData still reads it, and each save or clear removes it.
     */
    private static final String KEY_PROTECTED_OLD = "protected";

    // Selectors: "main:0" .. "main:35", "armor:head", "offhand", "curios:slotId:index"
    private static Set<String> cachedSelectors = new LinkedHashSet<>();
    private static boolean initialized = false;
    private static MinecraftServer initializedServer = null;

    /**
     * This loads the cache once per server run, so another world opened in the same game reloads
     * it. Later calls in the same run do not reload; only reload() refreshes the cache.
     */
    public static synchronized void init(ServerLevel level) {
        MinecraftServer server = level.m_7654_();
        if (initialized && server == initializedServer) return;
        reload(level);
        initializedServer = server;
        initialized = true;
    }

    /**
     * Rebuilds the cache from scratch with config defaults first, then saved selectors, so a
     * selector present in both appears once, at its default position. Defaults are trimmed but not
     * validated or lowercased. A failure reading config is swallowed and leaves only the saved
     * selectors. Example: defaults [" main:0 ", ""] and saved {armor:head, main:0} give {main:0,
     * armor:head}.
     */
    public static synchronized void reload(ServerLevel level) {
        Set<String> combined = new LinkedHashSet<>();
        try {
            List<? extends String> cfg = ModConfigHandler.COMMON.protectedSlotsDefaults.get();
            if (cfg != null) {
                combined.addAll(cfg.stream()
                        .map(String::trim)
                        .filter(s -> !s.isEmpty())
                        .collect(Collectors.toList()));
            }
        } catch (Throwable ignored) {}
        ProtectedSlotsSavedData data = ProtectedSlotsSavedData.get(level);
        combined.addAll(data.getSelectors());
        cachedSelectors = combined;
    }

    public static synchronized Set<String> getSelectors(ServerLevel level) {
        init(level);
        return new LinkedHashSet<>(cachedSelectors);
    }

    /**
     * Returns false for blank or invalid input and for a selector already saved. Validation
     * ignores case, but the trimmed text is saved with its original case. A selector that exists
     * only as a config default is still saved and returns true.
     */
    public static synchronized boolean addSelector(ServerLevel level, String selector) {
        selector = selector.trim();
        if (selector.isEmpty()) return false;
        if (!isValidSelector(selector)) return false;
        ProtectedSlotsSavedData data = ProtectedSlotsSavedData.get(level);
        boolean added = data.addSelector(selector);
        if (added) {
            data.m_77762_();
            // The reload must come before broadcast, because broadcast reads getSelectors and
            // would otherwise send the old set.
            reload(level);
            ProtectedSlotsSync.broadcast(level);
        }
        return added;
    }

    /**
     * There is no validation here, so any saved string can be removed. Config defaults are never
     * in saved data, so removing one returns false and it stays in the cache.
     */
    public static synchronized boolean removeSelector(ServerLevel level, String selector) {
        selector = selector.trim();
        ProtectedSlotsSavedData data = ProtectedSlotsSavedData.get(level);
        boolean removed = data.removeSelector(selector);
        if (removed) {
            data.m_77762_();
            reload(level);
            ProtectedSlotsSync.broadcast(level);
        }
        return removed;
    }

    /**
     * Example: "Curios:ring:2" is lowercased to curios:ring:2 and split at the last colon into
     * slot id ring and index 2, which lies inside 0 to 1024, so it passes.
     */
    public static boolean isValidSelector(String selector) {
        selector = selector.trim().toLowerCase(Locale.ROOT);
        if (selector.startsWith("main:")) {
            try {
                int idx = Integer.parseInt(selector.substring("main:".length()));
                return idx >= 0 && idx <= 35;
            } catch (Exception e) { return false; }
        }
        if (selector.equals("offhand")) return true;
        if (selector.startsWith("armor:")) {
            String p = selector.substring("armor:".length());
            return p.equals("head") || p.equals("chest") || p.equals("legs") || p.equals("feet");
        }
        if (selector.startsWith("curios:")) {
            // curios:<slotId>:<index>
            String rest = selector.substring("curios:".length());
            int lastColon = rest.lastIndexOf(':');
            // Splitting at the last colon lets a slot id contain colons. A value of 0 or less
            // rejects an empty id before the colon, and a trailing colon rejects an empty index.
            if (lastColon <= 0 || lastColon == rest.length() - 1) return false;
            String slotId = rest.substring(0, lastColon).trim();
            String idxStr = rest.substring(lastColon + 1).trim();
            if (slotId.isEmpty()) return false;
            try {
                int idx = Integer.parseInt(idxStr);
                return idx >= 0 && idx <= 1024;
            } catch (Exception e) { return false; }
        }
        return false;
    }

    // Returns a copy of the stack in the slot named by the selector
    public static ItemStack getStackBySelector(Player player, String selector) {
        // Lowercasing happens before matching, so curios slot ids reach CuriosReflectionHelper in
        // lower case. Unknown prefixes, bad indices and any thrown exception fall through to
        // ItemStack.f_41583_.
        selector = selector.toLowerCase(Locale.ROOT).trim();
        try {
            if (selector.startsWith("main:")) {
                int idx = Integer.parseInt(selector.substring("main:".length()));
                if (idx < 0 || idx >= 36) return ItemStack.f_41583_;
                return player.m_150109_().m_8020_(idx).m_41777_();
            }
            if (selector.equals("offhand")) {
                return player.m_6844_(EquipmentSlot.OFFHAND).m_41777_();
            }
            if (selector.startsWith("armor:")) {
                String p = selector.substring("armor:".length());
                EquipmentSlot slot = switch (p) {
                    case "head" -> EquipmentSlot.HEAD;
                    case "chest" -> EquipmentSlot.CHEST;
                    case "legs" -> EquipmentSlot.LEGS;
                    case "feet" -> EquipmentSlot.FEET;
                    default -> null;
                };
                if (slot == null) return ItemStack.f_41583_;
                return player.m_6844_(slot).m_41777_();
            }
            if (selector.startsWith("curios:")) {
                String rest = selector.substring("curios:".length());
                int lastColon = rest.lastIndexOf(':');
                // Unlike isValidSelector, this check rejects only an empty slot id and does not
                // check the index range. A trailing colon makes parseInt throw, and the catch
                // returns the fallback.
                if (lastColon <= 0) return ItemStack.f_41583_;
                String slotId = rest.substring(0, lastColon).trim();
                int idx = Integer.parseInt(rest.substring(lastColon + 1).trim());
                return CuriosReflectionHelper.getCuriosStack(player, slotId, idx);
            }
        } catch (Throwable ignored) {}
        return ItemStack.f_41583_;
    }

    /**
     * Stores ItemStack.f_41583_ into the named slot, using the same parsing as getStackBySelector.
     * Invalid selectors and exceptions do nothing.
     */
    public static void clearSlotBySelector(Player player, String selector) {
        selector = selector.toLowerCase(Locale.ROOT).trim();
        try {
            if (selector.startsWith("main:")) {
                int idx = Integer.parseInt(selector.substring("main:".length()));
                if (idx >= 0 && idx < 36) {
                    player.m_150109_().m_6836_(idx, ItemStack.f_41583_);
                }
                return;
            }
            if (selector.equals("offhand")) {
                player.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
                return;
            }
            if (selector.startsWith("armor:")) {
                String p = selector.substring("armor:".length());
                EquipmentSlot slot = switch (p) {
                    case "head" -> EquipmentSlot.HEAD;
                    case "chest" -> EquipmentSlot.CHEST;
                    case "legs" -> EquipmentSlot.LEGS;
                    case "feet" -> EquipmentSlot.FEET;
                    default -> null;
                };
                if (slot != null) player.m_8061_(slot, ItemStack.f_41583_);
                return;
            }
            if (selector.startsWith("curios:")) {
                String rest = selector.substring("curios:".length());
                int lastColon = rest.lastIndexOf(':');
                if (lastColon <= 0) return;
                String slotId = rest.substring(0, lastColon).trim();
                int idx = Integer.parseInt(rest.substring(lastColon + 1).trim());
                CuriosReflectionHelper.setCuriosStack(player, slotId, idx, ItemStack.f_41583_);
                return;
            }
        } catch (Throwable ignored) {}
    }

    // ---------------- Persistent storage helpers ----------------
    public static void saveProtectedStacksToPlayerData(Player player, Map<String, ItemStack> stacks) {
        // A null or empty map returns without touching earlier saved data. Otherwise the stored
        // list is replaced, even if every entry is skipped because its stack is null or m_41619_
        // is true.
        if (stacks == null || stacks.isEmpty()) return;

        CompoundTag root = player.getPersistentData();
        CompoundTag hb = root.m_128469_(PERSISTENT_KEY);

        ListTag list = new ListTag();
        for (Map.Entry<String, ItemStack> e : stacks.entrySet()) {
            ItemStack st = e.getValue();
            if (st == null || st.m_41619_()) continue;

            CompoundTag entry = new CompoundTag();
            entry.m_128359_("selector", e.getKey());
            entry.m_128365_("stack", st.m_41739_(new CompoundTag()));
            list.add(entry);
        }

        hb.m_128365_(KEY_PROTECTED_LIST, list);
        hb.m_128473_(KEY_PROTECTED_OLD);
        // Writing hb back keeps the update whether or not m_128469_ returned a compound already
        // attached to root.
        root.m_128365_(PERSISTENT_KEY, hb);
    }

    /**
     * Returns the pairs in stored order. The list layout wins when present, and the old layout is
     * read only otherwise. Entries with a blank selector, or with a stack for which m_41619_ is
     * true, are skipped. Loading does not delete anything.
     */
    public static List<Map.Entry<String, ItemStack>> loadProtectedStacksFromPlayerData(Player player) {
        List<Map.Entry<String, ItemStack>> out = new ArrayList<>();
        CompoundTag root = player.getPersistentData();
        if (root == null || !root.m_128441_(PERSISTENT_KEY)) return out;
        CompoundTag hb = root.m_128469_(PERSISTENT_KEY);

        // 9 = list tag, 10 = compound tag
        if (hb.m_128425_(KEY_PROTECTED_LIST, 9)) {
            ListTag list = hb.m_128437_(KEY_PROTECTED_LIST, 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.m_128728_(i);
                String selector = entry.m_128461_("selector");
                CompoundTag stackTag = entry.m_128469_("stack");
                ItemStack stack = ItemStack.m_41712_(stackTag);
                if (selector.isBlank() || stack.m_41619_()) continue;
                out.add(new AbstractMap.SimpleEntry<>(selector, stack));
            }
            return out;
        }

        if (hb.m_128425_(KEY_PROTECTED_OLD, 10)) {
            CompoundTag listOld = hb.m_128469_(KEY_PROTECTED_OLD);
            for (String key : listOld.m_128431_()) {
                CompoundTag entry = listOld.m_128469_(key);
                String selector = entry.m_128461_("selector");
                CompoundTag stackTag = entry.m_128469_("stack");
                ItemStack stack = ItemStack.m_41712_(stackTag);
                if (selector.isBlank() || stack.m_41619_()) continue;
                out.add(new AbstractMap.SimpleEntry<>(selector, stack));
            }
        }
        return out;
    }

    /**
     * Removes both layouts but keeps the PERSISTENT_KEY compound, so any other keys under it
     * survive.
     */
    public static void clearSavedProtectedStacks(Player player) {
        CompoundTag root = player.getPersistentData();
        if (!root.m_128441_(PERSISTENT_KEY)) return;
        CompoundTag hb = root.m_128469_(PERSISTENT_KEY);
        hb.m_128473_(KEY_PROTECTED_LIST);
        hb.m_128473_(KEY_PROTECTED_OLD);
        root.m_128365_(PERSISTENT_KEY, hb);
    }
}
