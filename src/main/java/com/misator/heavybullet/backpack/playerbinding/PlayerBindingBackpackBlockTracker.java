/*
 * Keeps a static map of bound backpack block positions and polls them from the server level tick,
 * removing the owner's client marker once a block loses its binding. Entries come from register
 * and are dropped by unregister, which PlayerBindingAccessGuard calls on break, or by the poll
 * itself. Each entry counts end-phase ticks of its own dimension and is checked every 10th one.
 * The check re-reads the binding from the block entity NBT with a private copy of the lookup and
 * compares the saved owner with the registered one. An entry is removed when the block entity is
 * gone, has no binding, or has another owner.
 */
package com.misator.heavybullet.backpack.playerbinding;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side tracker of bound backpack blocks. Every 10 ticks each tracked block is checked; if the block
 * is missing or its binding no longer belongs to the expected owner, the owner's client marker is removed
 * and the block is no longer tracked.
 */
@Mod.EventBusSubscriber(modid = "heavybullet", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PlayerBindingBackpackBlockTracker {

    /**
     * One tracked block: dim and posLong rebuild the map key. owner is the UUID expected at
     * registration. ticks counts level ticks since the last check.
     */
    private static class Entry {
        final ResourceKey<Level> dim;
        final long posLong;
        UUID owner;
        int ticks;
        Entry(ResourceKey<Level> dim, long posLong, UUID owner) {
            this.dim = dim; this.posLong = posLong; this.owner = owner; this.ticks = 0;
        }
    }

    /**
     * Keyed by key(), so each dimension-and-position pair holds at most one entry.
     */
    private static final Map<String, Entry> TRACKED = new ConcurrentHashMap<>();

    /**
     * The dimension id string, a "|", and the packed position, so the same position in two
     * dimensions gives two distinct keys.
     */
    private static String key(ResourceKey<Level> dim, long posLong) {
        return dim.m_135782_().toString() + "|" + posLong;
    }

    public static void register(ResourceKey<Level> dim, BlockPos pos, UUID owner) {
        if (dim == null || pos == null || owner == null) return;
        // Registering an already tracked position replaces its entry, which resets ticks to 0 and
        // changes the expected owner.
        TRACKED.put(key(dim, pos.m_121878_()), new Entry(dim, pos.m_121878_(), owner));
    }

    public static void unregister(ResourceKey<Level> dim, BlockPos pos) {
        if (dim == null || pos == null) return;
        TRACKED.remove(key(dim, pos.m_121878_()));
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // Only the END phase on a ServerLevel is handled.
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.level instanceof ServerLevel level)) return;

        // Iterates over an array snapshot, so removals inside the loop do not affect the current
        // pass.
        for (Entry e : TRACKED.values().toArray(new Entry[0])) {
            // Entries of other dimensions are skipped without counting, so each entry advances
            // only on its own level's ticks.
            if (e.dim != level.m_46472_()) continue;
            e.ticks++;
            // Between checks an entry only counts. A block removed without unregister is noticed
            // within 10 ticks of its level.
            if (e.ticks >= 10) {
                e.ticks = 0;
                BlockPos pos = BlockPos.m_122022_(e.posLong);
                BlockEntity be = level.m_7702_(pos);
                if (be == null) {
                    // Backpack block missing: remove marker
                    sendRemove(level, e.owner);
                    TRACKED.remove(key(e.dim, e.posLong));
                    continue;
                }
                UUID bindingId = findPlayerBindingIdFromBackpackBlock(be);
                if (bindingId == null) {
                    sendRemove(level, e.owner);
                    TRACKED.remove(key(e.dim, e.posLong));
                    continue;
                }
                // A binding now owned by someone else, or by no one, also ends tracking for the
                // registered owner.
                UUID owner = PlayerBindingSavedData.getOwnerByBackpack(level, bindingId);
                if (owner == null || !owner.equals(e.owner)) {
                    // Binding no longer valid for the expected owner
                    sendRemove(level, e.owner);
                    TRACKED.remove(key(e.dim, e.posLong));
                    continue;
                }
            }
        }
    }

    private static void sendRemove(ServerLevel level, UUID owner) {
        if (owner == null) return;
        // An owner not found by this lookup gets no packet, but callers still remove the entry.
        ServerPlayer ownerPlayer = level.m_7654_().m_6846_().m_11259_(owner);
        if (ownerPlayer != null) {
            PlayerBindingS2CMarkerPacket.send(ownerPlayer, owner, null, false, level.m_46472_());
        }
    }

    // Duplicate minimal utility from guard for use here
    private static UUID findPlayerBindingIdFromBackpackBlock(BlockEntity be) {
        // Follows the same lookup order as the guard's version, but calls this class's
        // findPlayerBindingId.
        try {
            CompoundTag beTag = be.m_187480_();
            if (beTag == null) return null;
            if (beTag.m_128425_("backpackData", 10)) {
                CompoundTag backpackData = beTag.m_128469_("backpackData");
                UUID direct = findPlayerBindingId(backpackData);
                if (direct != null) return direct;
                if (backpackData.m_128425_("tag", 10)) {
                    CompoundTag itemTag = backpackData.m_128469_("tag");
                    UUID fromTag = findPlayerBindingId(itemTag);
                    if (fromTag != null) return fromTag;
                }
            }
            return findPlayerBindingId(beTag);
        } catch (Throwable t) { return null; }
    }

    /**
     * Unlike the guard's search, a match comes only from entries of an "upgradeItems" list whose
     * "id" ends with "playerbinding_upgrade". There is no Most/Least or string fallback, and a
     * read that throws just moves to the next entry.
     */
    private static UUID findPlayerBindingId(Tag tag) {
        if (tag == null) return null;
        if (tag instanceof CompoundTag ct) {
            // Prefer checking upgradeItems list if present (exact upgrade stored in backpack)
            if (ct.m_128425_("upgradeItems", 9)) {
                ListTag upgrades = ct.m_128437_("upgradeItems", 10);
                for (int i = 0; i < upgrades.size(); i++) {
                    CompoundTag upg = upgrades.m_128728_(i);
                    // A missing id becomes an empty string, so endsWith fails and the entry is
                    // skipped.
                    String idStr = upg.m_128441_("id") ? upg.m_128461_("id") : "";
                    if (idStr == null) idStr = "";
                    if (idStr.endsWith("playerbinding_upgrade") && upg.m_128425_("tag", 10)) {
                        CompoundTag upgTag = upg.m_128469_("tag");
                        try {
                            if (upgTag.m_128403_("PlayerBindingId")) {
                                return upgTag.m_128342_("PlayerBindingId");
                            }
                        } catch (Throwable ignored) {}
                    }
                }
            }

            // Recursive fallback scan of nested tags
            for (String k : ct.m_128431_()) {
                // Every child is then searched recursively, so an "upgradeItems" list nested at
                // any depth is found.
                UUID r = findPlayerBindingId(ct.m_128423_(k));
                if (r != null) return r;
            }
        } else if (tag instanceof ListTag lt) {
            for (int i = 0; i < lt.size(); i++) {
                UUID r = findPlayerBindingId(lt.get(i));
                if (r != null) return r;
            }
        }
        return null;
    }
}
