/*
 * Keeps one invisible armor stand per ship and dimension, held at the world-space center of that
 * ship's bounding box, for callers that need an entity to target. getOrCreate spawns or reuses the
 * stand and refreshes its last-use tick. At the end of each server tick, ServerEvents repositions
 * every live stand through updateOne and discards stands left unused for longer than TTL_TICKS.
 * The static TARGETS map is the only record of the stands and is not saved. A mark in each stand's
 * persistent data lets onEntityJoin refuse any such stand that is loaded back into a level.
 */
package com.misator.heavybullet.shiplock;

import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4dc;
import org.joml.Vector3d;
import org.joml.primitives.AABBic;
import org.slf4j.Logger;
import org.valkyrienskies.core.api.ships.Ship;
import org.valkyrienskies.core.internal.world.VsiServerShipWorld;
import org.valkyrienskies.mod.common.IShipObjectWorldServerProvider;

public final class ShipLockTargetManager {
    private static final Logger LOGGER = LogUtils.getLogger();

    private ShipLockTargetManager() {}

    /**
     * Marks a stand once it is in the level. A stand saved with its chunk or at shutdown is no
     * longer tracked, so one that joins with this mark is refused.
     */
    private static final String TARGET_TAG = "heavybullet_ship_lock_target";

    /**
     * Identity is the dimension id string plus the ship id, so the same ship id in two dimensions
     * gets two separate stands.
     */
    private static final class Key {
        final String dim;
        final long shipId;

        Key(ServerLevel level, long shipId) {
            this.dim = level.m_46472_().m_135782_().toString();
            this.shipId = shipId;
        }

        @Override public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Key k)) return false;
            return shipId == k.shipId && Objects.equals(dim, k.dim);
        }

        @Override public int hashCode() {
            return Objects.hash(dim, shipId);
        }
    }

    private static final class Entry {
        final ArmorStand stand;
        final ServerLevel level;
        final long shipId;
        /**
         * Set to the level's game time when the entry is created and on each reuse through
         * getOrCreate; onServerTick compares it with TTL_TICKS.
         */
        long lastUseTick;

        Entry(ArmorStand stand, ServerLevel level, long shipId, long now) {
            this.stand = stand;
            this.level = level;
            this.shipId = shipId;
            this.lastUseTick = now;
        }
    }

    /**
     * Holds at most one entry per Key; getOrCreate adds entries, onServerTick removes them, and
     * updateOne reads them.
     */
    private static final Map<Key, Entry> TARGETS = new HashMap<>();

    /**
     * Returns the live stand for this ship, or spawns a fresh one and places it at once; it
     * returns null when the level does not accept the new stand.
     */
    public static ArmorStand getOrCreate(ServerLevel level, long shipId) {
        Key key = new Key(level, shipId);
        long now = level.m_46467_();

        Entry e = TARGETS.get(key);
        // A dead stand is not reused; the new entry below replaces the stale one under the same
        // key through put.
        if (e != null && e.stand.m_6084_()) {
            e.lastUseTick = now;
            return e.stand;
        }

        // create new
        ArmorStand as = new ArmorStand(EntityType.f_20529_, level);
        as.m_6842_(true); // invisible
        as.m_20242_(true); // no gravity
        as.m_20331_(true);
        as.m_20225_(true);
        // The origin is only a starting point; updateOne below moves the stand to the ship center
        // before it is returned.
        as.m_6034_(0.0, 0.0, 0.0);

        // On refusal nothing is recorded, so the next call tries to spawn again.
        if (!level.m_7967_(as)) {
            return null;
        }
        // The mark is set only after the stand has been added, so onEntityJoin does not refuse
        // this stand while it is being added; a later load of the saved stand carries the mark and
        // is refused.
        as.getPersistentData().m_128379_(TARGET_TAG, true);

        Entry created = new Entry(as, level, shipId, now);
        TARGETS.put(key, created);

        // initial positioning
        updateOne(created);

        return as;
    }

    @Mod.EventBusSubscriber(modid = "heavybullet", bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class ServerEvents {
        /**
         * 300 ticks, which is 15 seconds at the usual 20 ticks per second.
         */
        private static final long TTL_TICKS = 20L * 15L;

        @SubscribeEvent
        public static void onEntityJoin(EntityJoinLevelEvent event) {
            // Cancels the join of any entity carrying TARGET_TAG, so a stand brought back from a
            // saved chunk never reappears untracked.
            if (event.getEntity().getPersistentData().m_128471_(TARGET_TAG)) event.setCanceled(true);
        }

        @SubscribeEvent
        public static void onServerTick(TickEvent.ServerTickEvent event) {
            // Runs the sweep once per tick, in the END phase only.
            if (event.phase != TickEvent.Phase.END) return;

            Iterator<Map.Entry<Key, Entry>> it = TARGETS.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Key, Entry> me = it.next();
                Entry e = me.getValue();
                // Drops broken or dead entries; if only the level is missing while the stand is
                // still alive, that stand is discarded as well.
                if (e == null || e.level == null || e.stand == null || !e.stand.m_6084_()) {
                    if (e != null && e.stand != null && e.stand.m_6084_()) {
                        e.stand.m_146870_();
                    }
                    it.remove();
                    continue;
                }

                long now = e.level.m_46467_();
                // The time comes from the entry's own level; with lastUseTick 1000, the entry is
                // kept at tick 1300 and removed at tick 1301, since 301 is greater than 300.
                if (now - e.lastUseTick > TTL_TICKS) {
                    e.stand.m_146870_();
                    it.remove();
                    continue;
                }

                // Live entries are repositioned every tick, so the stand follows the ship as it
                // moves.
                updateOne(e);
            }
        }
    }

    /**
     * Moves the stand to the ship's bounding-box center in world space; if the level has no ship
     * world, the ship is not found, or anything throws, the stand stays where it was.
     */
    private static void updateOne(Entry e) {
        try {
            ServerLevel level = e.level;
            if (!(level instanceof IShipObjectWorldServerProvider provider)) return;
            VsiServerShipWorld sow = provider.getShipObjectWorld();
            if (sow == null) return;

            Ship ship = null;
            // Linear scan over all ships on every call, so the cost per tick grows with the ship
            // count times the number of tracked stands.
            for (Ship s : sow.getAllShips()) {
                if (s != null && s.getId() == e.shipId) {
                    ship = s;
                    break;
                }
            }
            if (ship == null) return;

            AABBic aabb = ship.getShipAABB();
            if (aabb == null) return;

            Matrix4dc M = ship.getTransform().getShipToWorld();

            // ship center in local space
            Vector3d centerL = new Vector3d(
                    (aabb.minX() + aabb.maxX()) * 0.5,
                    (aabb.minY() + aabb.maxY()) * 0.5,
                    (aabb.minZ() + aabb.maxZ()) * 0.5
            );

            // The local center is the midpoint of the bounding box, for example (2,1,3) for min
            // (0,0,0) and max (4,2,6), and the ship-to-world matrix maps it to the world position
            // given to the stand.
            Vector3d centerW = M.transformPosition(centerL, new Vector3d());
            e.stand.m_6034_(centerW.x, centerW.y, centerW.z);
        } catch (Throwable ignored) {
            // ignore: stand стоит в старой позиции
        }
    }
}
