/*
 * Keeps a server-wide concurrent map from a dimension id plus a packed block position to a
 * wall-clock expiry time. markWaiting sets the expiry 60 seconds ahead and clear drops it.
 * isWaitingRecent reports true only while the caller's time is before the expiry, and removes
 * entries that have expired when it reads them.
 */
package com.misator.heavybullet.backpack.dockyard;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

/**
 * Server-side marker: container at a position is waiting for build, expiring after a TTL.
 */
public final class DockyardBuildWaitTracker {

    private DockyardBuildWaitTracker() {}

    /**
     * The key pairs the dimension with the packed position, so the same coordinates in two
     * dimensions are tracked separately.
     */
    private record Key(ResourceLocation dim, long posLong) {}

    private static final Map<Key, Long> WAIT_UNTIL_MS = new ConcurrentHashMap<>();
    private static final long WAIT_TTL_MS = 60_000L;

    public static void markWaiting(ServerLevel level, BlockPos containerPos) {
        if (level == null || containerPos == null) return;
        Key k = new Key(level.m_46472_().m_135782_(), containerPos.m_121878_());
        WAIT_UNTIL_MS.put(k, System.currentTimeMillis() + WAIT_TTL_MS);
    }

    public static void clear(ServerLevel level, BlockPos containerPos) {
        if (level == null || containerPos == null) return;
        Key k = new Key(level.m_46472_().m_135782_(), containerPos.m_121878_());
        WAIT_UNTIL_MS.remove(k);
    }

    public static boolean isWaitingRecent(ServerLevel level, BlockPos containerPos, long nowMs) {
        if (level == null || containerPos == null) return false;
        Key k = new Key(level.m_46472_().m_135782_(), containerPos.m_121878_());
        Long until = WAIT_UNTIL_MS.get(k);
        if (until == null) return false;
        if (until <= nowMs) {
            // The two-argument remove deletes only if the value is still this expiry, so a
            // concurrent markWaiting that refreshed the entry is not undone.
            WAIT_UNTIL_MS.remove(k, until);
            return false;
        }
        return true;
    }
}
