/*
 * Persists, per world save, which blueprint belongs to which ship. Each entry holds an owner, a
 * blueprint name, two corner positions and an optional anchor offset, and is keyed by dimension
 * plus ship id. Callers get the shared instance through get and record a ship with putForShip,
 * which marks the data dirty so it is written out. Entries are looked up either by ship id or by
 * any block position a loaded ship manages. Saving nests every entry under a "ships" compound, and
 * load rebuilds the map from that same layout.
 */
package com.misator.heavybullet.shiprepairer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import org.valkyrienskies.core.api.ships.LoadedServerShip;
import org.valkyrienskies.mod.common.VSGameUtilsKt;

public class ShipBlueprintSavedData extends SavedData {

    /**
     * Name under which the level's data storage caches and saves this object; a different name
     * would not find data saved under this one.
     */
    private static final String NAME = "heavybullet_ship_blueprints";

    /**
     * One ship's record; positions are kept as packed longs with 0 meaning "unset", so any
     * position whose packed value is 0 also reads back as null through min(), max() and
     * anchorOffsetLocal().
     */
    public static class Entry {
        public UUID owner;
        public String blueprintName;
        public long minLong;
        public long maxLong;
        public long anchorOffsetLocalLong;

        public Entry() {}

        public Entry(UUID owner, String blueprintName, BlockPos min, BlockPos max, BlockPos anchorOffsetLocal) {
            this.owner = owner;
            // A null name becomes the empty string and null positions become 0, so save only has
            // to treat owner as optional.
            this.blueprintName = blueprintName == null ? "" : blueprintName;
            this.minLong = min == null ? 0L : min.m_121878_();
            this.maxLong = max == null ? 0L : max.m_121878_();
            this.anchorOffsetLocalLong = anchorOffsetLocal == null ? 0L : anchorOffsetLocal.m_121878_();
        }

        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            if (owner != null) tag.m_128362_("owner", owner);
            tag.m_128359_("name", blueprintName == null ? "" : blueprintName);
            tag.m_128356_("min", minLong);
            tag.m_128356_("max", maxLong);
            // Always store anchorOffsetLocal
            tag.m_128356_("anchorOffsetLocal", anchorOffsetLocalLong);
            return tag;
        }

        public static Entry load(CompoundTag tag) {
            Entry e = new Entry();
            // A malformed owner value is swallowed and leaves owner null instead of failing the
            // whole load.
            try { if (tag.m_128403_("owner")) e.owner = tag.m_128342_("owner"); } catch (Throwable ignored) {}
            // Missing keys come back as the empty string or 0, so a tag without anchorOffsetLocal
            // loads with no anchor.
            e.blueprintName = tag.m_128461_("name");
            e.minLong = tag.m_128454_("min");
            e.maxLong = tag.m_128454_("max");
            // Always restore anchorOffsetLocal
            e.anchorOffsetLocalLong = tag.m_128454_("anchorOffsetLocal");
            return e;
        }

        public BlockPos min() { return minLong == 0L ? null : BlockPos.m_122022_(minLong); }
        public BlockPos max() { return maxLong == 0L ? null : BlockPos.m_122022_(maxLong); }
        public BlockPos anchorOffsetLocal() { return anchorOffsetLocalLong == 0L ? null : BlockPos.m_122022_(anchorOffsetLocalLong); }
    }

    /**
     * Keys come from key(): dimension id, a slash, then the ship id, e.g.
     * "minecraft:overworld/42".
     */
    private final Map<String, Entry> byShip = new HashMap<>();

    public static ShipBlueprintSavedData get(ServerLevel level) {
        // Returns the cached instance, reading it through load on first access or creating an
        // empty one when nothing is saved.
        return level.m_8895_().m_164861_(ShipBlueprintSavedData::load, ShipBlueprintSavedData::new, NAME);
    }

    public static ShipBlueprintSavedData load(CompoundTag tag) {
        ShipBlueprintSavedData data = new ShipBlueprintSavedData();
        // A tag without "ships" yields an empty compound, so the map simply starts empty.
        CompoundTag ships = tag.m_128469_("ships");
        for (String k : ships.m_128431_()) {
            CompoundTag e = ships.m_128469_(k);
            data.byShip.put(k, Entry.load(e));
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag ships = new CompoundTag();
        for (Map.Entry<String, Entry> e : byShip.entrySet()) {
            ships.m_128365_(e.getKey(), e.getValue().save());
        }
        tag.m_128365_("ships", ships);
        return tag;
    }

    private static String key(ServerLevel level, long shipId) {
        // The dimension prefix makes the same ship id in two dimensions map to separate entries.
        return level.m_46472_().m_135782_() + "/" + shipId;
    }

    public void putForShip(ServerLevel level, long shipId, UUID owner, String blueprintName, BlockPos min, BlockPos max) {
        putForShip(level, shipId, owner, blueprintName, min, max, null);
    }

    public void putForShip(ServerLevel level, long shipId, UUID owner, String blueprintName, BlockPos min, BlockPos max, BlockPos anchorOffsetLocal) {
        String k = key(level, shipId);
        // Replaces any earlier record for this ship; marking dirty is what gets the change written
        // on the next save.
        byShip.put(k, new Entry(owner, blueprintName, min, max, anchorOffsetLocal));
        this.m_77762_();
    }

    public Entry getForShip(ServerLevel level, long shipId) {
        return byShip.get(key(level, shipId));
    }

    public Entry getForPosition(ServerLevel level, BlockPos pos) {
        // Resolves the loaded ship whose area contains pos; a position not on a loaded ship gives
        // null.
        LoadedServerShip ship = VSGameUtilsKt.getShipObjectManagingPos(level, pos);
        if (ship == null) return null;
        return getForShip(level, ship.getId());
    }
}
