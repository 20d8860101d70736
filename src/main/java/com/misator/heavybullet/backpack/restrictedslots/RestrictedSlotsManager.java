/*
 * Keeps a per-slot allow-list of item patterns and applies it to a player's 36 main inventory
 * slots. reload merges config lines of the form "selector|p1,p2" with entries from
 * RestrictedSlotsSavedData into one static cache. That cache is built on the first getMappings or
 * getPatternsForSelector call and rebuilt after each successful add, remove or clear.
 * isAllowedForSelector matches a stack against exact ids, trailing-* prefixes and the edible and
 * meds tokens. enforceForSelector empties a slot holding a disallowed stack and relocates or drops
 * it, and topUpForSelector fills a special slot from ordinary ones.
 */
package com.misator.heavybullet.backpack.restrictedslots;

import com.misator.heavybullet.backpack.protectedslots.ProtectedSlotsManager;
import com.misator.heavybullet.config.ModConfigHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Menedzher pravil "special slots": slot -> spisok patternov (item id ili prefix s *; tokeny: edible|meds/marbledsfirstaid).
 * Merge: CONFIG DEFAULTS + SAVED DATA (add/remove/clear).
 * INIT: init(level) vyzyvaetsya v getMappings/getPatternsForSelector pri pervom obraschenii.
 */
public class RestrictedSlotsManager {
    /**
     * Merged selector-to-patterns map shared by all levels and players; reload replaces it
     * wholesale rather than editing it.
     */
    private static Map<String, Set<String>> cached = new LinkedHashMap<>();
    /**
     * Once set, init skips the rebuild, so after that the cache changes only when reload is
     * called, as add, remove and clear do.
     */
    private static boolean initialized = false;

    public static synchronized void init(ServerLevel level) {
        if (initialized) return;
        reload(level);
        initialized = true;
    }

    /** Pereschityvaet merge: config defaults + saved data. */
    public static synchronized void reload(ServerLevel level) {
        // Insertion order puts config selectors first, and saved-data patterns for the same
        // selector are appended after the config ones.
        Map<String, Set<String>> map = new LinkedHashMap<>();

        // 1) Config defaults (po strokam "slot|p1,p2")
        try {
            // Any failure while reading the config is swallowed below, keeping whatever lines were
            // parsed before it and going on with the saved data.
            List<? extends String> cfg = ModConfigHandler.COMMON.restrictedSlotsDefaults.get();
            if (cfg != null) {
                for (Object lineObj : cfg) {
                    // Non-string entries are skipped one by one instead of aborting the whole
                    // list.
                    if (!(lineObj instanceof String line)) continue;
                    parseAndPut(map, line);
                }
            }
        } catch (Throwable e) {
            // Oshibki config ignoriruyutsya
        }

        // 2) Saved data
        RestrictedSlotsSavedData sd = RestrictedSlotsSavedData.get(level);
        Map<String, Set<String>> saved = sd.getAll();
        // The merge only adds, so a pattern coming from the config stays in effect whatever the
        // saved data holds.
        for (var e : saved.entrySet()) {
            Set<String> set = map.computeIfAbsent(e.getKey(), k -> new LinkedHashSet<>());
            set.addAll(e.getValue());
        }

        // canonicalize also applies to the saved data: it drops invalid selectors, blank patterns
        // and selectors left with no patterns.
        cached = canonicalize(map);
    }

    /**
     * Example: "main:3|minecraft:bread, edible" gives selector main:3 with patterns
     * minecraft:bread and edible. Without a pipe the first whitespace splits instead, so "main:3
     * minecraft:*" works too. Patterns join any set already present for the selector.
     */
    private static void parseAndPut(Map<String, Set<String>> map, String lineRaw) {
        if (lineRaw == null) return;
        String line = lineRaw.trim();
        if (line.isEmpty()) return;

        // Limit 2 keeps later pipes inside the pattern part; "main:3|" yields an empty pattern
        // part and is dropped below.
        String[] split = line.split("\\|", 2);
        if (split.length < 2) {
            split = line.split("\\s+", 2);
            if (split.length < 2) return;
        }
        String selector = split[0].trim().toLowerCase(Locale.ROOT);
        String patternsStr = split[1].trim();
        if (selector.isEmpty() || patternsStr.isEmpty()) return;

        // Selector validity is decided by ProtectedSlotsManager, so both managers accept the same
        // selector forms.
        if (!ProtectedSlotsManager.isValidSelector(selector)) {
            return;
        }
        Set<String> pats = Arrays.stream(patternsStr.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .collect(Collectors.toCollection(LinkedHashSet::new));
        // A line like "main:3|,," leaves no patterns and adds nothing rather than an empty set.
        if (pats.isEmpty()) return;

        map.computeIfAbsent(selector, k -> new LinkedHashSet<>()).addAll(pats);
    }

    private static Map<String, Set<String>> canonicalize(Map<String, Set<String>> in) {
        Map<String, Set<String>> out = new LinkedHashMap<>();
        for (var e : in.entrySet()) {
            // Lowercasing happens before trimming, so " Main:3" ends up as "main:3".
            String sel = e.getKey().toLowerCase(Locale.ROOT).trim();
            if (!ProtectedSlotsManager.isValidSelector(sel)) continue;
            Set<String> pats = new LinkedHashSet<>();
            for (String p : e.getValue()) {
                if (p == null) continue;
                String pp = p.trim();
                if (pp.isEmpty()) continue;
                // Sohranyaem kak est, vklyuchaya tokeny "edible"/"meds" i wildcards
                pats.add(pp);
            }
            // Selectors whose patterns are all blank are left out, so those slots behave as
            // unrestricted rather than allowing nothing.
            if (!pats.isEmpty()) out.put(sel, pats);
        }
        return out;
    }

    /**
     * Returns a copy of the map and of each pattern set, so callers can change the result without
     * touching the cache.
     */
    public static synchronized Map<String, Set<String>> getMappings(ServerLevel level) {
        init(level);
        Map<String, Set<String>> copy = new LinkedHashMap<>();
        for (var e : cached.entrySet()) copy.put(e.getKey(), new LinkedHashSet<>(e.getValue()));
        return copy;
    }

    public static synchronized Set<String> getPatternsForSelector(ServerLevel level, String selector) {
        init(level);
        // Unlike getMappings, this returns the cached set itself, or an empty set when the
        // selector is unmapped.
        return cached.getOrDefault(selector.toLowerCase(Locale.ROOT), Collections.emptySet());
    }

    /**
     * Returns false for null or blank input, an invalid selector, or when sd.add reports no
     * change. On success it calls m_77762_ on the saved data and rebuilds the cache.
     */
    public static synchronized boolean add(ServerLevel level, String selector, String pattern) {
        if (selector == null || pattern == null) return false;
        selector = selector.trim().toLowerCase(Locale.ROOT);
        pattern = pattern.trim();
        if (!ProtectedSlotsManager.isValidSelector(selector) || pattern.isEmpty()) return false;

        RestrictedSlotsSavedData sd = RestrictedSlotsSavedData.get(level);
        boolean changed = sd.add(selector, pattern);
        if (changed) {
            sd.m_77762_();
            reload(level);
        }
        return changed;
    }

    /**
     * Unlike add, the selector is not validated here. Patterns that come only from the config
     * survive a removal, because reload merges them back in.
     */
    public static synchronized boolean remove(ServerLevel level, String selector, String pattern) {
        if (selector == null || pattern == null) return false;
        selector = selector.trim().toLowerCase(Locale.ROOT);
        pattern = pattern.trim();
        RestrictedSlotsSavedData sd = RestrictedSlotsSavedData.get(level);
        boolean changed = sd.remove(selector, pattern);
        if (changed) {
            sd.m_77762_();
            reload(level);
        }
        return changed;
    }

    /**
     * Clears the saved patterns of one selector; any config defaults for it are merged back in by
     * reload.
     */
    public static synchronized boolean clear(ServerLevel level, String selector) {
        if (selector == null) return false;
        selector = selector.trim().toLowerCase(Locale.ROOT);
        RestrictedSlotsSavedData sd = RestrictedSlotsSavedData.get(level);
        boolean changed = sd.clear(selector);
        if (changed) {
            sd.m_77762_();
            reload(level);
        }
        return changed;
    }

    /** Proverka sootvetstviya stack patternam (item id i wildcards; "edible"; "meds"/"marbledsfirstaid"). */
    public static boolean isAllowedForSelector(ServerLevel level, String selector, ItemStack stack) {
        // An empty stack or a selector without patterns is always allowed, so unmapped slots never
        // evict anything.
        if (stack == null || stack.m_41619_()) return true;
        Set<String> pats = getPatternsForSelector(level, selector);
        if (pats.isEmpty()) return true;
        return matchesAny(stack, pats);
    }

    /**
     * First classifies the patterns: edible and meds are compared case-insensitively and
     * everything else counts as an id pattern. Example: with {"edible", "minecraft:iron_*"}, a
     * stack passing m_41614_ is admitted at the food check, minecraft:iron_ingot passes by prefix
     * and minecraft:stone fails.
     */
    private static boolean matchesAny(ItemStack stack, Set<String> pats) {
        // Status edible/meds i obschiy spisok patternov
        boolean needEdible = false;
        boolean needMeds = false;
        boolean havePatternOther = false;

        for (String p : pats) {
            if (p == null) continue;
            String pl = p.toLowerCase(Locale.ROOT);
            if (pl.equals("edible")) {
                needEdible = true;
            } else if (pl.equals("meds")) {
                needMeds = true;
            } else {
                havePatternOther = true;
            }
        }

        // edible by isFood
        if (needEdible && stack.m_41614_()) return true;

        // Without a registry key, only the edible token could have admitted the stack.
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (id == null) return false;

        // meds: pozvoleny vse predmety iz moda marbledsfirstaid
        if (needMeds) {
            // The meds token admits every item in the one fixed namespace tested here, whatever
            // its path.
            if ("marbledsfirstaid".equals(id.m_135827_())) {
                return true;
            }
        }

        // dalshe — obychnaya validatsiya item id + wildcard
        String full = id.m_135827_() + ":" + id.m_135815_();
        // When only tokens are configured, a stack that matched neither token is rejected here.
        if (!havePatternOther) return false; // tolko edible/meds patterny

        for (String p : pats) {
            if (p == null) continue;
            String pl = p.toLowerCase(Locale.ROOT);
            if (pl.equals("edible") || pl.equals("meds")) continue;
            // A trailing * turns the rest into a prefix of namespace:path. "minecraft:*" admits
            // that whole namespace, a bare "*" admits everything, and a * elsewhere is compared
            // literally.
            if (pl.endsWith("*")) {
                String pref = pl.substring(0, pl.length() - 1);
                if (full.startsWith(pref)) return true;
            } else {
                // Patterns are lowercased before comparing, while the id string is used as the
                // registry gives it.
                if (full.equals(pl)) return true;
            }
        }
        return false;
    }

    /**
     * Builds the reason text for the eviction message: one fixed label stands for edible and
     * another for meds, followed by the other patterns in set order, joined by commas. An empty
     * set yields a fixed placeholder text.
     */
    private static String humanizePatterns(Set<String> pats) {
        if (pats == null || pats.isEmpty()) return "\u0431\u0435\u0437 \u043e\u0433\u0440\u0430\u043d\u0438\u0447\u0435\u043d\u0438\u0439";
        boolean edible = pats.stream().anyMatch(p -> "edible".equalsIgnoreCase(p));
        boolean meds = pats.stream().anyMatch(p -> "meds".equalsIgnoreCase(p));
        List<String> other = pats.stream().filter(p -> !"edible".equalsIgnoreCase(p) && !"meds".equalsIgnoreCase(p)).toList();
        List<String> parts = new ArrayList<>();
        if (edible) parts.add("\u0435\u0434\u0430");
        if (meds) parts.add("\u043c\u0435\u0434.");
        parts.addAll(other);
        if (parts.isEmpty()) return "\u0431\u0435\u0437 \u043e\u0433\u0440\u0430\u043d\u0438\u0447\u0435\u043d\u0438\u0439";
        return String.join(", ", parts);
    }

    /** Pri naruschenii patternov — snachala perenos v drugie slots inventarya,
     * pri otsutstvii mesta — vybrasyvaet predmet. */
    public static void enforceForSelector(Player player, String selector) {
        // The allow check needs a ServerLevel, so other levels are skipped.
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        ItemStack in = ProtectedSlotsManager.getStackBySelector(player, selector);
        if (in.m_41619_()) return;

        if (isAllowedForSelector(level, selector, in)) return;

        Set<String> pats = getPatternsForSelector(level, selector);
        String reason = humanizePatterns(pats);

        // The slot is emptied before relocation so the item does not end up both here and in its
        // new slot.
        ProtectedSlotsManager.clearSlotBySelector(player, selector);

        // Relocation works on this copy, while the original in is still read afterwards for the
        // item name in the message.
        ItemStack moving = in.m_41777_();

        boolean relocated = tryRelocateFromSpecial(player, selector, moving);
        // If some of the stack stayed unplaced, moving is passed to m_36176_ and the player gets a
        // fixed chat message naming the item, the selector and the reason text.
        if (!relocated) {
            player.m_36176_(moving, false);
            if (player instanceof ServerPlayer sp) {
                String itemName = in.m_41786_().getString();
                sp.m_5661_(Component.m_237113_("\u041f\u0440\u0435\u0434\u043c\u0435\u0442 \"" + itemName
                        + "\" \u043d\u0435\u0434\u043e\u043f\u0443\u0441\u0442\u0438\u043c \u0434\u043b\u044f \u0441\u043b\u043e\u0442\u0430 "
                        + selector + " (" + reason
                        + "). \u0421\u0432\u043e\u0431\u043e\u0434\u043d\u043e\u0433\u043e \u043f\u043e\u0434\u0445\u043e\u0434\u044f\u0449\u0435\u0433\u043e \u043c\u0435\u0441\u0442\u0430 \u043d\u0435\u0442 \u2014 \u043f\u0440\u0435\u0434\u043c\u0435\u0442 \u0432\u044b\u0431\u0440\u043e\u0448\u0435\u043d."), true);
            }
        }
    }

    /** Perenos v drugie main-slots: snachala obychnye, zatem special (esli item allowed). */
    private static boolean tryRelocateFromSpecial(Player player, String fromSelector, ItemStack moving) {
        // Runs four passes and stops once nothing is left: merge into ordinary stacks, merge into
        // special slots that allow the item, fill empty ordinary slots, then fill empty special
        // slots that allow it. Returns true only when all of it was placed.
        if (moving == null || moving.m_41619_()) return true; // nechego perenosit
        if (!(player.m_9236_() instanceof ServerLevel level)) return false;

        // fromIdx is null for selectors not of the main:N form; then no slot is excluded below.
        Integer fromIdx = parseMainIndex(fromSelector);
        // Every mapped slot counts as special here, including ones whose category the player
        // disabled, so those receive the item only if their patterns allow it.
        Set<Integer> specialMain = getSpecialMainIndices(level);

        // Step 1: merge s sovpadayuschimi stackami v drugikh slotakh
        moving = mergeIntoExistingStacks(player, moving, fromIdx, specialMain, level, false); // false => tolko ne-special
        if (moving.m_41619_()) return true;

        // Step 1b: merge v special-slots, esli item allowed
        moving = mergeIntoExistingStacks(player, moving, fromIdx, specialMain, level, true);
        if (moving.m_41619_()) return true;

        // Step 2: pust slots — snachala ne-special
        moving = placeIntoEmptySlots(player, moving, fromIdx, specialMain, level, false);
        if (moving.m_41619_()) return true;

        // Step 2b: pust special-slots, esli item allowed
        moving = placeIntoEmptySlots(player, moving, fromIdx, specialMain, level, true);
        return moving.m_41619_();
    }

    /**
     * Adds to existing stacks among the 36 main slots that pass ItemStack.m_150942_ with the item.
     * allowSpecial limits the pass to either special or non-special slots. Example: a destination
     * with max 64 holding 50 has space 14, so moving 20 puts 14 there and carries 6 to later
     * slots.
     */
    private static ItemStack mergeIntoExistingStacks(Player player, ItemStack moving, Integer fromIdx, Set<Integer> specialMain, ServerLevel level, boolean allowSpecial) {
        if (moving == null || moving.m_41619_()) return ItemStack.f_41583_;
        // -1 matches no index, so nothing is skipped when the source is not a main slot.
        if (fromIdx == null) fromIdx = -1;

        ItemStack remaining = moving;
        for (int i = 0; i < 36 && !remaining.m_41619_(); i++) {
            if (i == fromIdx) continue;
            boolean isSpecial = specialMain.contains(i);
            if (isSpecial != allowSpecial) continue; // v pervom prokhode — tolko ne-special, zatem tolko special i razreshennyy

            ItemStack dst = player.m_150109_().m_8020_(i);
            if (dst.m_41619_()) continue;
            if (ItemStack.m_150942_(dst, remaining)) {
                // A reported max below 1 is treated as 1.
                int max = Math.max(1, dst.m_41741_());
                int space = max - dst.m_41613_();
                if (space <= 0) continue;

                // special allowed check if poluchaem v special-slot
                if (isSpecial) {
                    // A special destination is checked against its own patterns, keyed as main:i.
                    String sel = "main:" + i;
                    if (!isAllowedForSelector(level, sel, remaining)) continue;
                }

                int move = Math.min(space, remaining.m_41613_());
                if (move > 0) {
                    dst.m_41769_(move);
                    remaining.m_41774_(move);
                    player.m_150109_().m_6836_(i, dst);
                }
            }
        }
        // Runs after every pass, even when nothing moved.
        tryMarkChanged(player);
        return remaining;
    }

    /**
     * Puts the whole remainder into the first eligible empty slot as a copy, then sets the
     * remainder's count to 0, so at most one slot is filled per call. The result is a copy of what
     * is left.
     */
    private static ItemStack placeIntoEmptySlots(Player player, ItemStack moving, Integer fromIdx, Set<Integer> specialMain, ServerLevel level, boolean allowSpecial) {
        if (moving == null || moving.m_41619_()) return ItemStack.f_41583_;
        if (fromIdx == null) fromIdx = -1;

        ItemStack remaining = moving;
        for (int i = 0; i < 36 && !remaining.m_41619_(); i++) {
            if (i == fromIdx) continue;
            boolean isSpecial = specialMain.contains(i);
            if (isSpecial != allowSpecial) continue;

            ItemStack dst = player.m_150109_().m_8020_(i);
            if (!dst.m_41619_()) continue;

            // special allowed check if poluchaem v special-slot
            if (isSpecial) {
                String sel = "main:" + i;
                if (!isAllowedForSelector(level, sel, remaining)) continue;
            }

            player.m_150109_().m_6836_(i, remaining.m_41777_());
            remaining.m_41764_(0);
        }
        tryMarkChanged(player);
        return remaining.m_41777_();
    }

    /**
     * Calls m_6596_ on the inventory, and m_38946_ on f_36096_ when that is set. Exceptions are
     * swallowed, and the slot changes already made stay in place.
     */
    private static void tryMarkChanged(Player player) {
        try {
            player.m_150109_().m_6596_();
            if (player instanceof ServerPlayer sp && sp.f_36096_ != null) {
                sp.f_36096_.m_38946_();
            }
        } catch (Throwable ignored) {}
    }

    /** Dopolnyaet stack v special main-slot do max iz obychnykh slotov s tem zhe item. */
    public static void topUpForSelector(ServerPlayer player, String selector) {
        // Only a main:N selector holding a non-empty stack below its max gets topped up; every
        // other case returns early.
        if (player == null) return;
        if (!(player.m_9236_() instanceof ServerLevel level)) return;

        Integer idx = parseMainIndex(selector);
        if (idx == null) return;

        ItemStack target = player.m_150109_().m_8020_(idx);
        if (target.m_41619_()) return;

        // Example: a target at 40 of max 64 needs 24. An ordinary slot holding 10 is emptied into
        // it, then 14 are taken from a later stack of 30, leaving 16 there.
        int max = Math.max(1, target.m_41741_());
        int cur = target.m_41613_();
        if (cur >= max) return;

        int needed = max - cur;
        if (needed <= 0) return;

        // Soberem specialMain indices
        Set<Integer> specialMain = getSpecialMainIndices(level);

        // Sources are scanned in index order and must pass ItemStack.m_150942_ against the target.
        // The target is not rechecked against its patterns; the event handler runs eviction for
        // every selector before any top-up.
        for (int i = 0; i < 36 && needed > 0; i++) {
            if (i == idx) continue;
            if (specialMain.contains(i)) continue; // ne otbiraem iz drugikh special-slots
            ItemStack src = player.m_150109_().m_8020_(i);
            if (src.m_41619_()) continue;
            if (!ItemStack.m_150942_(src, target)) continue;

            int move = Math.min(needed, src.m_41613_());
            if (move > 0) {
                src.m_41774_(move);
                target.m_41769_(move);
                player.m_150109_().m_6836_(i, src);
                player.m_150109_().m_6836_(idx, target);
                needed -= move;
            }
        }
        if (needed < (max - cur)) {
            // Poluchili khoty by chto-to — fiksiruem izmeneniya
            player.m_150109_().m_6596_();
            // Container notification failures are swallowed, as in tryMarkChanged.
            try {
                if (player.f_36096_ != null) {
                    player.f_36096_.m_38946_();
                }
            } catch (Throwable ignored) {}
        }
    }

    // Utilities
    static Integer parseMainIndex(String selector) {
        // Accepts only main:N with N in 0..35 after lowercasing and trimming: "Main:7" gives 7,
        // while "main:36", "main:x" and other selector forms give null.
        if (selector == null) return null;
        selector = selector.toLowerCase(Locale.ROOT).trim();
        if (!selector.startsWith("main:")) return null;
        try {
            int idx = Integer.parseInt(selector.substring("main:".length()));
            if (idx < 0 || idx >= 36) return null;
            return idx;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Counts every mapped main:N selector, whatever categories the player has disabled; non-main
     * selectors are ignored.
     */
    static Set<Integer> getSpecialMainIndices(ServerLevel level) {
        Map<String, Set<String>> map = getMappings(level);
        Set<Integer> out = new LinkedHashSet<>();
        for (String sel : map.keySet()) {
            Integer idx = parseMainIndex(sel);
            if (idx != null) out.add(idx);
        }
        return out;
    }

    /**
     * Indeksy slotov, kotoryye seychas schitayutsya "aktivno spetsialnymi": est mapping i ni odna kategoriya ne otklyuchena igrokom.
     * Esli kategoriya otklyuchena ili mapping otsutstvuet — slot ne spetsialnyy v dannyy moment.
     */
    public static Set<Integer> getActiveSpecialMainIndices(ServerLevel level, ServerPlayer player) {
        // A mapped main slot is left out when any category that categoriesForPatterns derives from
        // its patterns is disabled for this player. A slot whose patterns yield no categories
        // stays active.
        Map<String, Set<String>> map = getMappings(level);
        Set<Integer> out = new LinkedHashSet<>();
        for (var e : map.entrySet()) {
            Integer idx = parseMainIndex(e.getKey());
            if (idx == null) continue;
            EnumSet<RestrictedCategoriesToggleManager.Category> cats =
                    RestrictedCategoriesToggleManager.categoriesForPatterns(e.getValue());
            boolean disabled = false;
            for (RestrictedCategoriesToggleManager.Category c : cats) {
                if (RestrictedCategoriesToggleManager.isCategoryDisabled(player, c)) {
                    disabled = true;
                    break;
                }
            }
            if (!disabled) out.add(idx);
        }
        return out;
    }
}
