package com.misator.heavybullet.backpack.dockyard;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;

/**
 * All state is static and held in plain HashMaps without synchronization, so every caller has to
 * use the same thread.
 */
public class DockyardClientCache {
	/**
	 * This class is for client side caching of slots
	 * Also here goes slots IDs and Names
	 */
	private static final Map<Integer, CompoundTag> slots = new HashMap<>();
    private static final Map<Integer, String> displayNames = new HashMap<>();
    // Persistent ship bindings per slot so they display even without active binding
    private static final Map<Integer, RegisteredShipInfo> registeredShips = new HashMap<>();
    // Slot bindings persist info about a ship even if it is no longer "active"
    private static final Map<Integer, CompoundTag> slotBindings = new HashMap<>();

    private static boolean blockMode = false;
    private static long blockPos = 0L;

    // Client-side cooldown snapshot for global and per-slot lock/share
    private static long globalCooldownUntil = 0L;          // max of all cooldowns in slotBindings
    private static long uiLockUntil = 0L;                  // absolute time (wall-clock ms) until soft-CD
    private static long uiSharedUntil = 0L;                // absolute time until shared action CD
    // Per-action cooldowns (absolute wall-clock ms)
    private static long actionBuildUntil = 0L;
    private static long actionStopUntil = 0L;
    private static long actionPackUntil = 0L;
    private static long actionUnpackUntil = 0L;
    // Backpack actions
    private static long actionBackpackPickUntil = 0L;
    private static long actionBackpackPlaceUntil = 0L;

    // Global process state and status snapshot from server
    private static String statusText = "";
    private static long statusUntil = 0L;
    private static boolean processActive = false;

    // Local-only status for instant feedback before server responds
    private static String localStatusText = "";
    private static long localStatusUntil = 0L;

    public static class RegisteredShipInfo {
        public final long id;
        public final String displayName;
        public final String signame;
        public final double x, y, z;
        public RegisteredShipInfo(long id, String displayName, String signame, double x, double y, double z) {
            this.id = id;
            this.displayName = displayName;
            this.signame = signame;
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    /**
     * Replaces the whole snapshot. Every cooldown, status and process flag is reset and rebuilt
     * only from bindings, so anything missing from the new bindings is cleared. All three maps
     * must be non-null. Entries with non-Integer keys or non-CompoundTag values are still copied,
     * but the loops skip them.
     */
    @SuppressWarnings("unchecked")
    public static void sync(Map newMap, Map newDisplayNames, boolean blockMode, long blockPosLong, Map bindings) {
        slots.clear();
        slots.putAll(newMap);
        displayNames.clear();
        displayNames.putAll(newDisplayNames);
        DockyardClientCache.blockMode = blockMode;
        DockyardClientCache.blockPos = blockPosLong;
        // Update slotBindings BEFORE updating registeredShips/cooldowns
        slotBindings.clear();
        slotBindings.putAll(bindings);
        registeredShips.clear();
        // reset snapshot
        globalCooldownUntil = 0L;
        uiLockUntil = 0L;
        uiSharedUntil = 0L;
        actionBuildUntil = 0L;
        actionStopUntil = 0L;
        actionPackUntil = 0L;
        actionUnpackUntil = 0L;
        actionBackpackPickUntil = 0L;
        actionBackpackPlaceUntil = 0L;
        statusText = "";
        statusUntil = 0L;
        processActive = false;

        // First pass: collect cooldowns and status from slotBindings
        for (Object o : bindings.entrySet()) {
            if (!(o instanceof Map.Entry<?, ?> e)) continue;
            Object val = e.getValue();
            if (!(val instanceof CompoundTag infoTag)) continue;

            if (infoTag.m_128441_("cooldownUntil")) {
                long srvGlobal = infoTag.m_128454_("cooldownUntil");
                // ensure we keep the maximum known global cooldown
                if (srvGlobal > globalCooldownUntil) globalCooldownUntil = srvGlobal;
            }
            if (infoTag.m_128441_("uiLockUntil")) {
                long v = infoTag.m_128454_("uiLockUntil");
                if (v > uiLockUntil) uiLockUntil = v;
            }
            if (infoTag.m_128441_("uiSharedUntil")) {
                long v = infoTag.m_128454_("uiSharedUntil");
                if (v > uiSharedUntil) uiSharedUntil = v;
            }
            if (infoTag.m_128441_("action_build_until")) {
                long v = infoTag.m_128454_("action_build_until");
                if (v > actionBuildUntil) actionBuildUntil = v;
            }
            if (infoTag.m_128441_("action_stop_until")) {
                long v = infoTag.m_128454_("action_stop_until");
                if (v > actionStopUntil) actionStopUntil = v;
            }
            if (infoTag.m_128441_("action_pack_until")) {
                long v = infoTag.m_128454_("action_pack_until");
                if (v > actionPackUntil) actionPackUntil = v;
            }
            if (infoTag.m_128441_("action_unpack_until")) {
                long v = infoTag.m_128454_("action_unpack_until");
                if (v > actionUnpackUntil) actionUnpackUntil = v;
            }
            // Backpack actions
            if (infoTag.m_128441_("action_backpack_pick_until")) {
                long v = infoTag.m_128454_("action_backpack_pick_until");
                if (v > actionBackpackPickUntil) actionBackpackPickUntil = v;
            }
            if (infoTag.m_128441_("action_backpack_place_until")) {
                long v = infoTag.m_128454_("action_backpack_place_until");
                if (v > actionBackpackPlaceUntil) actionBackpackPlaceUntil = v;
            }

             // Status string
            if (infoTag.m_128441_("statusText") && infoTag.m_128441_("statusUntil")) {
                long untilAbs = infoTag.m_128454_("statusUntil");
                // Choose the latest
                if (untilAbs > statusUntil) {
                    statusUntil = untilAbs;
                    statusText = infoTag.m_128461_("statusText");
                }
            }
             // Process active flag
            if (infoTag.m_128441_("processActive") && infoTag.m_128471_("processActive")) {
                // The process counts as active if any single binding reports it.
                processActive = true;
            }
        }

        // Build registeredShips from slots
        for (Object o : newMap.entrySet()) {
            if (!(o instanceof Map.Entry<?, ?> e)) continue;
            Object k = e.getKey();
            if (!(k instanceof Integer slot)) continue;
            Object v = e.getValue();
            if (!(v instanceof CompoundTag tag)) continue;

            if (tag.m_128441_("vs_ship_id")) {
                long id = tag.m_128454_("vs_ship_id");
                // Resolve display/sig strictly from in-memory cache snapshots (newMap + newDisplayNames)
                Object dname = newDisplayNames.getOrDefault(slot, "SET SHIP NAME");
                // Falls back to the placeholder both when the key is missing and when the stored
                // value is null.
                String disp = Objects.toString(dname, "SET SHIP NAME");
                String sig = tag.m_128441_("vs_ship_name") ? sanitizeSigname(tag.m_128461_("vs_ship_name")) : "";
                // When vs_ship_name is absent or sanitizes to blank, the signature falls back to
                // the slug taken from vlib_path.
                if ((sig == null || sig.isBlank()) && tag.m_128441_("vlib_path")) {
                    sig = extractSlugFromVlibPath(tag.m_128461_("vlib_path"));
                }
                double x = tag.m_128441_("coord_x") ? tag.m_128459_("coord_x") : 0.0;
                double y = tag.m_128441_("coord_y") ? tag.m_128459_("coord_y") : 0.0;
                double z = tag.m_128441_("coord_z") ? tag.m_128459_("coord_z") : 0.0;
                registeredShips.put(slot, new RegisteredShipInfo(id, disp, sig, x, y, z));
            }
        }

        // For ships that are not currently in slots but still have a binding, show them from slotBindings (fallback only)
        for (Object o : slotBindings.entrySet()) {
            if (!(o instanceof Map.Entry<?, ?> e)) continue;
            Object sk = e.getKey();
            if (!(sk instanceof Integer slot)) continue;
            Object sval = e.getValue();
            if (!(sval instanceof CompoundTag infoTag)) continue;
            long id = infoTag.m_128441_("id") ? infoTag.m_128454_("id") : 0L;
            String disp = infoTag.m_128441_("displayName") ? infoTag.m_128461_("displayName") : "SET SHIP NAME";
            String sig = infoTag.m_128441_("signame") ? sanitizeSigname(infoTag.m_128461_("signame")) : "";
            double x = infoTag.m_128441_("x") ? infoTag.m_128459_("x") : 0.0;
            double y = infoTag.m_128441_("y") ? infoTag.m_128459_("y") : 0.0;
            double z = infoTag.m_128441_("z") ? infoTag.m_128459_("z") : 0.0;
            // Only add if not already present
            if (!slots.containsKey(slot) && id != 0L) {
                registeredShips.put(slot, new RegisteredShipInfo(id, disp, sig, x, y, z));
            }
        }
    }

    /**
     * Passing an empty bindings map clears all cooldowns and status, and drops every ship that
     * exists only through a binding.
     */
    public static void sync(Map newMap, Map newDisplayNames, boolean blockMode, long blockPosLong) {
        // Overload without bindings
        sync(newMap, newDisplayNames, blockMode, blockPosLong, new HashMap());
    }

    public static boolean hasShipInSlot(int slot) {
    	return slots.containsKey(slot);
    }
    
    /**
     * While a ship is in the slot, displayNames decides the name even if registeredShips holds a
     * different one.
     */
    public static String getDisplayName(int slot) {
    	// Показываем имя как в бэкапке: только изменяемое displayName
        if (hasShipInSlot(slot)) {
            Object v = displayNames.getOrDefault(slot, "SET SHIP NAME");
            return Objects.toString(v, "SET SHIP NAME");
        }
        // If no ship is present, show last known display name for this slot (cached in registeredShips)
        RegisteredShipInfo info = registeredShips.get(slot);
        return (info != null) ? info.displayName : "SET SHIP NAME";
    }

    /**
     * The order matches sync: vs_ship_name first, then the vlib_path slug, then registeredShips
     * when the slot is empty.
     */
    public static String getSignatureName(int slot) {
        if (hasShipInSlot(slot)) {
            CompoundTag tag = slots.get(slot);
            if (tag == null) return "";
            String sig = tag.m_128441_("vs_ship_name") ? sanitizeSigname(tag.m_128461_("vs_ship_name")) : "";
            if ((sig == null || sig.isBlank()) && tag.m_128441_("vlib_path")) {
                sig = extractSlugFromVlibPath(tag.m_128461_("vlib_path"));
            }
            return sanitizeSigname(sig);
        }
        RegisteredShipInfo info = registeredShips.get(slot);
        return ( info != null) ? sanitizeSigname(info.signame ) : "";
    }

    public static long getShipId(int slot) {
    	if (hasShipInSlot(slot)) {
            CompoundTag tag = slots.get(slot);
            if (tag == null) return 0L;
            if (tag.m_128441_("vs_ship_id")) {
                return tag.m_128454_("vs_ship_id");
            }
            return 0L;
        }
        // If no ship is present, show last known ship id for this slot (cached in registeredShips)
        RegisteredShipInfo info = registeredShips.get(slot);
        return (info != null) ? info.id : 0L;
    }

    public static RegisteredShipInfo getRegisteredShipInfo(int slot) {
        return registeredShips.get(slot);
    }

    /**
     * The local name changes before the server answers. The server may reject it for a cooldown, a
     * placeholder or a duplicate, and the next sync then overwrites it.
     */
    public static void updateDisplayName(int slot, String newName) {
        displayNames.put(slot, newName);
        // Отправляем новое имя серверу
        DockyardClientNameEditPacket.send(slot, newName);
    }
    
    /**
     * Sends shipId 0 when no registered info exists for the slot. Mass and noticeability stay in
     * slotBindings until the next sync.
     */
    public static void unregisterShip(int slot) {

        RegisteredShipInfo info = registeredShips.get(slot);
        long shipId = info != null ? info.id : 0L;

        registeredShips.remove(slot);

        displayNames.put(slot, "SET SHIP NAME");

        // Тут и отправляем серверу, а дальше уже считаем, что отправка отработала как надо
        DockyardClientUnregisterPacket.send(slot, shipId);
    }

    public static boolean getBlockMode() {
    	return blockMode;
    }
    
    public static long getBlockPos() {
    	return blockPos;
    }

    // Return cached ship mass for slot, -1 if unknown
    public static double getShipMass(int slot) {
        CompoundTag info = slotBindings.get(slot);
        if (info != null && info.m_128441_("mass")) {
            double m = info.m_128459_("mass");
            // A zero or negative stored mass is reported as -1, the same as a missing value.
            return (m > 0.0) ? m : -1.0;
        }
        return -1.0;
    }

    // Return cached ship noticeability for slot, -1 if unknown
    public static double getShipNoticeability(int slot) {
        CompoundTag info = slotBindings.get(slot);
        if (info != null && info.m_128441_("noticeability")) {
            double n = info.m_128459_("noticeability");
            // A zero or negative noticeability is reported as -1, the same as a missing value.
            return (n > 0.0) ? n : -1.0;
        }
        return -1.0;
    }

    // Getters for cooldown snapshot
    public static long getGlobalCooldownUntil() { return globalCooldownUntil; }
    public static long getUiLockUntil() { return uiLockUntil; }
    public static long getUiSharedUntil() { return uiSharedUntil; }
    /**
     * These are absolute times taken from server tags and compared with the local wall clock.
     */
    public static boolean isUiLockedNow() { return System.currentTimeMillis() < uiLockUntil; }
    public static boolean isUiSharedCooldownNow() { return System.currentTimeMillis() < uiSharedUntil; }
    public static boolean isProcessActive() { return processActive; }

    // Action-specific cooldown end time
    public static long getActionCooldownUntil(String actionId) {
        if (actionId == null) return 0L;
        return switch (actionId) {
            case "build" -> actionBuildUntil;
            case "stop" -> actionStopUntil;
            case "pack" -> actionPackUntil;
            case "unpack" -> actionUnpackUntil;
            // Backpack actions
            case "backpack_pick" -> actionBackpackPickUntil;
            case "backpack_place" -> actionBackpackPlaceUntil;
            default -> 0L;
        };
    }
    public static boolean isActionLockedNow(String actionId) {
        long until = getActionCooldownUntil(actionId);
        // A value of 0 means no cooldown. This also covers unknown or null action ids.
        return until > 0L && System.currentTimeMillis() < until;
    }

    // Local status set by UI before server updates
    public static void setLocalStatus(String text, long ttlMs) {
        localStatusText = text == null ? "" : text;
        // The TTL is raised to at least 500 ms. For example, ttlMs 0 still shows the text for half
        // a second.
        localStatusUntil = System.currentTimeMillis() + Math.max(500L, ttlMs);
    }
    // Return local status if active; else return server status if still active
    public static String getStatusText() {
        long now = System.currentTimeMillis();
        if (localStatusUntil > now && localStatusText != null && !localStatusText.isBlank()) {
            return localStatusText;
        }
        if (statusUntil > now && statusText != null && !statusText.isBlank()) {
            return statusText;
        }
        return "";
    }
    // Нормализует сигнатурное имя в слаг; null даёт пустую строку
    private static String sanitizeSigname(String s) {
        if (s == null) return "";
        return DockyardUpgradeLogic.sanitizeSlug(s);
    }

    // Удобный хелпер для извлечения слага из vlib_path
    private static String extractSlugFromVlibPath(String vlibPath) {
        // Any exception from sanitizing gives an empty slug, so the callers in sync and
        // getSignatureName never throw here.
        try {
            return DockyardUpgradeLogic.sanitizeSlug(vlibPath);
        } catch (Exception e) {
            return "";
        }
    }
}
