/*
 * Server-side rules that recompute a ship repairer's missing-block list, status key and preview
 * state from its blueprint and the world. resolveAnchor picks the reference position, countMissing
 * asks ShipRepairerWorldDiff how many blueprint blocks are missing there, and
 * computeMissingAndObstacles builds the M| and O| entries that the screen splits by prefix.
 * refreshOnGuiOpen and applyPreviewToggle chain these three, then write status, list and preview
 * settings back to the block entity; every method returns early on a null argument or an absent
 * blueprint.
 */
package com.misator.heavybullet.shiprepairer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

/**
 * Centralized status/missing recompute helpers for the ShipRepairer. All methods are server-side only.
 */
public final class ShipRepairerStatusService {
    private ShipRepairerStatusService() {}

    /** Resolve a stable anchor for the device's ship. Prefers stable anchor, then stored anchor, then stored min, then provided pos. */
    public static BlockPos resolveAnchor(net.minecraft.server.level.ServerLevel level, BlockPos pos, ShipRepairerBlockEntity be) {
        // With any null argument the given pos is returned unchanged, and it may itself be null.
        if (level == null || pos == null || be == null) return pos;
        BlockPos anchor = ShipRepairerUtils.getShipAnchorStable(level, pos);
        if (anchor == null) anchor = be.getCurrentAnchor();
        if (anchor == null) anchor = be.getStoredMin();
        if (anchor == null) anchor = pos;
        return anchor;
    }

    /** Count how many blueprint blocks are missing (any reason) from current diff. */
    public static int countMissing(net.minecraft.server.level.ServerLevel level, ShipRepairerBlockEntity be, BlockPos anchor) {
        if (level == null || be == null || anchor == null) return 0;
        // Without a blueprint the count is 0.
        if (!be.hasBlueprint()) return 0;
        return ShipRepairerWorldDiff.countPreviewMissing(level, be.getOwner(), be.getBlueprintName(), anchor);
    }

    /**
     * Compute a list of Components representing missing (as items) and obstacles.
     * The client parses the "M|" and "O|" prefixes.
     */
    public static List<Component> computeMissingAndObstacles(net.minecraft.server.level.ServerLevel level, ShipRepairerBlockEntity be, BlockPos anchor, int limit) {
        if (level == null || be == null || anchor == null) return List.of();
        if (!be.hasBlueprint()) return List.of();

        // limit is passed to each computation separately, so this method does not cap the combined
        // size at limit; missing entries always come before obstacles.
        List<Component> absMissing = ShipRepairerMissing.computeMissingItemsAbsolute(
                level,
                be.getOwner(),
                be.getBlueprintName(),
                anchor,
                limit
        );
        List<Component> obstacles = ShipRepairerMissing.computeObstacles(
                level,
                be.getOwner(),
                be.getBlueprintName(),
                anchor,
                limit
        );
        List<Component> combined = new ArrayList<>(absMissing.size() + obstacles.size());
        combined.addAll(absMissing);
        combined.addAll(obstacles);
        return combined;
    }

    /**
     * Refresh missing list on GUI open only when idle and in preview-like status. No-op otherwise.
     */
    public static void refreshOnGuiOpen(net.minecraft.server.level.ServerLevel level, BlockPos pos, ShipRepairerBlockEntity be) {
        if (level == null || pos == null || be == null) return;
        if (!be.hasBlueprint()) return;
        if (be.isScanning() || be.isRepairing()) return;
        String st = be.getStatus();
        // Only these status keys, or no status at all, count as idle preview states; any other
        // status leaves both status and list untouched.
        boolean isPreviewStatus = "gui.heavybullet.ship_repairer.status.ship_healthy".equals(st)
                || "gui.heavybullet.ship_repairer.status.damage_detected".equals(st)
                || "gui.heavybullet.ship_repairer.status.previewing".equals(st)
                || st == null || st.isBlank();
        if (!isPreviewStatus) return;

        BlockPos anchor = resolveAnchor(level, pos, be);
        int missingCount = countMissing(level, be, anchor);
        // Three outcomes: preview on gives status previewing with the list, or an empty list if
        // nothing is missing; preview off with missing blocks gives damage_detected and the list;
        // otherwise the list is cleared and the status set to an empty string, which the screen
        // shows as -.
        if (be.isPreviewEnabled()) {
            if (missingCount > 0) {
                be.setMissingListServer(computeMissingAndObstacles(level, be, anchor, 20));
            } else {
                be.setMissingListServer(List.of());
            }
            be.setStatus("gui.heavybullet.ship_repairer.status.previewing");
        } else if (missingCount > 0) {
            be.setMissingListServer(computeMissingAndObstacles(level, be, anchor, 20));
            be.setStatus("gui.heavybullet.ship_repairer.status.damage_detected");
        } else {
            be.setMissingListServer(List.of());
            be.setStatus("");
        }
    }

    /** Apply a manual preview toggle, updating status, missing list and the broadcast preview. */
    public static void applyPreviewToggle(net.minecraft.server.level.ServerLevel level, BlockPos pos, ShipRepairerBlockEntity be, boolean enable, long timeoutTicks) {
        if (level == null || pos == null || be == null) return;
        if (!be.hasBlueprint()) return;

        BlockPos anchor = resolveAnchor(level, pos, be);
        int missingCount = countMissing(level, be, anchor);

        // The list is refreshed only when blocks are missing; with none missing the earlier list
        // stays in place.
        if (missingCount > 0) {
            be.setMissingListServer(computeMissingAndObstacles(level, be, anchor, 20));
        }

        if (enable) {
            // Enabling on a healthy ship starts no preview: status becomes ship_healthy, preview
            // is off, the timeout is 0, and nothing is broadcast.
            if (missingCount <= 0) {
                be.setStatus("gui.heavybullet.ship_repairer.status.ship_healthy");
                be.setPreviewEnabled(false);
                be.schedulePreviewTimeoutTicks(0L);
                return;
            }
            be.setStatus("gui.heavybullet.ship_repairer.status.previewing");
            be.setCurrentAnchor(anchor);
        } else {
            // When disabling with nothing missing, the status is left as it was.
            if (missingCount > 0) {
                be.setStatus("gui.heavybullet.ship_repairer.status.damage_detected");
            }
        }

        be.setPreviewEnabled(enable);
        // A timeout is scheduled only when enabling; disabling passes 0.
        be.schedulePreviewTimeoutTicks(enable ? timeoutTicks : 0L);

        // The broadcast runs for both enable and disable, using the same anchor as the missing
        // count.
        PBPreviewBridge.broadcastPreview(
                level,
                anchor,
                pos,
                be.getOwner(),
                be.getBlueprintName(),
                enable,
                false
        );
    }
}
