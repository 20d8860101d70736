package com.misator.heavybullet.backpack.dockyard;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Stores one NBT compound per player UUID and saves them all inside a single "dockyardMap"
 * compound keyed by the UUID string. get fetches or creates the instance named
 * "heavybullet_dockyard" from the level's storage, using load for saved data and the no-argument
 * constructor otherwise. Callers read a player's tag with getDockyardData, edit it, and pass it
 * back through setDockyardData.
 */
public class DockyardSavedData extends SavedData {

    // MAIN STORAGE
    private final Map<UUID, Object> dockyardMap = new HashMap<>();

    // GET / SET API
    public CompoundTag getDockyardData(UUID playerId) {
        // A null id gets a fresh empty tag that is not stored; an id with no entry gets an empty
        // tag that is stored, so edits to it stay in the map even before setDockyardData.
        if (playerId == null) return new CompoundTag();
        Object value = dockyardMap.get(playerId);
        if (value instanceof CompoundTag tag) return tag;

        // Create new if missing
        CompoundTag created = new CompoundTag();
        dockyardMap.put(playerId, created);
        return created;
    }

    public void setDockyardData(UUID playerId, CompoundTag tag) {
        if (playerId == null || tag == null) return;
        dockyardMap.put(playerId, tag);
        this.m_77762_();
    }

    public java.util.Map<java.util.UUID, Object> getAllDockyardsView() {
        return Collections.unmodifiableMap(dockyardMap);
    }

    /**
     * Removes the dockyard_cooldown_until key from every player's tag.
     */
    public void clearCooldownForAll() {
        for (Object obj : dockyardMap.entrySet()) {
            if (!(obj instanceof Map.Entry<?, ?> e)) continue;
            Object v = e.getValue();
            if (v instanceof CompoundTag tag) {
                if (tag.m_128441_("dockyard_cooldown_until")) {
                    tag.m_128473_("dockyard_cooldown_until");
                }
            }
        }
        m_77762_();
    }

    // SAVE HANDLER
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag all = new CompoundTag();
        for (Object obj : dockyardMap.entrySet()) {
            if (!(obj instanceof Map.Entry<?, ?> entry)) continue;
            Object k = entry.getKey();
            Object v = entry.getValue();
            if (k == null || !(v instanceof CompoundTag)) continue;
            all.m_128365_(String.valueOf(k), ((CompoundTag) v).m_6426_());
        }
        tag.m_128365_("dockyardMap", all);
        return tag;
    }

    // LOAD HANDLER
    public static DockyardSavedData load(CompoundTag tag) {
        DockyardSavedData data = new DockyardSavedData();

        CompoundTag all = tag.m_128469_("dockyardMap");
        for (String key : all.m_128431_()) {
            try {
                // Keys that are not valid UUID strings throw here and are skipped, so one bad
                // entry doesn't stop the rest from loading.
                UUID id = UUID.fromString(key);
                CompoundTag dockyard = all.m_128469_(key);
                data.dockyardMap.put(id, dockyard);
            } catch (Exception ignored) {}
        }
        return data;
    }

    // GET from World
    public static DockyardSavedData get(ServerLevel level) {
        return level.m_8895_().m_164861_(
                DockyardSavedData::load,
                DockyardSavedData::new,
                "heavybullet_dockyard"
        );
    }
}
