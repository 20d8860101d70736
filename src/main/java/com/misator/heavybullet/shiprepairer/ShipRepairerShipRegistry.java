/*
 * Server-side static map from a dimension id and ship id to the packed block positions of ship
 * repairers, held in concurrent collections. register and unregister find the ship managing a
 * position through VSGameUtilsKt at call time, then add or remove the packed position. countOnShip
 * and hasMultiple use the same lookup to count, while getPositionsForShip takes a ship id directly
 * and unpacks a copy. Non-server levels, null positions and positions not on a ship are ignored.
 */
package com.misator.heavybullet.shiprepairer;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.valkyrienskies.core.api.ships.LoadedServerShip;
import org.valkyrienskies.mod.common.VSGameUtilsKt;

/**
 * Registry of ShipRepairer positions grouped by ship id.
 */
public final class ShipRepairerShipRegistry {
    private ShipRepairerShipRegistry() {}

    /**
     * The dimension is stored as its location string; equals and hashCode cover both fields, so a
     * fresh Key built on each call finds the same map entry.
     */
    private static final class Key {
        final String dim;
        final long shipId;
        Key(ResourceKey<Level> dim, long shipId) {
            this.dim = dim.m_135782_().toString(); // e.g. minecraft:overworld
            this.shipId = shipId;
        }
        @Override public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Key k)) return false;
            return shipId == k.shipId && Objects.equals(dim, k.dim);
        }
        @Override public int hashCode() { return Objects.hash(dim, shipId); }
    }

    // dimension+shipId -> set of packed positions
    private static final Map<Key, Set<Long>> POSITIONS = new ConcurrentHashMap<>();

    /** Register a repairer position for its current ship (if any). */
    public static void register(Level level, BlockPos pos) {
        if (!(level instanceof ServerLevel server) || pos == null) return;
        LoadedServerShip ship = VSGameUtilsKt.getShipObjectManagingPos(server, pos);
        if (ship == null) return;
        Key key = new Key(server.m_46472_(), ship.getId());
        // Positions are stored as longs from m_121878_ and restored with m_122022_; the set is a
        // concurrent key set, so registering the same position twice leaves one entry.
        POSITIONS.computeIfAbsent(key, k -> ConcurrentHashMap.newKeySet()).add(pos.m_121878_());
    }

    /** Unregister a repairer position from its current ship (if any). */
    public static void unregister(Level level, BlockPos pos) {
        if (!(level instanceof ServerLevel server) || pos == null) return;
        LoadedServerShip ship = VSGameUtilsKt.getShipObjectManagingPos(server, pos);
        if (ship == null) return;
        Key key = new Key(server.m_46472_(), ship.getId());
        // The ship is looked up again here, so the position is only removed while it is still
        // managed by that ship; an emptied set is dropped from the map, and countOnShip then reads
        // 0.
        Set<Long> set = POSITIONS.get(key);
        if (set != null) {
            set.remove(pos.m_121878_());
            if (set.isEmpty()) POSITIONS.remove(key);
        }
    }

    /** How many ShipRepairers does this ship have? */
    public static int countOnShip(Level level, BlockPos pos) {
        if (!(level instanceof ServerLevel server) || pos == null) return 0;
        LoadedServerShip ship = VSGameUtilsKt.getShipObjectManagingPos(server, pos);
        if (ship == null) return 0;
        Key key = new Key(server.m_46472_(), ship.getId());
        Set<Long> set = POSITIONS.get(key);
        return set == null ? 0 : set.size();
    }

    /** True if there are two or more ShipRepairers on this ship. */
    public static boolean hasMultiple(Level level, BlockPos pos) {
        return countOnShip(level, pos) > 1;
    }

    /** Returns the set of repairer positions registered for the given ship. */
    public static Set<BlockPos> getPositionsForShip(Level level, long shipId) {
        Set<BlockPos> out = new HashSet<>();
        // Returns a new HashSet on every call, filled from the stored longs; ship id 0 returns an
        // empty set.
        if (!(level instanceof ServerLevel server) || shipId == 0L) return out;
        Key key = new Key(server.m_46472_(), shipId);
        Set<Long> set = POSITIONS.get(key);
        if (set == null || set.isEmpty()) return out;
        for (long l : set) out.add(BlockPos.m_122022_(l));
        return out;
    }
}
