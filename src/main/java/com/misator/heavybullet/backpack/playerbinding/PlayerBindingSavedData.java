/*
 * Keeps a persistent map from each player's UUID to the UUID of the backpack bound to them, stored
 * with the server level. get fetches or creates the single instance, and load and the save
 * override turn the map into a "bindings" list of compounds and back. bind keeps each backpack
 * tied to at most one player, then marks the data dirty so it is written out.
 */
package com.misator.heavybullet.backpack.playerbinding;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persistent storage for player-backpack bindings
 */
public class PlayerBindingSavedData extends SavedData {
    private final Map<UUID, UUID> playerToBackpack = new HashMap<>();

    public static PlayerBindingSavedData get(ServerLevel level) {
        // Returns the data stored under this name in the level's data storage, creating an empty
        // instance when none exists yet.
        return level.m_8895_().m_164861_(
            PlayerBindingSavedData::load,
            PlayerBindingSavedData::new,
            "heavybullet_player_binding"
        );
    }

    public static PlayerBindingSavedData load(CompoundTag tag) {
        PlayerBindingSavedData data = new PlayerBindingSavedData();
        // List element type id: TAG_COMPOUND = 10
        ListTag list = tag.m_128437_("bindings", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.m_128728_(i);
            UUID player = e.m_128342_("player");
            UUID backpack = e.m_128342_("backpack");
            // If two entries name the same player, the later one in the list wins.
            data.playerToBackpack.put(player, backpack);
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Map.Entry<UUID, UUID> e : playerToBackpack.entrySet()) {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("player", e.getKey());
            entry.m_128362_("backpack", e.getValue());
            list.add(entry);
        }
        tag.m_128365_("bindings", list);
        return tag;
    }

    public static void bind(ServerLevel level, UUID player, UUID bindingId) {
        PlayerBindingSavedData data = get(level);
        // A backpack belongs to one player only; drop the binding of a different previous owner
        UUID previousOwner = data.getOwnerByBackpack(bindingId);
        if (previousOwner != null && !previousOwner.equals(player)) {
            data.playerToBackpack.remove(previousOwner);
        }
        data.playerToBackpack.put(player, bindingId);
        // Marks the data dirty so the change is saved.
        data.m_77762_();
    }

    public UUID getBackpack(UUID player) {
        return playerToBackpack.get(player);
    }
    public static UUID getBackpack(ServerLevel level, UUID player) {
        return get(level).getBackpack(player);
    }

    public UUID getOwnerByBackpack(UUID backpack) {
        // Linear scan over all bindings, returning the first match; the result is null when no
        // player holds this backpack.
        for (Map.Entry<UUID, UUID> e : playerToBackpack.entrySet()) {
            if (e.getValue().equals(backpack)) return e.getKey();
        }
        return null;
    }
    public static UUID getOwnerByBackpack(ServerLevel level, UUID backpack) {
        return get(level).getOwnerByBackpack(backpack);
    }
}
