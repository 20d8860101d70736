/*
 * Temporarily blocks splitting on one loaded ship and later puts the previous setting back.
 * disable finds the ship in the server ship world, gets or creates its
 * SplittingDisablerAttachment, records whether it could split, turns splitting off, registers a
 * deadline in AUTO_EXPIRE and returns a Token. restore uses that token once to return the
 * attachment to the recorded state and drop the deadline. tickAutoExpire, called periodically,
 * re-enables splitting on any loaded ship whose deadline passed without a restore. AUTO_EXPIRE is
 * the only shared state and is keyed by ship id.
 */
package com.misator.heavybullet.slewingdrive.util;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.valkyrienskies.core.api.ships.LoadedServerShip;
import org.valkyrienskies.core.api.world.ServerShipWorld;
import org.valkyrienskies.mod.common.ValkyrienSkiesMod;
import org.valkyrienskies.mod.common.util.SplittingDisablerAttachment;

/**
 * Server-side utility to temporarily disable VS splitting on loaded ships.
 *
 * All errors are caught and logged; failures return null or are ignored.
 */
public final class VSSplittingDisabler {

    private static final Logger logger = LoggerFactory.getLogger(VSSplittingDisabler.class);

    private VSSplittingDisabler() {
    }

    /**
     * Captures one disable call: the attachment that was changed and its canSplit value
     * beforehand; restored makes restore a one-time action per token.
     */
    public static final class Token {
        private final long shipId;
        private final SplittingDisablerAttachment att;
        private final boolean prevCanSplit;
        private boolean restored;

        private Token(long shipId, SplittingDisablerAttachment att, boolean prevCanSplit) {
            this.shipId = shipId;
            this.att = att;
            this.prevCanSplit = prevCanSplit;
        }
    }

    /**
     * Disable splitting and remember previous state. Returns token for restore().
     * If the ship is not loaded or the attachment could not be created/accessed, returns null.
     */
    public static Token disable(long shipId, String reason) {
        // Zero is treated as no ship, here and in findLoadedServerShipById.
        if (shipId == 0L) return null;

        LoadedServerShip ls = findLoadedServerShipById(shipId);
        if (ls == null) return null;

        try {
            SplittingDisablerAttachment att = (SplittingDisablerAttachment) ls.getAttachment((Class<SplittingDisablerAttachment>) SplittingDisablerAttachment.class);
            if (att == null) {
                // A ship without the attachment gets a new one, which is then read and disabled
                // like an existing one.
                att = new SplittingDisablerAttachment(true);
                ls.setAttachment(att);
            }

            // Read before disableSplitting so restore can return to it; a second disable on a ship
            // that is already disabled records false.
            boolean prev = att.canSplit();
            att.disableSplitting();

            // Safety TTL: if restore() is not called, splitting is re-enabled automatically by tickAutoExpire.
            AUTO_EXPIRE.put(shipId, System.currentTimeMillis() + TTL_MS);
            return new Token(shipId, att, prev);
        } catch (Throwable t) {
            logger.info("VSSplittingDisabler: disable failed shipId={} reason={} err={}", shipId, reason == null ? "" : reason, t.toString());
            return null;
        }
    }

    /**
     * Safety TTL for splitting disabler. If a token is not restored,
     * splitting is re-enabled automatically after the timeout.
     */
    private static final long TTL_MS = 60_000L;
    /**
     * Maps ship id to the epoch-millisecond time after which splitting is re-enabled; a disable at
     * 1000 gives 61000. There is one entry per ship, so a later disable on the same ship replaces
     * the deadline, and restoring any token for that ship removes it.
     */
    private static final ConcurrentHashMap<Long, Long> AUTO_EXPIRE = new ConcurrentHashMap<>();


    public static void restore(Token token, String reason) {
        if (token == null) return;
        if (token.restored) return;
        // Set before the attachment is touched, so a restore that throws is not retried with the
        // same token.
        token.restored = true;
        try {
            if (token.att == null) return;
            // Returns the attachment to the recorded state instead of always enabling, so a ship
            // that was already blocked stays blocked.
            if (token.prevCanSplit) {
                token.att.enableSplitting();
            } else {
                token.att.disableSplitting();
            }
            AUTO_EXPIRE.remove(token.shipId);
        } catch (Throwable t) {
            logger.info("VSSplittingDisabler: restore failed shipId={} reason={} err={}", token.shipId, reason == null ? "" : reason, t.toString());
        }
    }

    /**
     * Periodically re-enable splitting for ships that were disabled but never restored (safety net).
     */
    public static void tickAutoExpire(ServerShipWorld serverShipWorld) {
        if (serverShipWorld == null) return;
        long now = System.currentTimeMillis();

        // Snapshot loaded ships once to avoid repeated collection traversal
        LoadedServerShip[] ships;
        try {
            ships = serverShipWorld.getLoadedShips().toArray(new LoadedServerShip[0]);
        } catch (Throwable ignored) {
            return;
        }

        // Entries with a null or zero key or value are dropped; entries still before their
        // deadline stay for a later tick.
        for (Iterator<Map.Entry<Long, Long>> it = AUTO_EXPIRE.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Long, Long> e = it.next();
            if (e == null) {
                it.remove();
                continue;
            }
            long shipId = e.getKey() == null ? 0L : e.getKey();
            long until = e.getValue() == null ? 0L : e.getValue();
            if (shipId == 0L || until == 0L) {
                it.remove();
                continue;
            }
            if (now < until) continue;

            LoadedServerShip ls = null;
            try {
                for (LoadedServerShip s : ships) {
                    if (s != null && s.getId() == shipId) {
                        ls = s;
                        break;
                    }
                }
            } catch (Throwable ignored) {
            }

            if (ls != null) {
                try {
                    SplittingDisablerAttachment att = (SplittingDisablerAttachment) ls.getAttachment((Class<SplittingDisablerAttachment>) SplittingDisablerAttachment.class);
                    if (att != null) {
                        att.enableSplitting();
                    }
                } catch (Throwable t) {
                    logger.info("VSSplittingDisabler: auto-expire failed shipId={} err={}", shipId, t.toString());
                }
            }
            // Due entries are removed even when the ship is not in the loaded snapshot, so that
            // ship is never re-enabled later through this map.
            it.remove();
        }
    }

    /**
     * Linear scan over a snapshot of the loaded ships taken from the global API; any failure along
     * the way yields null, which makes disable return null.
     */
    private static LoadedServerShip findLoadedServerShipById(long shipId) {
        if (shipId == 0L) return null;
        try {
            ServerShipWorld ssw = ValkyrienSkiesMod.getApi().getServerShipWorld();
            if (ssw == null) return null;
            LoadedServerShip[] ships;
            try {
                ships = ssw.getLoadedShips().toArray(new LoadedServerShip[0]);
            } catch (Throwable ignored) {
                return null;
            }
            for (LoadedServerShip ls : ships) {
                if (ls != null && ls.getId() == shipId) {
                    return ls;
                }
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }
}
