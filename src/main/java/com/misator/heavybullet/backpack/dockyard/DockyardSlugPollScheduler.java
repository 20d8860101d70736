/*
 * Retries a lookup of a ship id by slug on server ticks and, once an id is found, writes it into
 * the owner's dockyard data as slot_binding_<slot> and syncs the player if online. startPoll
 * registers or replaces one pending poll per owner and slot, and cancelPoll drops it. onServerTick
 * walks the shared static map in each END phase and runs every entry whose nextRunTime has come.
 * During a tick, an entry leaves the map on success, when its attempts reach zero, or when it has
 * no level or a non-Pending value.
 */
package com.misator.heavybullet.backpack.dockyard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "heavybullet", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class DockyardSlugPollScheduler {

    /**
     * Map key for one poll; keys are equal when owner and slot both match, so a new poll for the
     * same slot replaces the old one.
     */
    private static final class Key {
        final UUID owner;
        final int slot;
        Key(UUID owner, int slot) { this.owner = owner; this.slot = slot; }
        @Override public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Key k)) return false;
            return slot == k.slot && Objects.equals(owner, k.owner);
        }
        @Override public int hashCode() { return Objects.hash(owner, slot); }
    }

    /**
     * Mutable state of one poll; nextRunTime starts at the level's current m_46467_ value, so the
     * first lookup runs on the next END tick.
     */
    private static final class Pending {
        final ServerLevel level;
        final UUID owner;
        final int slot;
        final String slug;
        int attemptsLeft;
        final int intervalTicks;
        long nextRunTime;
        Pending(ServerLevel level, UUID owner, int slot, String slug, int attempts, int interval) {
            this.level = level; this.owner = owner; this.slot = slot; this.slug = slug;
            this.attemptsLeft = attempts; this.intervalTicks = interval; this.nextRunTime = level.m_46467_();
        }
    }

    // Polls for a ship id matching the slug until found or the attempts run out, then binds it to the slot.
    private static final Map<Key, Pending> PENDING = new HashMap<>();

    public static void startPoll(ServerLevel level, String slugCandidate, UUID owner, int slot,
                                 int attempts, int intervalTicks) {
        // A null level or owner, or a null or blank candidate, registers nothing; attempts and
        // interval are clamped to at least 1. Example: attempts 3 and interval 20 give lookups at
        // t, t+20 and t+40, after which the entry is dropped.
        if (level == null || slugCandidate == null || slugCandidate.isBlank() || owner == null) return;
        Key k = new Key(owner, slot);
        Pending p = new Pending(level, owner, slot, DockyardUpgradeLogic.sanitizeSlug(slugCandidate),
                Math.max(1, attempts), Math.max(1, intervalTicks));
        PENDING.put(k, p);
    }

    public static void cancelPoll(UUID owner, int slot) {
        if (owner == null) return;
        PENDING.remove(new Key(owner, slot));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        if (PENDING.isEmpty()) return;

        List<Key> toRemove = new ArrayList<>();

        // Finished keys are collected and removed after the loop, because removing from a HashMap
        // while iterating its entry set would throw ConcurrentModificationException.
        for (Object obj : PENDING.entrySet()) {
            if (!(obj instanceof java.util.Map.Entry<?, ?> entry)) continue;
            Object keyObj = entry.getKey();
            Object valObj = entry.getValue();
            if (!(valObj instanceof Pending p)) { toRemove.add((Key) keyObj); continue; }
            if (p.level == null) { toRemove.add((Key) keyObj); continue; }

            long time = p.level.m_46467_();
            if (time < p.nextRunTime) continue;

            // Any exception from the lookup is swallowed and counts as a miss, as does a returned
            // id of 0.
            long foundId = 0L;
            try {
                foundId = DockyardUpgradeLogic.findMatchingShipIdBySlugGlobal(p.level, p.slug);
            } catch (Throwable ignored) { }

            if (foundId != 0L) {
                CompoundTag dockyard = DockyardSavedData.get(p.level).getDockyardData(p.owner);
                dockyard.m_128356_("slot_binding_" + p.slot, foundId);
                DockyardSavedData.get(p.level).setDockyardData(p.owner, dockyard);
                ServerPlayer sp = p.level.m_7654_().m_6846_().m_11259_(p.owner);
                if (sp != null) DockyardUpgradeLogic.syncDockyardToClient(sp);
                toRemove.add((Key) keyObj);
                continue;
            }

            p.attemptsLeft--;
            if (p.attemptsLeft <= 0) {
                toRemove.add((Key) keyObj);
            } else {
                p.nextRunTime = time + p.intervalTicks;
            }
        }

        if (!toRemove.isEmpty()) {
            for (Object k : toRemove) {
                PENDING.remove((Key) k);
            }
        }
    }
}
