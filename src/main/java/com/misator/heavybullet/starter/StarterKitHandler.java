/*
 * Hands out a configured starter kit of items in two ways. The first is once per player on login
 * to the level checked in onPlayerLoggedIn, writing each entry into its configured slot over
 * whatever is there. The second is on demand through giveKitNonReplacing, which only fills empty
 * slots and drops the rest near the player. Both paths read the config through
 * readStarterKitListSafe and parseConfig, and fall back to getDefaultList when reading fails or
 * nothing valid remains. Players who already received the automatic kit are kept as a UUID set in
 * StarterKitSavedData under DATA_NAME, checked before each grant and updated after it.
 */
package com.misator.heavybullet.starter;

import com.misator.heavybullet.config.ModConfigHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * StarterKit:
 * - giveKitNonReplacing(...) для команды: НИЧЕГО не удаляем, новые предметы распределяем
 * по свободным слотам стаками не больше максимального размера стака предмета. Если места нет —
 * дропаем недостающие предметы рядом с игроком.
 * - При первом входе в Overworld выдаём стартовый набор, записывая предметы в заданные слоты
 * (содержимое этих слотов заменяется).
 */
@Mod.EventBusSubscriber
public final class StarterKitHandler {
    private StarterKitHandler() {}

    /**
     * One fixed logger name is shared by every message of both the command and the login path.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("HeavyBulletStarterKit");
    /**
     * Key under which StarterKitSavedData is looked up. A different key finds no stored data, so a
     * new empty grant set is created and every player would receive the kit again.
     */
    private static final String DATA_NAME = "heavybullet_starterkit";

    // ---- Публичный DTO для записи стартовой строки ----
    public record KitEntry(int slot, String itemId, int count) {}

    // ================= Public API для команды =================

    /** Вернуть распарсенный стартовый набор из конфига.
     * Если список пустой или «битый», берётся дефолт; если набор отключён — пустой список.
     */
    public static List<KitEntry> getConfiguredKitParsed() {
        // If reading the config throws, the kit is treated as enabled with the default list. An
        // empty parse result, for example every line malformed, also falls back to the defaults.
        // The enabled flag is applied last, so a disabled kit yields an empty immutable list.
        boolean enabled;
        List<String> raw;
        try {
            enabled = ModConfigHandler.COMMON.starterKitEnabled.get();
            raw = readStarterKitListSafe();
        } catch (Throwable t) {
            enabled = true;
            raw = getDefaultList();
        }
        List<KitEntry> kit = parseConfig(raw);
        if (kit.isEmpty()) kit = parseConfig(getDefaultList());
        if (!enabled) return List.of();
        return kit;
    }

    /**
     * Non-replacing выдача стартового набора (используется командой).
     * Правила:
     * - Ничего не удаляем.
     * - Стаки не больше максимального размера стака предмета.
     * - Если нет места — дропаем остаток рядом с игроком.
     */
    public static void giveKitNonReplacing(ServerPlayer player) {
        // An empty kit (including a disabled one) or a null player does nothing. Example: count
        // 100 with maxStack 64 puts 64 into the entry's slot 5 if it is empty, then 36 into the
        // first empty slot; with no empty slot left, those 36 are dropped instead.
        List<KitEntry> kit = getConfiguredKitParsed();
        if (kit.isEmpty() || player == null) return;

        Inventory inv = player.m_150109_();

        for (KitEntry e : kit) {
            Item item = resolveItem(e.itemId());
            if (item == null) {
                LOGGER.info("StarterKit: item '{}' not found, skip (admin give)", e.itemId());
                continue;
            }

            // Counts and stack limits below 1 are raised to 1, so every loop pass removes at least
            // one item and the loop always ends.
            final int count = Math.max(1, e.count());
            final int maxStack = Math.max(1, item.m_41459_()); // обычно 64
            int remaining = count;

            // Сначала пробуем предпочтительный слот только для первого чанка
            boolean preferredTried = false;

            while (remaining > 0) {
                int chunk = Math.min(remaining, maxStack);
                int targetSlot = -1;

                if (!preferredTried) {
                    preferredTried = true;
                    // Only the first chunk may use the configured slot, and only if it is in range
                    // and empty. A negative or too large slot is not skipped; it just falls
                    // through to the free-slot search.
                    if (e.slot() >= 0 && e.slot() < inv.f_35974_.size() && inv.m_8020_(e.slot()).m_41619_()) {
                        targetSlot = e.slot();
                    }
                }

                // найти любой свободный слот
                if (targetSlot < 0) {
                    for (int i = 0; i < inv.f_35974_.size(); i++) {
                        // Placing a chunk fills the slot, so later scans for the same entry never
                        // pick it again.
                        if (inv.m_8020_(i).m_41619_()) {
                            targetSlot = i;
                            break;
                        }
                    }
                }

                if (targetSlot >= 0) {
                    inv.m_6836_(targetSlot, new ItemStack(item, chunk));
                    remaining -= chunk;
                } else {
                    // нет свободных — дропнем остаток рядом
                    while (remaining > 0) {
                        int dropCount = Math.min(remaining, maxStack);
                        ItemStack drop = new ItemStack(item, dropCount);
                        player.m_36176_(drop, false);
                        remaining -= dropCount;
                    }
                    break; // выходим так как мы уже распределили весь остаток
                }
            }
        }

        inv.m_6596_();
    }

    // ================= Авто-старт (заменяет содержимое слотов набора) =================

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players whose level key equals Level.f_46428_ are handled; a player
        // logging in elsewhere is checked again on a later login.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        ServerLevel level = player.m_284548_();
        if (!level.m_46472_().equals(Level.f_46428_)) return;

        // The grant set comes from that level's saved data, so it is shared by all players
        // regardless of where each one is.
        StarterKitSavedData data = StarterKitSavedData.get(level);
        UUID uuid = player.m_20148_();
        if (data.isGranted(uuid)) return;

        // читаем конфиг безопасно
        boolean enabled;
        List<String> raw;
        try {
            enabled = ModConfigHandler.COMMON.starterKitEnabled.get();
            raw = readStarterKitListSafe();
        } catch (Throwable t) {
            enabled = true;
            raw = getDefaultList();
        }

        // With the kit disabled the player is still marked as granted, so enabling the kit later
        // does not give it to anyone who logged in meanwhile.
        if (!enabled) {
            data.markGranted(uuid);
            data.m_77762_();
            LOGGER.info("Starter kit disabled by config, marking {} ({}) as granted without items",
                    player.m_7755_().getString(), uuid);
            return;
        }

        // Same default fallback as getConfiguredKitParsed. The player is marked granted even if no
        // item resolves and nothing is given.
        List<KitEntry> kit = parseConfig(raw);
        if (kit.isEmpty()) kit = parseConfig(getDefaultList());

        giveStarterKitReplacing(player, kit);

        // Marking comes after giving, so an exception while giving leaves the player unmarked, and
        // the grant is tried again on the next login.
        data.markGranted(uuid);
        data.m_77762_();

        LOGGER.info("Starter kit granted to {} ({}) with {} entries", player.m_7755_().getString(), uuid, kit.size());
    }

    // ---- Выдача авто-старта: первый стак кладётся в заданный слот поверх его содержимого ----
    private static void giveStarterKitReplacing(ServerPlayer player, List<KitEntry> kit) {
        if (kit == null || kit.isEmpty() || player == null) return;

        Inventory inv = player.m_150109_();

        // pendingSlots holds the slots of entries not yet processed. Overflow chunks avoid these
        // slots because the later entry would overwrite whatever was placed there. Each entry
        // removes its own slot from the set before placing.
        Set<Integer> pendingSlots = new HashSet<>();
        for (KitEntry k : kit) pendingSlots.add(k.slot());

        for (KitEntry e : kit) {
            pendingSlots.remove(e.slot());
            Item item = resolveItem(e.itemId());
            if (item == null) {
                LOGGER.info("StarterKit: item '{}' not found, skip", e.itemId());
                continue;
            }
            // Unlike the command path, an out-of-range slot skips the entire entry.
            if (e.slot() < 0 || e.slot() >= inv.f_35974_.size()) {
                LOGGER.info("StarterKit: slot {} out of range for '{}', skipped", e.slot(), e.itemId());
                continue;
            }

            int remaining = Math.max(1, e.count());
            int maxStack = Math.max(1, item.m_41459_());
            boolean first = true;
            // The first chunk always overwrites the configured slot and replaces its previous
            // contents. Later chunks need an empty slot that is not pending, or they are dropped
            // near the player. Example: count 100 and maxStack 64 put 64 into slot 17, then 36
            // into the first empty non-pending slot.
            while (remaining > 0) {
                int chunk = Math.min(remaining, maxStack);
                int slotToUse = -1;
                if (first) {
                    slotToUse = e.slot();
                    first = false;
                } else {
                    for (int i = 0; i < inv.f_35974_.size(); i++) {
                        if (inv.m_8020_(i).m_41619_() && !pendingSlots.contains(i)) {
                            slotToUse = i;
                            break;
                        }
                    }
                }
                ItemStack stack = new ItemStack(item, chunk);
                if (slotToUse >= 0) {
                    inv.m_6836_(slotToUse, stack);
                } else {
                    player.m_36176_(stack, false);
                }
                remaining -= chunk;
            }
        }

        inv.m_6596_();
    }

    // ================= Вспомогательные методы =================

    private static Item resolveItem(String id) {
        // Returns null for null or blank ids, for ids whose ResourceLocation construction throws,
        // and for ids not registered in ForgeRegistries.ITEMS. Surrounding whitespace is trimmed
        // first.
        if (id == null || id.isBlank()) return null;
        try {
            ResourceLocation rl = new ResourceLocation(id.trim());
            return ForgeRegistries.ITEMS.containsKey(rl) ? ForgeRegistries.ITEMS.getValue(rl) : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Безопасно читаем список starterKit из конфига с фолбэком
     * на дефолтные значения, если чтение не удалось или список пуст.
     */
    private static List<String> readStarterKitListSafe() {
        // A value that is not a non-empty list falls back to the defaults, as does a list whose
        // entries are all null or blank after trimming. Other entries are turned into text with
        // String.valueOf, so non-string values are kept.
        Object v;
        try {
            v = ModConfigHandler.COMMON.starterKit.get();
        } catch (Throwable ignored) {
            return getDefaultList();
        }
        if (v instanceof List<?> list && !list.isEmpty()) {
            List<String> out = new ArrayList<>(list.size());
            for (Object o : list) {
                if (o == null) continue;
                String s = String.valueOf(o).trim();
                if (!s.isEmpty()) out.add(s);
            }
            return out.isEmpty() ? getDefaultList() : out;
        }
        return getDefaultList();
    }

    /**
     * Each line must have exactly three parts, 'slot;item_id;count'. Blank lines and lines
     * starting with # are skipped silently; other malformed lines and non-positive counts are
     * logged and skipped. Item ids are not checked here, and negative slots pass through. Example:
     * ' 8;minecraft:apple;16 ' becomes KitEntry(8, "minecraft:apple", 16).
     */
    private static List<KitEntry> parseConfig(List<String> raw) {
        if (raw == null || raw.isEmpty()) return List.of();
        // Keyed by slot, so a later line for the same slot replaces the earlier entry. The entry
        // keeps the list position of the first line for that slot.
        Map<Integer, KitEntry> bySlot = new LinkedHashMap<>();

        for (String line : raw) {
            if (line == null) continue;
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) continue;
            String[] parts = trimmed.split(";");
            if (parts.length != 3) {
                LOGGER.info("StarterKit: invalid line '{}', expected 'slot;item_id;count'", trimmed);
                continue;
            }
            int slot;
            int count;
            String itemId = parts[1].trim();
            try {
                slot = Integer.parseInt(parts[0].trim());
            } catch (NumberFormatException ex) {
                LOGGER.info("StarterKit: invalid slot '{}' in line '{}'", parts[0], trimmed);
                continue;
            }
            try {
                count = Integer.parseInt(parts[2].trim());
            } catch (NumberFormatException ex) {
                LOGGER.info("StarterKit: invalid count '{}' in line '{}'", parts[2], trimmed);
                continue;
            }
            if (count <= 0) {
                LOGGER.info("StarterKit: non-positive count '{}' in line '{}'", count, trimmed);
                continue;
            }

            bySlot.put(slot, new KitEntry(slot, itemId, count));
        }

        return new ArrayList<>(bySlot.values());
    }

    /**
     * Used whenever the config cannot be read or yields no valid entries; each of the ten strings
     * follows the parseConfig format.
     */
    private static List<String> getDefaultList() {
        return List.of(
                "0;pointblank:m9;1",
                "1;sophisticatedbackpacks:backpack;1",
                "2;heavybullet:playerbinding_upgrade;1",
                "3;vc_gliders:paraglider_wood;1",
                "7;marbledsfirstaid:bandaid;8",
                "8;minecraft:apple;16",
                "17;pointblank:ammo9mm;64",
                "26;pointblank:ammo9mm;32",
                "34;marbledsfirstaid:bandages;2",
                "35;minecraft:bread;4"
        );
    }

    // ================= SavedData =================

    public static class StarterKitSavedData extends SavedData {
        /**
         * UUIDs of players who already received the automatic kit or were marked while it was
         * disabled.
         */
        private final Set<UUID> granted = new HashSet<>();

        /**
         * Returns the data stored under DATA_NAME in this level, loading it with load, or creating
         * an empty instance when none exists yet.
         */
        public static StarterKitSavedData get(ServerLevel level) {
            return level.m_8895_().m_164861_(
                    StarterKitSavedData::load,
                    StarterKitSavedData::new,
                    DATA_NAME
            );
        }

        public static StarterKitSavedData load(CompoundTag tag) {
            StarterKitSavedData data = new StarterKitSavedData();
            // Entries that are not valid UUID strings are dropped without logging.
            ListTag list = tag.m_128437_("Granted", 8);
            for (int i = 0; i < list.size(); i++) {
                String s = list.m_128778_(i);
                try {
                    data.granted.add(UUID.fromString(s));
                } catch (Exception ignored) {}
            }
            return data;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            ListTag list = new ListTag();
            for (UUID u : granted) list.add(StringTag.m_129297_(u.toString()));
            tag.m_128365_("Granted", list);
            return tag;
        }

        public boolean isGranted(UUID uuid) { return granted.contains(uuid); }
        /**
         * Adding a UUID that is already present changes nothing; callers in this class follow each
         * call with m_77762_.
         */
        public void markGranted(UUID uuid) { granted.add(uuid); }
    }
}
