/*
 * Client-side radar display state: it caches the latest ship and player lists, the active radar
 * block position and a locked radar interface stack, and decides what the 3D RadarMarker renderer
 * and RadarJourneyMapPlugin are given. updateShipAndPlayerMarkers is the main entry: it filters
 * and deduplicates incoming ships, caches them, then branches on the global scan mode, interface
 * energy, UUID binding and the radar block's POWERED state into an active, passive or
 * interface-only path. clientRadarTick revalidates the locked interface each tick and forces the
 * mode to OFF when no charged match remains. All state is static and shared across these calls,
 * and forceRadarUpdate replays the cached lists through the same pipeline.
 */
package com.misator.heavybullet.radar;

import com.misator.heavybullet.ModBlocks;
import com.misator.heavybullet.ModItems;
import com.misator.heavybullet.item.RadarInterfaceItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4dc;
import org.joml.Vector3d;
import org.joml.primitives.AABBic;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.valkyrienskies.core.api.ships.Ship;
import org.valkyrienskies.core.internal.world.VsiClientShipWorld;
import org.valkyrienskies.mod.common.IShipObjectWorldClientProvider;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;

public class RadarClient {
    private static final Logger logger = LoggerFactory.getLogger(RadarClient.class);
    /**
     * Joined with a ship id to form the plugin marker key, so ship 42 becomes "ship_42" in
     * removeShipMarker.
     */
    private static final String SHIP_MARKER_PREFIX = "ship_";
    /**
     * Marker key for the radar block itself, added by activateRadar.
     */
    private static final String RADAR_MARKER_ID = "radar_block";

    /**
     * Ship ids with a map marker; each update path removes ids missing from its own filtered set,
     * and clearAllShipMarkers empties it.
     */
    private static final Map<Long, BlockPos> activeShipMarkers = new HashMap<>();
    /**
     * Set by activateRadar and nulled by deactivateRadar; while null, isRadarBlockAvailable and
     * isRadarBlockPowered return false, which blocks both active and passive rendering.
     */
    private static BlockPos activeRadarPos = null;
    private static boolean radarActive = false;
    /**
     * Depth-filtered, per-id deduplicated ships from the latest update; every rendering path reads
     * from it and forceRadarUpdate feeds it back in.
     */
    private static List<RadarBlock.ShipData> lastShips = Collections.emptyList();
    // кэшированный список игроков
    public static List<RadarBlock.PlayerRadarData> lastPlayers = Collections.emptyList();

    // кэш UUID игроков
    private static Set<UUID> visibleRadarPlayerUUIDsCache = Collections.emptySet();

    /**
     * Builds a new set rather than mutating the old one, so a caller holding an earlier set keeps
     * that snapshot; direct writes to the public lastPlayers are not reflected until this runs
     * again.
     */
    private static void updateVisibleRadarPlayerUUIDsCache() {
        if (lastPlayers == null) {
            visibleRadarPlayerUUIDsCache = Collections.emptySet();
        } else {
            // Players sharing a UUID collapse to one entry.
            visibleRadarPlayerUUIDsCache = lastPlayers.stream()
                .map(p -> p.uuid)
                .collect(Collectors.toSet());
        }
    }

    // быстрый доступ к списку видимых игроков (UUID)
    public static Set<UUID> getVisibleRadarPlayerUUIDs() {
        // Reflects lastPlayers only as of the last updateShipAndPlayerMarkers call.
        return visibleRadarPlayerUUIDsCache;
    }

    /**
     * Millisecond timestamp for the 500 ms throttle in the interface-only path; starting at 0
     * means the first call always runs.
     */
    private static long lastRegisteredShipsUpdate = 0;
    /**
     * Filtered list from the passive or interface-only path, whichever ran last.
     */
    private static List<RadarBlock.ShipData> lastRegisteredShips = Collections.emptyList();
    /**
     * True after a path ends by showing markers, false after one clears them.
     */
    private static boolean lastMarkersVisible = false;
    /**
     * Ships below this height are dropped in every filter; the test is strict, so y = -800 is kept
     * and y = -800.5 is dropped.
     */
    private static final double MIN_SHIP_Y = -800.0;
    /**
     * Rebuilt from the registered entries of lastShips on each active-mode update.
     */
    private static Set<Long> registeredShipIds = new HashSet<>();

    /**
     * Centre of the radar block box; while null, updateRadarMarkersForAll draws no 3D boxes at
     * all.
     */
    private static Vec3 lastRadarWorldPos = null;

    // --- RADAR INTERFACE INTEGRATION ---
    private static ItemStack activeRadarInterface = ItemStack.f_41583_;
    // Track where the active radar interface is located (Curios slot index or -1 for inventory)
    private static int activeRadarSlotCurios = -1;
    /**
     * True only after a successful tryActivateRadarInterfaceForMode, cleared whenever the cached
     * stack is dropped.
     */
    private static boolean radarInterfaceLocked = false;

    // Find first Curios or inventory radar with energy (for sticky lock)
    public static ItemStack findFirstRadarWithEnergy(Player player) {
        // Curios first
        final int[] indexHolder = new int[]{0};
        // indexHolder counts findCurios results examined, so activeRadarSlotCurios is the position
        // in that result list, not a slot id; a charged stack found as the third result gives 2.
        for (SlotResult slot : CuriosApi.getCuriosHelper().findCurios(player, stack ->
            stack.m_41720_() == ModItems.RADAR_INTERFACE.get())) {
            ItemStack stack = slot.stack();
            // The predicate already narrows by item; this repeats the type check and also skips
            // stacks for which m_41619_ is true.
            if (!stack.m_41619_() && stack.m_41720_() instanceof RadarInterfaceItem) {
                // Stacks reporting zero or negative energy are passed over, so a drained interface
                // in Curios lets a charged one in the inventory win.
                if (RadarInterfaceItem.getEnergyStored(stack) > 0) {
                    // Remember the Curios index
                    activeRadarSlotCurios = indexHolder[0];
                    return stack;
                }
            }
            // Advanced only for results that were not chosen, keeping the index aligned with the
            // result order.
            indexHolder[0]++;
        }

        // Inventory fallback
        for (ItemStack stack : player.m_150109_().f_35974_) {
            // The inventory list f_35974_ is scanned in order and the first charged
            // RadarInterfaceItem wins; -1 marks that the choice came from the inventory.
            if (!stack.m_41619_() && stack.m_41720_() instanceof RadarInterfaceItem) {
                if (RadarInterfaceItem.getEnergyStored(stack) > 0) {
                    activeRadarSlotCurios = -1;
                    return stack;
                }
            }
        }

        // Callers detect failure by testing the returned f_41583_ with m_41619_.
        activeRadarSlotCurios = -1;
        return ItemStack.f_41583_;
    }

    // Attempt to activate a radar when the player selects a radar mode.
    // Locks the resolved radar instance.
    public static boolean tryActivateRadarInterfaceForMode(RadarScanMode newMode) {
        // newMode does not affect the outcome; success depends only on finding a charged
        // interface.
        Player player = Minecraft.m_91087_().f_91074_;
        // Without a player nothing is changed, so any existing lock stays.
        if (player == null) return false;
        ItemStack found = RadarClient.findFirstRadarWithEnergy(player);
        if (!found.m_41619_()) {
            // Locks this exact stack reference; energy on it is what hasRadarInterfaceWithEnergy
            // reads until validation replaces it.
            activeRadarInterface = found;
            radarInterfaceLocked = true;
            return true;
        }
        // A failed activation also clears any earlier lock.
        activeRadarInterface = ItemStack.f_41583_;
        radarInterfaceLocked = false;
        return false;
    }

    /**
     * Validate cached active radar interface by looking it up again in Curios or inventory.
     * If no radar with energy is found, drop to OFF.
     */
    private static void validateActiveRadarInterface() {
        Minecraft mc = Minecraft.m_91087_();
        // Returns without touching the lock when the client or the player in f_91074_ is missing.
        if (mc == null || mc.f_91074_ == null) return;
        // When m_21224_ reports true for the player, validation is skipped and the lock is kept.
        if (mc.f_91074_.m_21224_()) return;

        // If current mode is OFF, do not auto-activate anything and clear any stale locked radar state.
        RadarScanMode mode = PlatformEventListener.getGlobalRadarMode();
        // OFF never auto-activates; it only clears the lock.
        if (mode == RadarScanMode.OFF) {
            radarInterfaceLocked = false;
            activeRadarInterface = ItemStack.f_41583_;
            return;
        }

        // A bound reference matches only the stack with the same UUID, wherever it now sits (a
        // bound interface moved from inventory to Curios still matches); an unbound one matches
        // any charged interface.
        ItemStack found = findMatchingRadarInInventory(mc.f_91074_, activeRadarInterface);
        // Energy is checked after matching because UUID matching ignores energy, so a bound but
        // drained interface is rejected here.
        int energyCheck = RadarInterfaceItem.getEnergyStored(found);

        if (found.m_41619_() || energyCheck <= 0) {
            // No usable radar: if mode is active, disable it
            if (PlatformEventListener.getGlobalRadarMode() != RadarScanMode.OFF) {
                PlatformEventListener.setGlobalRadarMode(RadarScanMode.OFF);
                RadarJourneyMapPlugin.setCurrentScanMode(RadarScanMode.OFF);
                RadarJourneyMapPlugin.validateMarkers();
                forceRadarUpdate();
            }

            // Always deactivate and clear per-block state
            deactivateRadar();

            // Clear the locked radar reference.
            activeRadarInterface = ItemStack.f_41583_;
            radarInterfaceLocked = false;
            return;
        }

        // Found matching radar, update cached reference
        activeRadarInterface = found;
    }

    // Find matching radar in Curios first then inventory. If reference has UUID use NBT compare,
    // otherwise fallback to first available radar with energy.
    private static ItemStack findMatchingRadarInInventory(Player player, ItemStack reference) {
        // A null player yields f_41583_, which the caller treats as no usable radar.
        if (player == null) return ItemStack.f_41583_;
        // Decides between UUID matching and first-charged matching for both scans below.
        boolean refHasUUID = hasBoundUUID(reference);

        // Check Curios
        for (SlotResult slot : CuriosApi.getCuriosHelper()
                .findCurios(player, stack -> stack.m_41720_() == ModItems.RADAR_INTERFACE.get())) {
            ItemStack stack = slot.stack();
            if (stack.m_41619_() || !(stack.m_41720_() instanceof RadarInterfaceItem)) continue;
            // Unbound reference: the first charged stack wins, like findFirstRadarWithEnergy but
            // without updating activeRadarSlotCurios; with a UUID, energy is ignored here.
            if (!refHasUUID) {
                // No UUID in reference -> return first available radar with energy
                if (RadarInterfaceItem.getEnergyStored(stack) > 0) return stack;
            } else if (compareRadarNBT(stack, reference)) {
                return stack;
            }
        }

        // Check inventory
        for (ItemStack stack : player.m_150109_().f_35974_) {
            // Same rules as the Curios scan, which runs first and so takes precedence when both
            // hold a match.
            if (stack.m_41619_() || !(stack.m_41720_() instanceof RadarInterfaceItem)) continue;
            if (!refHasUUID) {
                if (RadarInterfaceItem.getEnergyStored(stack) > 0) return stack;
            } else if (compareRadarNBT(stack, reference)) {
                return stack;
            }
        }

        return ItemStack.f_41583_;
    }

    // Compare radar NBT (UUID). Prefer binary UUID then string
    private static boolean compareRadarNBT(ItemStack stackA, ItemStack stackB) {
        // Empty stacks never match, so an empty reference always gives false.
        if (stackA.m_41619_() || stackB.m_41619_()) return false;
        // Stacks of different items never match, even with equal UUIDs.
        if (stackA.m_41720_() != stackB.m_41720_()) return false;
        CompoundTag tagA = stackA.m_41783_();
        CompoundTag tagB = stackB.m_41783_();
        if (tagA == null || tagB == null) return false;
        // The binary key is compared only when both tags have it; if only one does, or reading
        // throws, comparison falls through to the string key.
        try {
            if (tagA.m_128403_("RadarUUID") && tagB.m_128403_("RadarUUID")) {
                return tagA.m_128342_("RadarUUID").equals(tagB.m_128342_("RadarUUID"));
            }
        } catch (Throwable ignored) {}
        String uuidStrA = tagA.m_128461_("RadarUUIDStr");
        String uuidStrB = tagB.m_128461_("RadarUUIDStr");
        // A blank string on stackA gives false, so two stacks that both lack the string key do not
        // match; the comparison ignores case.
        return uuidStrA != null && !uuidStrA.isBlank() && uuidStrA.equalsIgnoreCase(uuidStrB);
    }

    // Check whether an ItemStack has any UUID marker in NBT
    private static boolean hasBoundUUID(ItemStack stack) {
        // Null or empty stacks count as unbound, which sends findMatchingRadarInInventory into
        // first-charged matching.
        if (stack == null || stack.m_41619_()) return false;
        CompoundTag t = stack.m_41783_();
        if (t == null) return false;
        try {
            if (t.m_128403_("RadarUUID")) return true;
        } catch (Throwable ignored) {}
        // The string key counts only when non-blank.
        String s = t.m_128461_("RadarUUIDStr");
        return s != null && !s.isBlank();
    }

    /**
     * Periodic client-side radar validation, performed in PASSIVE and ACTIVE modes.
     */
    public static void clientRadarTick() {
        // Only PASSIVE and ACTIVE trigger validation; in OFF the cached stack is left untouched
        // here.
        RadarScanMode mode = PlatformEventListener.getGlobalRadarMode();
        if (mode == RadarScanMode.PASSIVE || mode == RadarScanMode.ACTIVE) {
            validateActiveRadarInterface();
        }
    }

    // Get the currently active radar interface, or empty
    public static ItemStack getActiveRadarInterface() {
        // May be f_41583_ when nothing is locked.
        return activeRadarInterface;
    }

    // Check if player has radar interface with energy (passive/active mode available)
    public static boolean hasRadarInterfaceWithEnergy() {
        ItemStack stack = getActiveRadarInterface();
        // Reads energy from the cached reference without searching again, so a moved or swapped
        // stack is noticed only when validation replaces the reference.
        return !stack.m_41619_() && RadarInterfaceItem.getEnergyStored(stack) > 0;
    }
    
    // Helper: extract radar UUID from an ItemStack (binary or string). Returns null if not present
    private static UUID readRadarUUIDFromStack(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return null;
        CompoundTag tag = stack.m_41783_();
        if (tag == null) return null;
        try {
            // The binary key takes precedence; the string key is read only when it is absent or
            // reading it throws.
            if (tag.m_128403_("RadarUUID")) {
                return tag.m_128342_("RadarUUID");
            }
        } catch (Throwable ignored) {
        }
        try {
            // A malformed string makes UUID.fromString throw, which is caught and gives null.
            String s = tag.m_128461_("RadarUUIDStr");
            if (s != null && !s.isBlank()) return UUID.fromString(s);
        } catch (Throwable ignored) {}
        return null;
    }
    
    /**
     * Unlike hasRadarInterfaceWithEnergy this searches afresh and ignores energy; any interface
     * carrying a readable UUID counts as bound.
     */
    public static boolean playerHasBoundRadarInterface() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null) return false;
        
        // Check Curios slots (binary or string UUID)
        for (SlotResult slot : CuriosApi.getCuriosHelper()
                .findCurios(mc.f_91074_, s -> s.m_41720_() == ModItems.RADAR_INTERFACE.get())) {
            // The Curios predicate already limits results to RADAR_INTERFACE stacks.
            UUID uuid = readRadarUUIDFromStack(slot.stack());
            if (uuid != null) return true;
        }
        
        // Check player's regular inventory
        for (ItemStack s : mc.f_91074_.m_150109_().f_35974_) {
            if (s.m_41619_()) continue;
            // The inventory scan requires the exact RADAR_INTERFACE item, while the other
            // inventory searches accept any RadarInterfaceItem instance.
            if (s.m_41720_() != ModItems.RADAR_INTERFACE.get()) continue;
            UUID uuid = readRadarUUIDFromStack(s);
            if (uuid != null) return true;
        }
        
        return false;
    }
    
    /**
     * Same test as hasRadarInterfaceWithEnergy, against the cached reference.
     */
    public static boolean playerHasRadarInterface() {
        return hasRadarInterfaceWithEnergy();
    }
    
    // Проверяет, что блок радара существует на активной позиции
    public static boolean isRadarBlockAvailable() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91073_ == null) return false;
        BlockPos pos = getActiveRadarPos();
        if (pos == null) return false;
        // Проверяем, что чанк загружен и блок существует
        if (!mc.f_91073_.m_46749_(pos)) return false;
        return mc.f_91073_.m_8055_(pos).m_60734_() == ModBlocks.RADAR.get();
    }

    // Проверяет реально ли питается радар через POWERED блок-стейт
    public static boolean isRadarBlockPowered() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91073_ == null) return false;
        BlockPos pos = getActiveRadarPos();
        if (pos == null) return false;
        if (!mc.f_91073_.m_46749_(pos)) return false;
        BlockState state = mc.f_91073_.m_8055_(pos);
        // Both checks are needed: a different block at the position, or the radar block with
        // POWERED false, both give false.
        return state.m_60734_() == ModBlocks.RADAR.get() && state.m_61143_(RadarBlock.POWERED);
    }

    public static BlockPos getActiveRadarPos() {
        return activeRadarPos;
    }
    
    /**
     * A later call replaces activeRadarPos and adds the marker under the same RADAR_MARKER_ID with
     * colour 0x2196F3.
     */
    public static void activateRadar(BlockPos radarPos) {
        radarActive = true;
        activeRadarPos = radarPos;
        RadarJourneyMapPlugin.addShipMarker(RADAR_MARKER_ID, "Radar", radarPos, 0x2196F3);
    }

    public static void deactivateRadar() {
        radarActive = false;
        // Plugin ship markers are removed here only when a radar was active; clearAllShipMarkers
        // below removes them again unconditionally.
        if (activeRadarPos != null) {
            RadarJourneyMapPlugin.removeAllShipMarkers();
            activeRadarPos = null;
        }
        clearAllShipMarkers();
        // --- Clear 3D box radar markers ---
        if (RadarMarker.INSTANCE != null) {
            // An empty list is how the 3D renderer is told to drop every box.
            RadarMarker.INSTANCE.updateRadarMarkers(new ArrayList<>());
        }
        // Remove all radar markers from JourneyMap hook
        RadarJourneyMapPlugin.removeAllRadarMarkers();
        // Keeps updateRadarMarkersForAll from drawing boxes until a new position is supplied.
        lastRadarWorldPos = null;
    }

    /**
     * Clears both display layers and the id map, so nothing remains for later stale-id removal.
     */
    private static void clearAllShipMarkers() {
        RadarJourneyMapPlugin.removeAllShipMarkers();
        activeShipMarkers.clear();
        if (RadarMarker.INSTANCE != null) {
            RadarMarker.INSTANCE.updateRadarMarkers(new ArrayList<>());
        }
        RadarJourneyMapPlugin.removeAllRadarMarkers();
        lastMarkersVisible = false;
    }

    /**
     * Caches the incoming data first, then clears, shows or throttles markers depending on
     * interface energy, mode and block power; the caches are updated even when the method returns
     * early.
     */
    public static void updateShipAndPlayerMarkers(List<RadarBlock.ShipData> ships, Vec3 radarWorldPos, List<RadarBlock.PlayerRadarData> players) {
        // Guarantees RadarMarker.INSTANCE exists before the branches below, so their null checks
        // pass along this path.
        ensureRadarMarkerInstance();

        Map<Long, RadarBlock.ShipData> shipById = new HashMap<>();
        for (RadarBlock.ShipData shipData : ships) {
            if (shipData.y < MIN_SHIP_Y) continue;
            // Per id the first entry is kept unless a later one is registered: [5 unregistered, 5
            // registered "Alpha"] keeps Alpha, and of two registered entries the later wins.
            if (!shipById.containsKey(shipData.id) || shipData.isRegisteredForPlayer) {
                shipById.put(shipData.id, shipData);
            }
        }
        // Built from HashMap values, so the incoming order is not kept.
        lastShips = new ArrayList<>(shipById.values());
        // Stored even when null, as the single-argument updateShipMarkers passes, which suppresses
        // all 3D boxes later.
        lastRadarWorldPos = radarWorldPos;
        if (players != null) {
            // Copied so later changes to the caller's list do not affect the cache.
            lastPlayers = new ArrayList<>(players); // ensure all players are kept
        } else {
            lastPlayers = Collections.emptyList();
        }
        // Refreshed before any early return, so visible UUIDs follow the latest data even when
        // nothing is drawn.
        updateVisibleRadarPlayerUUIDsCache();

        // Require an installed Radar Interface with energy for active/passive operation.
        boolean hasEnergyNow = hasRadarInterfaceWithEnergy();
        // Clears both layers but keeps lastShips and activeShipMarkers, so a later
        // forceRadarUpdate can redraw once energy returns.
        if (!hasEnergyNow) {
            // No interface (or no energy on the selected interface) - force OFF behavior
            if (RadarMarker.INSTANCE != null) RadarMarker.INSTANCE.updateRadarMarkers(new ArrayList<>());
            RadarJourneyMapPlugin.removeAllShipMarkers();
            RadarJourneyMapPlugin.removeAllRadarMarkers();
            lastMarkersVisible = false;
            return;
        }

        // --- Removal of markers for ships no longer in the pool ---
        Set<Long> validIds = new HashSet<>(shipById.keySet());
        // Ids no longer in the filtered incoming set lose their map markers before any
        // mode-specific drawing.
        Set<Long> markersToRemove = new HashSet<>();
        for (Long markerId : activeShipMarkers.keySet()) {
            if (!validIds.contains(markerId)) {
                markersToRemove.add(markerId);
            }
        }
        for (Long markerId : markersToRemove) {
            removeShipMarker(markerId);
        }

        RadarScanMode mode = PlatformEventListener.getGlobalRadarMode();
        // OFF clears everything even though energy is present.
        if (mode == RadarScanMode.OFF) {
            clearAllShipMarkers();
            lastMarkersVisible = false;
            return;
        }

        // PASSIVE и ACTIVE с незапитанным блоком обновляются только через Interface
        boolean powered = isRadarBlockPowered();
        // Modes other than PASSIVE and ACTIVE always enter; PASSIVE and ACTIVE enter only when the
        // block is powered, and otherwise fall to the interface-only path below.
        if ((mode != RadarScanMode.PASSIVE && mode != RadarScanMode.ACTIVE) || powered) {
            // The passive path does its own filtering and plugin call, so the active steps below
            // must not also run.
            if (mode == RadarScanMode.PASSIVE) {
                updateRegisteredAndDetectedEnemyMarkersPassive();
                return; // already updated markers
            }

            // === ACTIVE MODE: показываем все корабли, но только если есть блок + плата ===
            registeredShipIds.clear();
            // Registered ids are recorded on every active update, before the preconditions are
            // checked.
            for (RadarBlock.ShipData shipData : lastShips) {
                if (shipData.isRegisteredForPlayer) {
                    registeredShipIds.add(shipData.id);
                }
            }

            // Active display also needs a bound interface and the radar block present at
            // activeRadarPos.
            boolean activePreconditionsOk = playerHasBoundRadarInterface() && isRadarBlockAvailable();
            if (!activePreconditionsOk) {
                if (RadarMarker.INSTANCE != null) RadarMarker.INSTANCE.updateRadarMarkers(new ArrayList<>());
                RadarJourneyMapPlugin.removeAllShipMarkers();
                RadarJourneyMapPlugin.removeAllRadarMarkers();
                lastMarkersVisible = false;
                return;
            }

            // updateRadarMarkersForAll ends with its own plugin call; the next line sends
            // lastShips afterwards, so this list is the last one the plugin receives.
            updateRadarMarkersForAll();
            // Sent even when updateRadarMarkersForAll returned early for a null lastRadarWorldPos,
            // so map markers can appear without 3D boxes.
            RadarJourneyMapPlugin.showCustomShipMarkers(lastShips, lastPlayers); // --- ALWAYS pass all players
            lastMarkersVisible = true;
            return;
        }

        // === Radar block unpowered: Interface-based update only ===
        updateRegisteredShipMarkersInterfaceOnly();
    }

    /**
     * Keeps the cached player list while replacing ships and position.
     */
    public static void updateShipMarkers(List<RadarBlock.ShipData> ships, Vec3 radarWorldPos) {
        // --- ВСЕГДА обновляем и lastShips, и lastRadarWorldPos для радарного рендера в мире ---
        updateShipAndPlayerMarkers(ships, radarWorldPos, lastPlayers);
    }

    /**
     * Passes a null position, so this update draws no 3D boxes in the active or passive paths.
     */
    public static void updateShipMarkers(List<RadarBlock.ShipData> ships) {
        updateShipAndPlayerMarkers(ships, null, lastPlayers);
    }

    /**
     * Passive view: only the player's registered ships plus unregistered ships named ENEMY.
     */
    private static void updateRegisteredAndDetectedEnemyMarkersPassive() {
        // требуем питание блока для пассивного режима
        boolean powered = isRadarBlockPowered();
        // An unpowered block clears both layers instead of showing registered ships.
        if (!powered) {
            clearAllShipMarkers();
            lastMarkersVisible = false;
            return;
        }

        // === PASSIVE MODE: Показываем метки зарегистрированных кораблей + обнаруженных ENEMY радаром ===
        Map<Long, RadarBlock.ShipData> shipById = new HashMap<>();
        for (RadarBlock.ShipData shipData : lastShips) {
            // The name test is exact and case-sensitive, so an unregistered ship named "enemy" is
            // not shown.
            boolean isDetectedEnemy = !shipData.isRegisteredForPlayer && "ENEMY".equals(shipData.name);
            if (shipData.y < MIN_SHIP_Y) continue;
            if (shipData.isRegisteredForPlayer || isDetectedEnemy) {
                shipById.put(shipData.id, shipData);
            }
        }
        // Unlike the main filter, a later entry for an id always replaces an earlier one here.
        lastRegisteredShips = new ArrayList<>(shipById.values());

        Set<Long> validIds = new HashSet<>(shipById.keySet());
        Set<Long> markersToRemove = new HashSet<>();
        for (Long markerId : activeShipMarkers.keySet()) {
            if (!validIds.contains(markerId)) {
                markersToRemove.add(markerId);
            }
        }
        for (Long markerId : markersToRemove) {
            removeShipMarker(markerId);
        }

        // The 3D markers are built from lastShips with the same passive filter applied, so
        // unregistered ships that are not named ENEMY get no boxes.
        updateRadarMarkersForAll();
        // updateRadarMarkersForAll ends with its own JourneyMap call. This call comes after it,
        // so the last list JourneyMap receives holds only registered ships and detected enemies.
        RadarJourneyMapPlugin.showCustomShipMarkers(lastRegisteredShips, lastPlayers);
        lastMarkersVisible = true;
    }
    // Вспомог: проверка, что корабль ENEMY и обнаружен
    private static boolean isEnemyShipDetected(long shipId) {
        // True only for an unregistered entry of lastShips with this id whose name is exactly
        // ENEMY; any exception during the scan gives false.
        try {
            for (RadarBlock.ShipData shipData : lastShips) {
                if (shipData.id == shipId && !shipData.isRegisteredForPlayer && "ENEMY".equals(shipData.name)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    private static void ensureRadarMarkerInstance() {
        // Created on first use so the update paths always have a renderer to feed.
        if (RadarMarker.INSTANCE == null) {
            RadarMarker.INSTANCE = new RadarMarker();
        }
    }

    private static void removeShipMarker(long shipId) {
        // Uses the same prefixed key form as SHIP_MARKER_PREFIX, then drops the id from the local
        // map.
        RadarJourneyMapPlugin.removeShipMarker(SHIP_MARKER_PREFIX + shipId);
        activeShipMarkers.remove(shipId);
    }

    // Interface-only update: does not require a powered radar block.
    private static void updateRegisteredShipMarkersInterfaceOnly() {
        // Check for radar interface with energy; if missing, clear markers and return
        boolean hasEnergyNow = hasRadarInterfaceWithEnergy();
        // The energy gate runs before the throttle, so losing energy clears markers immediately.
        if (!hasEnergyNow) {
            clearAllShipMarkers();
            lastMarkersVisible = false;
            return;
        }

        long now = System.currentTimeMillis();
        // Calls within 500 ms of the last run do nothing: with a last run at 10000, a call at
        // 10300 returns and one at 10600 runs.
        if (now - lastRegisteredShipsUpdate < 500) {
            // Skip heavy work if updated recently
            return;
        }
        lastRegisteredShipsUpdate = now;

        Map<Long, RadarBlock.ShipData> shipById = new HashMap<>();
        for (RadarBlock.ShipData shipData : lastShips) {
            if (shipData.y < MIN_SHIP_Y) continue;
            // Only registered ships are kept; detected enemies are excluded, unlike the passive
            // path.
            if (shipData.isRegisteredForPlayer) {
                shipById.put(shipData.id, shipData);
            }
        }
        lastRegisteredShips = new ArrayList<>(shipById.values());

        // A live view of the local map's keys, safe because shipById is not changed afterwards.
        Set<Long> validIds = shipById.keySet();
        Set<Long> toRemove = new HashSet<>();
        for (Long markerId : activeShipMarkers.keySet()) {
            if (!validIds.contains(markerId)) {
                toRemove.add(markerId);
            }
        }
        for (Long markerId : toRemove) {
            removeShipMarker(markerId);
        }

        // Always update JourneyMap ship markers using the registered list; pass players too
        RadarJourneyMapPlugin.showCustomShipMarkers(lastRegisteredShips, lastPlayers);
        // Set even when the registered list is empty.
        lastMarkersVisible = true;
    }

    // Delegates to interface-only logic
    public static void updateRegisteredShipMarkersPeriodic() {
        // Goes through the same energy gate and 500 ms throttle as the mode-driven path.
        updateRegisteredShipMarkersInterfaceOnly();
    }

    /**
     * Builds the 3D box list (radar block plus ships) from lastShips and hands the same ship set
     * to the plugin.
     */
    public static void updateRadarMarkersForAll() {
        // Require installed radar interface with energy, bound player and present, powered block
        if (!hasRadarInterfaceWithEnergy() || !playerHasBoundRadarInterface() || !isRadarBlockAvailable()
                || !isRadarBlockPowered()) {
            // Any failed precondition clears both radar layers but leaves plugin ship markers
            // alone.
            if (RadarMarker.INSTANCE != null) RadarMarker.INSTANCE.updateRadarMarkers(new ArrayList<>());
            RadarJourneyMapPlugin.removeAllRadarMarkers();
            return;
        }
        // Without a renderer the method returns before any plugin call.
        if (RadarMarker.INSTANCE == null) return;

        boolean passive = PlatformEventListener.getGlobalRadarMode() == RadarScanMode.PASSIVE;
        Map<Long, RadarBlock.ShipData> shipById = new HashMap<>();
        for (RadarBlock.ShipData shipData : lastShips) {
            if (shipData.y < MIN_SHIP_Y) continue;
            // In PASSIVE the same registered-or-ENEMY filter as
            // updateRegisteredAndDetectedEnemyMarkersPassive applies; other modes keep every ship
            // above MIN_SHIP_Y.
            if (passive && !shipData.isRegisteredForPlayer && !"ENEMY".equals(shipData.name)) continue;
            // Same dedup rule as updateShipAndPlayerMarkers: a registered entry replaces an
            // earlier one for the id.
            if (!shipById.containsKey(shipData.id) || shipData.isRegisteredForPlayer) {
                shipById.put(shipData.id, shipData);
            }
        }
        List<RadarMarker.RMMarker> markerList = new ArrayList<>();
        Minecraft mc = Minecraft.m_91087_();
        // Read once so the checks and box below use one value.
        Vec3 radarWorldPos = lastRadarWorldPos;

        // --- Add radar block marker in world ---
        if (radarWorldPos != null) {
            // A unit cube centred on the position: centre (10.5, 64.5, -3.5) gives corners (10,
            // 64, -4) and (11, 65, -3).
            AABB radarBox = new AABB(
                radarWorldPos.f_82479_ - 0.5, radarWorldPos.f_82480_ - 0.5, radarWorldPos.f_82481_ - 0.5,
                radarWorldPos.f_82479_ + 0.5, radarWorldPos.f_82480_ + 0.5, radarWorldPos.f_82481_ + 0.5
            );
            markerList.add(new RadarMarker.RMMarker(
                radarWorldPos,
                true, // isRadarBlock
                false, // not friendly
                "Radar",
                radarBox,
                null
            ));
        }

        // Without a radar position no ship boxes are drawn either; both radar layers are cleared
        // instead.
        if (radarWorldPos == null) {
            RadarMarker.INSTANCE.updateRadarMarkers(new ArrayList<>());
            RadarJourneyMapPlugin.removeAllRadarMarkers(); // remove all JourneyMap radar markers
            return;
        }

        // When the client level implements IShipObjectWorldClientProvider, boxes follow the real
        // ship hulls; otherwise unit cubes are used.
        boolean isVS = mc != null && mc.f_91073_ instanceof IShipObjectWorldClientProvider;
        if (isVS) {
            IShipObjectWorldClientProvider provider = (IShipObjectWorldClientProvider) mc.f_91073_;
            VsiClientShipWorld shipWorld = provider.getShipObjectWorld();
            Map<Long, Ship> vsShips = new HashMap<>();
            // Indexed by id so each ShipData finds its ship in one lookup.
            for (Ship ship : shipWorld.getAllShips()) {
                vsShips.put(ship.getId(), ship);
            }
            for (RadarBlock.ShipData shipData : shipById.values()) {
                Vec3 shipPos = new Vec3(shipData.x, shipData.y, shipData.z);
                boolean isRegistered = shipData.isRegisteredForPlayer;
                // Registered ships show their name, or "REGISTERED" when it is null or empty;
                // unregistered ships are always labelled "ENEMY" whatever their name.
                String name = isRegistered
                    ? ((shipData.name != null && !shipData.name.isEmpty()) ? shipData.name : "REGISTERED")
                    : "ENEMY";
                Ship vsShip = vsShips.get(shipData.id);
                if (vsShip != null) {
                    // The ship AABB is treated as ship-space corners; transforming all eight by
                    // shipToWorld lets the box follow the ship's rotation rather than stay
                    // axis-aligned.
                    AABBic aabb = vsShip.getShipAABB();
                    Vector3d[] corners = new Vector3d[] {
                        new Vector3d(aabb.minX(), aabb.minY(), aabb.minZ()),
                        new Vector3d(aabb.minX(), aabb.minY(), aabb.maxZ()),
                        new Vector3d(aabb.minX(), aabb.maxY(), aabb.minZ()),
                        new Vector3d(aabb.minX(), aabb.maxY(), aabb.maxZ()),
                        new Vector3d(aabb.maxX(), aabb.minY(), aabb.minZ()),
                        new Vector3d(aabb.maxX(), aabb.minY(), aabb.maxZ()),
                        new Vector3d(aabb.maxX(), aabb.maxY(), aabb.minZ()),
                        new Vector3d(aabb.maxX(), aabb.maxY(), aabb.maxZ())
                    };
                    Matrix4dc shipToWorld = vsShip.getTransform().getShipToWorld();
                    Vec3[] worldCorners = new Vec3[8];
                    for (int i = 0; i < 8; ++i) {
                        // A fresh destination vector is passed so the corner array itself is not
                        // overwritten.
                        Vector3d transformed = shipToWorld.transformPosition(corners[i], new Vector3d());
                        worldCorners[i] = new Vec3(transformed.x, transformed.y, transformed.z);
                    }
                    markerList.add(new RadarMarker.RMMarker(
                        shipPos, // center for label
                        false,
                        isRegistered,
                        name,
                        worldCorners,
                        (Long) shipData.id
                    ));
                } else {
                    // A ship reported by the radar but absent from the ship world falls back to a
                    // box from m_82400_(0.5) around the reported position.
                    markerList.add(new RadarMarker.RMMarker(
                        shipPos,
                        false,
                        isRegistered,
                        name,
                        new AABB(shipPos, shipPos).m_82400_(0.5),
                        (Long) shipData.id
                    ));
                }
            }
        } else {
            // Without a ship world every ship gets a unit cube centred on its reported position.
            for (RadarBlock.ShipData shipData : shipById.values()) {
                Vec3 shipPos = new Vec3(shipData.x, shipData.y, shipData.z);
                boolean isRegistered = shipData.isRegisteredForPlayer;
                String name = isRegistered
                    ? ((shipData.name != null && !shipData.name.isEmpty()) ? shipData.name : "REGISTERED")
                    : "ENEMY";
                AABB box = new AABB(
                    shipPos.f_82479_ - 0.5, shipPos.f_82480_ - 0.5, shipPos.f_82481_ - 0.5,
                    shipPos.f_82479_ + 0.5, shipPos.f_82480_ + 0.5, shipPos.f_82481_ + 0.5
                );
                markerList.add(new RadarMarker.RMMarker(
                    shipPos,
                    false,
                    isRegistered,
                    name,
                    box,
                    (Long) shipData.id
                ));
            }
        }
        // The list replaces whatever the renderer showed before, so ships missing here lose their
        // boxes.
        RadarMarker.INSTANCE.updateRadarMarkers(markerList);
        // JourneyMap receives every deduplicated ship kept above, registered or not.
        RadarJourneyMapPlugin.showCustomShipMarkers(new ArrayList<>(shipById.values()), lastPlayers);
    }

    /**
     * Clears both radar layers without building any markers.
     */
    public static void updateRegisteredRadarMarkersForAll() {
        if (RadarMarker.INSTANCE != null) {
            RadarMarker.INSTANCE.updateRadarMarkers(new ArrayList<>());
        }
        RadarJourneyMapPlugin.removeAllRadarMarkers();
    }

    /**
     * Replays the cached data through the full pipeline; updateShipAndPlayerMarkers copies
     * lastShips into a new list before reassigning it, so passing it in is harmless.
     */
    public static void forceRadarUpdate() {
        // Всегда с актуальными lastShips/lastRadarWorldPos/lastPlayers
        updateShipAndPlayerMarkers(lastShips, lastRadarWorldPos, lastPlayers);
    }
}
