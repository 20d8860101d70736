/*
 * Removes Valkyrien Skies ships from one server level by archiving and then deleting them, driven
 * by Forge server events. At server start, when enabled, ships that appear in no dockyard binding
 * are removed, except pseudo-ships whose root ship is bound, and archives older than seven days
 * are pruned. At the end of server ticks, once per configured interval, ships whose world Y lies
 * beyond configured limits are removed whether they are owned or not. Both paths snapshot the ship
 * list, build the dockyard ownership index, and pass each chosen ship to the shared
 * archive-and-delete routine with seven-day retention; settings are re-read on every call, with
 * defaults and clamping.
 */
package com.misator.heavybullet.shipwatch;

import com.misator.heavybullet.backpack.dockyard.DockyardSavedData;
import com.misator.heavybullet.backpack.dockyard.DockyardUpgradeLogic;
import com.misator.heavybullet.config.ModConfigHandler;
import com.misator.heavybullet.shiparchive.ShipArchiveService;
import com.misator.heavybullet.shipregistry.ShipRegistryService;
import com.misator.heavybullet.slewingdrive.SlewingDriveRegistry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.joml.Vector3dc;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.valkyrienskies.core.api.ships.ServerShip;
import org.valkyrienskies.core.internal.world.VsiServerShipWorld;
import org.valkyrienskies.mod.common.IShipObjectWorldServerProvider;

/**
 * Server-side watcher that cleans up ships.
 */
public final class ShipWatch {

    private static final Logger logger = LoggerFactory.getLogger(ShipWatch.class);

    /**
     * Game tick of the last Y scan, held per instance; because it starts at 0, the first scan runs
     * once the tick value reaches the interval.
     */
    private long lastScanGt = 0L;

    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        var server = event.getServer();
        if (server == null) return;

        // Startup cleanup needs both flags, and the second one defaults to false; archive pruning
        // further down is reached only when both are on.
        if (!cfgBool(ModConfigHandler.COMMON.shipWatchEnabled, true)) return;
        if (!cfgBool(ModConfigHandler.COMMON.shipWatchDeleteUnregisteredOnStartEnabled, false)) return;

        ServerLevel level = server.m_129880_(Level.f_46428_);
        if (level == null) return;

        int removed = deleteUnregisteredShips(level, "unregistered_on_start");
        if (removed > 0) {
            logger.info("ShipWatch: startup unregistered cleanup removed {} ships", removed);
        }

        // Also prune old archives at startup.
        try {
            // The age limit is 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, or seven days. Any
            // failure is swallowed so that server start continues.
            int pruned = ShipArchiveService.pruneArchives(level, 7L * 24L * 60L * 60L * 1000L);
            if (pruned > 0) logger.info("ShipWatch: pruned archives on start removed={}", pruned);
        } catch (Throwable ignored) {
        }
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so the interval check runs once per tick rather than
        // twice.
        if (event.phase != TickEvent.Phase.END) return;

        var server = event.getServer();
        if (server == null) return;

        if (!cfgBool(ModConfigHandler.COMMON.shipWatchEnabled, true)) return;

        // The interval defaults to 200 and is clamped to 1..72000. Example: with lastScanGt at 0,
        // ticks 1 to 199 return early, and tick 200 scans and stores 200, so the next scan is at
        // 400.
        int interval = cfgInt(ModConfigHandler.COMMON.shipWatchScanIntervalTicks, 200, 1, 72000);
        long gt = server.m_129921_();
        if (gt - lastScanGt < interval) return;
        // The tick value is stored before the level lookup, so a missing level still waits a full
        // interval before the next attempt.
        lastScanGt = gt;

        ServerLevel level = server.m_129880_(Level.f_46428_);
        if (level == null) return;

        scanAndCleanup(level);
    }

    /**
     * Only levels that provide a ship object world can be scanned; any other level returns without
     * doing anything.
     */
    private void scanAndCleanup(ServerLevel level) {
        if (!(level instanceof IShipObjectWorldServerProvider provider)) return;

        VsiServerShipWorld shipWorld = provider.getShipObjectWorld();
        if (shipWorld == null) return;

        boolean delBelow = cfgBool(ModConfigHandler.COMMON.shipWatchDeleteBelowEnabled, true);
        boolean delAbove = cfgBool(ModConfigHandler.COMMON.shipWatchDeleteAboveEnabled, true);

        // The limits default to -500 and 1000 and are clamped to ±30000. If belowY is set above
        // aboveY, a ship can match both limits, and the below check wins.
        int belowY = cfgInt(ModConfigHandler.COMMON.shipWatchDeleteBelowY, -500, -30000, 30000);
        int aboveY = cfgInt(ModConfigHandler.COMMON.shipWatchDeleteAboveY, 1000, -30000, 30000);

        ArrayList<ServerShip> shipsSnapshot;
        try {
            // The loop iterates its own copy of the values rather than the map's view, while ships
            // are deleted inside it.
            shipsSnapshot = new ArrayList<>(shipWorld.getAllShips().getIdToShipData().values());
        } catch (Throwable ignored) {
            return;
        }

        // NOTE: the registry index is only used for logging here; it does not block deletions.
        OwnedIndex owned = buildOwnedIndex(level);

        for (ServerShip ship : shipsSnapshot) {
            if (ship == null) continue;

            long id;
            try {
                id = ship.getId();
            } catch (Throwable ignored) {
                continue;
            }

            // Id 0 is skipped here, and deleteShipStatic refuses it as well.
            if (id == 0L) continue;

            // If the transform cannot be read, shipY returns 0.0, so such a ship is removed only
            // when a limit lies on the wrong side of 0.
            double y = shipY(ship);

            // The comparisons are strict, so a ship exactly at a limit is kept. The continue
            // prevents a second deletion attempt for the same ship.
            if (delBelow && y < belowY) {
                deleteShipStatic(level, ship, "below_y(" + belowY + ")", owned);
                continue;
            }
            if (delAbove && y > aboveY) {
                deleteShipStatic(level, ship, "above_y(" + aboveY + ")", owned);
            }
        }
    }

    /**
     * Returns how many ships were actually archived and deleted; a ship whose archive fails is not
     * counted.
     */
    public static int deleteUnregisteredShips(ServerLevel level, String reason) {
        if (level == null) return 0;
        if (!(level instanceof IShipObjectWorldServerProvider provider)) return 0;

        VsiServerShipWorld shipWorld = provider.getShipObjectWorld();
        if (shipWorld == null) return 0;

        ArrayList<ServerShip> shipsSnapshot;
        try {
            shipsSnapshot = new ArrayList<>(shipWorld.getAllShips().getIdToShipData().values());
        } catch (Throwable ignored) {
            return 0;
        }

        OwnedIndex owned = buildOwnedIndex(level);

        int removed = 0;
        for (ServerShip ship : shipsSnapshot) {
            if (ship == null) continue;

            long id;
            try {
                id = ship.getId();
            } catch (Throwable ignored) {
                continue;
            }
            if (id == 0L) continue;

            // Startup cleanup:
            // - Normal ships must be registered.
            // - Pseudo-ships belong to their ROOT ship.
            //   If the root is registered, keep its pseudo-ships.
            if (owned.hasOwner(id)) continue;

            // A nonzero parent id marks a pseudo-ship. If the registry throws, the id is treated
            // as 0, so the ship is handled as a normal one and removed, since it is already known
            // to be unowned.
            long parentId = 0L;
            try {
                parentId = SlewingDriveRegistry.get().getParentIdOf(id);
            } catch (Throwable ignored) {
                parentId = 0L;
            }

            if (parentId != 0L) {
                // If the root lookup fails, rootId stays equal to the ship's own id, which has
                // just been shown to have no owner, so the ship is removed. Example: pseudo-ship
                // 42 with root 5 is kept when 5 is bound in a dockyard and removed when it is not.
                long rootId = id;
                try {
                    rootId = SlewingDriveRegistry.get().findRootParentId(id);
                } catch (Throwable ignored) {
                    rootId = id;
                }

                if (rootId != 0L && owned.hasOwner(rootId)) {
                    continue;
                }
            }

            if (deleteShipStatic(level, ship, reason, owned)) {
                removed++;
            }
        }

        return removed;
    }

    /**
     * Returns true only when the archive result is non-null and ok(). Ownership is computed only
     * for the log and never stops a deletion; the id is read again, and 0 is refused.
     */
    private static boolean deleteShipStatic(ServerLevel level, ServerShip ship, String reason, OwnedIndex owned) {
        if (level == null || ship == null) return false;

        long shipId;
        try {
            shipId = ship.getId();
        } catch (Throwable ignored) {
            return false;
        }
        if (shipId == 0L) return false;

        // For pseudo-ships, resolve parent and root ids for logging;
        // a normal ship logs its own id as root.
        long parentId = 0L;
        boolean pseudo = false;
        long rootId = shipId;

        try {
            parentId = SlewingDriveRegistry.get().getParentIdOf(shipId);
            pseudo = parentId != 0L;
            if (pseudo) {
                rootId = SlewingDriveRegistry.get().findRootParentId(shipId);
            }
        } catch (Throwable ignored) {
            // Any registry failure resets all three values together, so the log line reads as if
            // the ship were a normal one.
            parentId = 0L;
            pseudo = false;
            rootId = shipId;
        }

        boolean rootRegistered = owned != null && owned.hasOwner(rootId);

        String slug = safeSlug(ship);
        double y = shipY(ship);

        // Log archive name for diagnostics.
        String archiveName = "shipwatch_" + shipId + "_" + System.currentTimeMillis();

        // Archive+delete through shiparchive.
        ShipArchiveService.ArchiveResult ar = ShipArchiveService.archiveAndDelete(
                level,
                ship,
                archiveName,
                "shipwatch:" + reason,
                ShipArchiveService.Retention.KEEP_7_DAYS
        );

        // A failed or null archive result returns false without logging anything.
        boolean removed = ar != null && ar.ok();

        if (removed) {
            logger.info("ShipWatch: archived+deleted shipId={} reason={} y={} slug={} pseudo={} parentId={} rootId={} rootRegistered={} archiveName={}",
                    shipId, reason, y,
                    slug,
                    pseudo,
                    parentId,
                    rootId,
                    rootRegistered,
                    ar.name()
            );
        }

        return removed;
    }

    /**
     * Returns 0.0 whenever the transform or its position cannot be read.
     */
    private static double shipY(ServerShip ship) {
        try {
            Vector3dc pos = ship.getTransform().getPositionInWorld();
            return pos.y();
        } catch (Throwable ignored) {
            return 0.0;
        }
    }

    /**
     * Returns "-" when the sanitized slug is null or blank, or when reading it throws. Locale.ROOT
     * keeps the lowercasing independent of the default locale.
     */
    private static String safeSlug(ServerShip ship) {
        try {
            String s = ship.getSlug();
            s = DockyardUpgradeLogic.sanitizeSlug(s);
            return (s == null || s.isBlank()) ? "-" : s.toLowerCase(Locale.ROOT);
        } catch (Throwable ignored) {
            return "-";
        }
    }

    /**
     * Falls back to def when the config value is null or its get throws.
     */
    private static boolean cfgBool(ForgeConfigSpec.BooleanValue v, boolean def) {
        try {
            return v != null ? v.get() : def;
        } catch (Throwable ignored) {
            return def;
        }
    }

    /**
     * Clamping also applies to the default. Example: a stored 0 with min 1 becomes 1, and a stored
     * 100000 with max 72000 becomes 72000.
     */
    private static int cfgInt(ForgeConfigSpec.IntValue v, int def, int min, int max) {
        int out;
        try {
            out = v != null ? v.get() : def;
        } catch (Throwable ignored) {
            out = def;
        }
        if (out < min) out = min;
        if (out > max) out = max;
        return out;
    }

    /**
     * Registry ownership index.
     *
     * Startup cleanup uses it to detect UNREGISTERED ships.
     * It does NOT protect ships from Y-based cleanup.
     */
    private static final class OwnedIndex {
        /**
         * Never holds 0, because every add checks for a nonzero id, and hasOwner also rejects 0.
         */
        private final Set<Long> protectedShipIds = new HashSet<>();

        boolean hasOwner(long shipId) {
            return shipId != 0L && protectedShipIds.contains(shipId);
        }
    }

    /**
     * Entries whose key is not a UUID or whose value is not a CompoundTag are skipped. For slots 0
     * and 1, the id comes from the "ship0"/"ship1" sub-tag's vs_ship_id and from the long values
     * slot_binding_0 and slot_binding_1. Example: ship0.vs_ship_id = 12 and slot_binding_1 = 34
     * give the set {12, 34}.
     */
    private static OwnedIndex buildOwnedIndex(ServerLevel level) {
        OwnedIndex idx = new OwnedIndex();
        if (level == null) return idx;

        // Registered ids are taken from dockyard data:
        // - dockyard vs_ship_id (currently bound ship)
        // - dockyard slot_binding_0/1
        Map<?, ?> all = DockyardSavedData.get(level).getAllDockyardsView();
        for (Map.Entry<?, ?> entry : all.entrySet()) {
            Object k = entry.getKey();
            Object v = entry.getValue();
            if (!(k instanceof UUID owner)) continue;
            if (!(v instanceof CompoundTag d)) continue;

            for (int slot = 0; slot < 2; slot++) {
                String key = "ship" + slot;
                if (d.m_128441_(key)) {
                    CompoundTag t = d.m_128469_(key);
                    if (t.m_128441_("vs_ship_id")) {
                        long id = t.m_128454_("vs_ship_id");
                        if (id != 0L) idx.protectedShipIds.add(id);
                    }
                }

                String bindingKey = "slot_binding_" + slot;
                if (d.m_128441_(bindingKey)) {
                    long id = d.m_128454_(bindingKey);
                    if (id != 0L) idx.protectedShipIds.add(id);
                }

                try {
                    ShipRegistryService.getSlotRegisteredName(level, owner, slot);
                } catch (Throwable ignored) {
                }
            }
        }

        return idx;
    }
}
