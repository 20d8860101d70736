/*
 * Finds Valkyrien Skies ships near a block, under a player's crosshair, or by slug, and reads ship
 * slug, position, mass, noticeability and world bounding box, mostly by reflection. Every lookup
 * or read returns null, zero or empty when the ship is missing or a call throws. Slug matching
 * reads dockyard saved data to prefer ships not yet bound to a slot. The readers by id share
 * findVsShipByIdViaAllShips. scheduleValidateBindingAfterAssemble keeps queuing itself on the
 * server executor until the bound ship has mass, a different matching ship is rebound, or its
 * attempts run out.
 */
package com.misator.heavybullet.backpack.dockyard;

import com.misator.heavybullet.shipregistry.ShipRegistryService;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.valkyrienskies.core.api.ships.ServerShip;
import org.valkyrienskies.core.internal.world.VsiServerShipWorld;
import org.valkyrienskies.mod.common.IShipObjectWorldServerProvider;

/**
 * Ship lookup/query helpers.
 */
final class DockyardShipQueryLogic {

    private DockyardShipQueryLogic() {}

    @Nullable
    static DockyardUpgradeLogic.ServerShipHandle findShipAboveBlock(ServerLevel level, BlockPos anchor, double maxUp) {
        // Probing starts at the centre of the anchor column, 1.2 above the anchor's bottom, which
        // is 0.2 above its top face.
        Vec3 start = new Vec3(anchor.m_123341_() + 0.5, anchor.m_123342_() + 1.2, anchor.m_123343_() + 0.5);
        // Probes ceil(maxUp)+1 positions upward and returns the lowest hit. With anchor y=10 and
        // maxUp 2.5, i runs 0..3, so y=11.2 to 14.2 floors to blocks 11 to 14.
        for (int i = 0; i <= (int) Math.ceil(maxUp); i++) {
            BlockPos p = BlockPos.m_274561_(start.f_82479_, start.f_82480_ + i, start.f_82481_);
            // A throw from one probe is swallowed, so a bad position does not end the scan.
            try {
                var s = VModSchematicJavaHelper.findServerShip(level, p);
                if (s != null) return s;
            } catch (Throwable ignored) {}
        }
        return null;
    }

    @Nullable
    static DockyardUpgradeLogic.ServerShipHandle findShipPlayerIsLookingAt(ServerPlayer player, double maxDistance) {
        var eye = player.m_20299_(1.0f);
        var look = player.m_20154_();
        // The ray runs from the eye along the look vector, scaled by maxDistance.
        var end = eye.m_82520_(look.f_82479_ * maxDistance, look.f_82480_ * maxDistance, look.f_82481_ * maxDistance);
        // Traces block outline shapes and ignores fluids, so water does not stop the ray.
        var ctx = new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player);
        var bhr = player.m_9236_().m_45547_(ctx);
        // A null or missed trace means no ship is targeted.
        if (bhr == null || bhr.m_6662_() == HitResult.Type.MISS) return null;
        var hit = bhr.m_82450_();
        double dist = eye.m_82554_(hit);
        // The 0.01 slack allows for floating-point rounding when the hit lies at exactly
        // maxDistance.
        if (dist > maxDistance + 0.01) return null;
        try {
            ServerLevel level = player.m_284548_();
            // The ship is resolved from the hit block's position. A throw here gives null, the
            // same as no ship.
            return VModSchematicJavaHelper.findServerShip(
                    level,
                    bhr.m_82425_()
            );
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Find candidate ship by slug among all ships, preferring unbound shipIds.
     */
    static long findMatchingShipIdBySlugGlobal(ServerLevel level, String expectedSlug) {
        // A null or blank slug sanitizes to empty and yields 0, the "not found" value.
        String expect = expectedSlug == null ? "" : DockyardUpgradeLogic.sanitizeSlug(expectedSlug.trim());
        if (expect.isEmpty()) return 0L;

        // Bound ids are gathered before the scan so each match can be classified as bound or
        // unbound.
        Set<Long> bound = getAllBoundShipIds(level);
        long bestUnbound = 0L;
        long bestAny = 0L;

        try {
            // Worlds without a Valkyrien Skies ship world yield no match.
            if (!(level instanceof IShipObjectWorldServerProvider provider)) return 0L;
            VsiServerShipWorld shipWorld = provider.getShipObjectWorld();
            Collection<ServerShip> ships = shipWorld.getAllShips().getIdToShipData().values();

            for (ServerShip h : ships) {
                if (h == null) continue;
                long id;
                // The slug starts empty, so a ship whose slug is null or unreadable never matches.
                String slug = "";
                try {
                    // Ships whose id cannot be read are skipped.
                    id = h.getId();
                } catch (Exception ignored) {
                    continue;
                }
                try {
                    String s = h.getSlug();
                    if (s != null) slug = DockyardUpgradeLogic.sanitizeSlug(s);
                } catch (Exception ignored) {}

                // Matching ignores case. Among matches, this keeps the highest id that is unbound
                // and the highest id overall.
                if (!slug.isEmpty() && slug.equalsIgnoreCase(expect)) {
                    if (!bound.contains(id) && id > bestUnbound) bestUnbound = id;
                    if (id > bestAny) bestAny = id;
                }
            }

            // Unbound matches win. With matches 5 (bound) and 3 (unbound), this returns 3. If both
            // were bound, it returns 5.
            if (bestUnbound != 0L) return bestUnbound;
            if (bestAny != 0L) return bestAny;
            return 0L;
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * Collect all shipIds currently stored in saved data (any slot).
     */
    private static Set<Long> getAllBoundShipIds(ServerLevel level) {
        // Covers every dockyard in saved data, not just one player's.
        Set<Long> out = new HashSet<>();
        var all = DockyardSavedData.get(level).getAllDockyardsView();
        for (Object o : all.entrySet()) {
            // Entries that are not map entries with CompoundTag values are skipped.
            if (!(o instanceof Map.Entry<?, ?> e)) continue;
            Object v = e.getValue();
            if (!(v instanceof CompoundTag d)) continue;
            // Only slots 0 and 1 are checked. Each can supply an id from the nested "ship<i>"
            // tag's "vs_ship_id" and from the "slot_binding_<i>" long.
            for (int i = 0; i < 2; i++) {
                String k = "ship" + i;
                if (d.m_128441_(k)) {
                    CompoundTag t = d.m_128469_(k);
                    if (t.m_128441_("vs_ship_id")) out.add(t.m_128454_("vs_ship_id"));
                }
                String kb = "slot_binding_" + i;
                if (d.m_128441_(kb)) {
                    long id = d.m_128454_(kb);
                    // A zero slot binding is not added.
                    if (id != 0L) out.add(id);
                }
            }
        }
        return out;
    }

    /**
     * Returns the ship as a plain Object, so callers read it by reflection. Null means a non-ship
     * world, an unknown id, or a throw.
     */
    private static Object findVsShipByIdViaAllShips(ServerLevel level, long shipId) {
        try {
            if (!(level instanceof IShipObjectWorldServerProvider provider)) return null;
            VsiServerShipWorld shipWorld = provider.getShipObjectWorld();
            return shipWorld.getAllShips().getById(shipId);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Slug reader via reflection. Returns the sanitized slug or an empty string.
     * Tries getSlug(), then getName(), then getDisplayName().
     */
    static String getShipSlugSafe(ServerLevel level, long shipId) {
        // Tries the getters in order. The first non-null value is returned even if sanitizing
        // leaves it empty, so later getters are then not tried.
        try {
            Object vsShip = findVsShipByIdViaAllShips(level, shipId);
            if (vsShip == null) return "";
            try {
                Object v = vsShip.getClass().getMethod("getSlug").invoke(vsShip);
                if (v != null) return DockyardUpgradeLogic.sanitizeSlug(v.toString());
            } catch (Exception ignored) {}
            try {
                Object v = vsShip.getClass().getMethod("getName").invoke(vsShip);
                if (v != null) return DockyardUpgradeLogic.sanitizeSlug(v.toString());
            } catch (Exception ignored) {}
            try {
                Object v = vsShip.getClass().getMethod("getDisplayName").invoke(vsShip);
                if (v != null) return DockyardUpgradeLogic.sanitizeSlug(v.toString());
            } catch (Exception ignored) {}
            return "";
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Walks getTransform, then getPositionInWorld, then the x, y and z accessors.
     */
    static double[] getShipCoords(ServerLevel level, long shipId) {
        try {
            Object vsShip = findVsShipByIdViaAllShips(level, shipId);
            if (vsShip != null) {
                Object transform = vsShip.getClass().getMethod("getTransform").invoke(vsShip);
                Object pos = transform.getClass().getMethod("getPositionInWorld").invoke(transform);
                var xM = pos.getClass().getMethod("x");
                var yM = pos.getClass().getMethod("y");
                var zM = pos.getClass().getMethod("z");
                double x = ((Number) xM.invoke(pos)).doubleValue();
                double y = ((Number) yM.invoke(pos)).doubleValue();
                double z = ((Number) zM.invoke(pos)).doubleValue();
                return new double[]{x, y, z};
            }
        } catch (Exception ignored) {
        }
        // A missing ship or any failed reflective call gives {0,0,0}, which cannot be told apart
        // from a ship at the world origin.
        return new double[]{0, 0, 0};
    }

    /**
     * Mass reader via reflection; 0.0 if unavailable.
     */
    static double getShipMass(ServerLevel level, long shipId) {
        // Reads getInertiaData and then getMass. A missing ship, null inertia data or any throw
        // gives 0.0.
        try {
            Object vsShip = findVsShipByIdViaAllShips(level, shipId);
            if (vsShip == null) return 0.0;
            Object inertia = vsShip.getClass().getMethod("getInertiaData").invoke(vsShip);
            if (inertia == null) return 0.0;
            Object v = inertia.getClass().getMethod("getMass").invoke(inertia);
            return ((Number) v).doubleValue();
        } catch (Exception ignored) {
            return 0.0;
        }
    }

    /**
     * Noticeability reader via reflection.
     * Not all core versions expose this; return 0.0 if missing.
     */
    static double getShipNoticeability(ServerLevel level, long shipId) {
        try {
            Object vsShip = findVsShipByIdViaAllShips(level, shipId);
            if (vsShip == null) return 0.0;
            // Only a missing method is caught here. Other failures reach the outer catch, and both
            // give 0.0.
            try {
                Object v = vsShip.getClass().getMethod("getNoticeability").invoke(vsShip);
                // A non-numeric return value also falls through to 0.0.
                if (v instanceof Number n) return n.doubleValue();
            } catch (NoSuchMethodException ignored) {
            }
            return 0.0;
        } catch (Exception ignored) {
            return 0.0;
        }
    }

    /**
     * Works on a ship object directly, not an id. A null ship or tag leaves the tag unchanged.
     */
    static void fillAabbFromHandle(Object serverShip, CompoundTag shipNbt) {
        if (serverShip == null || shipNbt == null) return;
        try {
            Object aabb = serverShip.getClass().getMethod("getWorldAABB").invoke(serverShip);
            if (aabb == null) return;
            // All six bounds are read before any key is written, so a failed read leaves the tag
            // untouched.
            double minX = ((Number) aabb.getClass().getMethod("minX").invoke(aabb)).doubleValue();
            double minY = ((Number) aabb.getClass().getMethod("minY").invoke(aabb)).doubleValue();
            double minZ = ((Number) aabb.getClass().getMethod("minZ").invoke(aabb)).doubleValue();
            double maxX = ((Number) aabb.getClass().getMethod("maxX").invoke(aabb)).doubleValue();
            double maxY = ((Number) aabb.getClass().getMethod("maxY").invoke(aabb)).doubleValue();
            double maxZ = ((Number) aabb.getClass().getMethod("maxZ").invoke(aabb)).doubleValue();
            shipNbt.m_128347_("aabb_minX", minX);
            shipNbt.m_128347_("aabb_minY", minY);
            shipNbt.m_128347_("aabb_minZ", minZ);
            shipNbt.m_128347_("aabb_maxX", maxX);
            shipNbt.m_128347_("aabb_maxY", maxY);
            shipNbt.m_128347_("aabb_maxZ", maxZ);
            // Length is the X extent, height Y and width Z. Bounds (0,60,0)-(10,70,4) give length
            // 10, height 10, width 4.
            shipNbt.m_128347_("aabb_length", maxX - minX);
            shipNbt.m_128347_("aabb_height", maxY - minY);
            shipNbt.m_128347_("aabb_width", maxZ - minZ);
        } catch (Exception ignored) {
        }
    }

    /**
     * A ship counts as alive only if it is found and its mass is strictly positive. Any throw,
     * including errors, means not alive.
     */
    private static boolean isShipAliveWithMass(ServerLevel level, long shipId) {
        try {
            Object vsShip = findVsShipByIdViaAllShips(level, shipId);
            if (vsShip == null) return false;
            Object inertia = vsShip.getClass().getMethod("getInertiaData").invoke(vsShip);
            if (inertia == null) return false;
            double mass = ((Number) inertia.getClass().getMethod("getMass").invoke(inertia)).doubleValue();
            return mass > 0.0D;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Polls up to attemptsLeft times, one run per queued executor task.
     */
    static void scheduleValidateBindingAfterAssemble(
            ServerLevel level,
            String expectedSlug,
            UUID playerUUID,
            int slotIndex,
            long initialId,
            int attemptsLeft
    ) {
        // Stops when attempts are used up or there is no level.
        if (attemptsLeft <= 0 || level == null) return;

        // The original ship exists and has mass, so the binding stays as it is.
        if (isShipAliveWithMass(level, initialId)) return;

        long altId = DockyardUpgradeLogic.findMatchingShipIdBySlugGlobal(level, expectedSlug);
        // Rebinds only to a nonzero id that differs from the original.
        if (altId != 0L && altId != initialId) {
            ShipRegistryService.bindSlotToShipId(level, playerUUID, slotIndex, altId);
            ServerPlayer sp = level.m_7654_().m_6846_().m_11259_(playerUUID);
            // The client is synced only if the player is online.
            if (sp != null) DockyardUpgradeLogic.syncDockyardToClient(sp);
            return;
        }

        // Re-queues with one fewer attempt and the same initialId. attemptsLeft=3 allows at most
        // three checks.
        level.m_7654_().execute(() ->
                scheduleValidateBindingAfterAssemble(level, expectedSlug, playerUUID, slotIndex, initialId, attemptsLeft - 1)
        );
    }
}
