/*
 * Keeps a process-wide map from player UUID to the game tick of that player's latest mark. mark
 * overwrites the entry, and isRecent compares it with the player's current level tick. Entries are
 * removed only by cleanupOld.
 */
package com.misator.heavybullet.backpack.protectedslots;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/**
 * Remembers the game tick at which a player was marked; the mark counts as recent
 * for TTL_TICKS ticks afterwards.
 */
public final class ReviveMeFinalDeathFlag {

    private static final Map<UUID, Long> LAST_FORCE_DEATH_TICK = new ConcurrentHashMap<>();
    private static final long TTL_TICKS = 200L; // ~10 seconds

    private ReviveMeFinalDeathFlag() {}

    public static void mark(ServerPlayer player) {
        if (player == null) return;
        LAST_FORCE_DEATH_TICK.put(player.m_20148_(), player.m_9236_().m_46467_());
    }

    public static boolean isRecent(ServerPlayer player) {
        if (player == null) return false;
        Long tick = LAST_FORCE_DEATH_TICK.get(player.m_20148_());
        if (tick == null) return false;
        long age = player.m_9236_().m_46467_() - tick;
        // Example: a mark at tick 1000 checked at 1200 gives age 200, which is still recent, while
        // at 1201 it is not. A negative age also counts as not recent.
        return age >= 0 && age <= TTL_TICKS;
    }

    /**
     * One player's level clock serves as the current tick for every entry, so all entries are
     * judged against that level's tick.
     */
    public static void cleanupOld(ServerPlayer anyPlayerInLevel) {
        if (anyPlayerInLevel == null) return;
        long now = anyPlayerInLevel.m_9236_().m_46467_();
        LAST_FORCE_DEATH_TICK.entrySet().removeIf(e -> {
            Long t = e.getValue();
            if (t == null) return true;
            long age = now - t;
            return age < 0 || age > TTL_TICKS;
        });
    }
}
