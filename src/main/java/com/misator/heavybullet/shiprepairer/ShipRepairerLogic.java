/*
 * Starts a blueprint build from a ship repairer on the server. startBuild runs a fixed chain of
 * checks: cooldown, scanning, blueprint, already repairing, energy, owner online, stored bounds
 * and anchor. Most failures send a coloured message to the activator, when one exists, and stop.
 * Once all checks pass it turns off any preview, registers the active region, stores the anchor
 * and starts placement under the owner's UUID before marking the block entity as repairing. The
 * anchor comes from the offset saved for the ship when there is one, with ShipRepairerUtils as the
 * fallback.
 */
package com.misator.heavybullet.shiprepairer;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.valkyrienskies.core.api.ships.LoadedServerShip;
import org.valkyrienskies.mod.common.VSGameUtilsKt;

public class ShipRepairerLogic {

    public static void startBuild(ServerLevel level, BlockPos pos, ServerPlayer activator) {
        if (!(level.m_7702_(pos) instanceof ShipRepairerBlockEntity be)) return;

        // The cooldown is looked up by ship rather than by block, so a cooldown set anywhere on
        // the same ship blocks this repairer too.
        if (ShipRepairerCooldowns.isActive(level, pos)) {
            long sec = ShipRepairerCooldowns.getRemainingSeconds(level, pos);
            if (activator != null) {
                activator.m_5661_(Component.m_237110_("gui.heavybullet.ship_repairer.cooldown_active", String.valueOf(sec)).m_130940_(ChatFormatting.RED), true);
            }
            be.setStatus("gui.heavybullet.ship_repairer.status.cooldown_active");
            return;
        }

        if (be.isScanning()) {
            if (activator != null) {
                activator.m_5661_(Component.m_237115_("gui.heavybullet.ship_repairer.status.scanning_in_progress").m_130940_(ChatFormatting.YELLOW), true);
            }
            return;
        }

        if (!be.hasBlueprint()) {
            if (activator != null) {
                activator.m_5661_(Component.m_237115_("gui.heavybullet.ship_repairer.status.no_blueprint").m_130940_(ChatFormatting.RED), true);
            }
            return;
        }

        // Unlike the other checks, an already running repair returns silently, with no message and
        // no status change.
        if (be.isRepairing()) return;

        // A null activator always gives false here, so builds started without a player need stored
        // energy.
        boolean creative = activator != null && activator.f_8941_.m_9295_();
        // The creative flag is written before the energy, owner, bounds and anchor checks, so it
        // stays updated even when one of them aborts the build.
        be.setCreativeRepair(creative);

        // Creative builds skip this check; otherwise an energy value of zero or below blocks the
        // start.
        if (!creative && be.getEnergyStored() <= 0) {
            if (activator != null) {
                activator.m_5661_(Component.m_237115_("gui.heavybullet.ship_repairer.status.repair_energy_lack").m_130940_(ChatFormatting.RED), true);
            }
            be.setStatus("gui.heavybullet.ship_repairer.status.repair_energy_lack");
            return;
        }

        boolean freeBuild = true;
        List<BlockPos> containers = Collections.emptyList();

        UUID owner = be.getOwner();
        // A missing owner UUID and an owner who is not online both end up here with the same
        // owner_offline message.
        ServerPlayer ownerPlayer = owner != null ? level.m_7654_().m_6846_().m_11259_(owner) : null;
        if (ownerPlayer == null) {
            if (activator != null) {
                activator.m_5661_(Component.m_237115_("gui.heavybullet.ship_repairer.owner_offline").m_130940_(ChatFormatting.RED), true);
            }
            return;
        }

        BlockPos min = be.getStoredMin();
        BlockPos max = be.getStoredMax();
        // Bounds come from an earlier scan; without both corners the build cannot be placed, so
        // the player is told to scan first.
        if (min == null || max == null) {
            if (activator != null) {
                activator.m_5661_(Component.m_237115_("gui.heavybullet.ship_repairer.no_bounds_scan_first").m_130940_(ChatFormatting.RED), true);
            }
            return;
        }

        // Anchor: saved offset first, then heuristic
        BlockPos anchor = resolveStableAnchorFromSavedData(level, pos);
        if (anchor == null) {
            anchor = ShipRepairerUtils.getShipAnchorStable(level, pos);
        }
        // If both anchor sources fail, the message shown is the same no-bounds one used above.
        if (anchor == null) {
            if (activator != null) {
                activator.m_5661_(Component.m_237115_("gui.heavybullet.ship_repairer.no_bounds_scan_first").m_130940_(ChatFormatting.RED), true);
            }
            return;
        }

        // The preview is switched off and its timeout reset to 0 before placement, so the preview
        // and the real build are not shown at the same anchor at once.
        if (be.isPreviewEnabled()) {
            PBPreviewBridge.broadcastPreview(level, anchor, pos, be.getOwner(), be.getBlueprintName(), false, true);
            be.setPreviewEnabled(false);
            be.schedulePreviewTimeoutTicks(0L);
        }

        // The region min..max is registered against this repairer's position before placement
        // starts.
        ShipRepairerActiveRegions.register(level, min, max, pos);

        // The anchor is stored on the block entity before placement starts, so it matches the
        // anchor passed to startPlacement.
        be.setCurrentAnchor(anchor);
        PBPreviewBridge.startPlacement(level, owner, be.getBlueprintName(), anchor, freeBuild, containers);

        be.startRepair();

        if (activator != null) {
            if (creative) {
                activator.m_5661_(Component.m_237110_(
                        "gui.heavybullet.ship_repairer.build_started_creative",
                        be.getBlueprintName()
                ).m_130940_(ChatFormatting.GOLD), true);
            } else {
                activator.m_5661_(Component.m_237110_(
                        "gui.heavybullet.ship_repairer.build_started",
                        be.getBlueprintName()
                ).m_130940_(ChatFormatting.GOLD), true);
            }
        }
    }

    /**
     * Adds the offset saved for this ship to bePos axis by axis; for example, bePos (10, 64, -5)
     * with offset (2, -1, 3) gives (12, 63, -2). If there is no ship, no entry or no offset, or if
     * anything throws, it returns null, and startBuild falls back to ShipRepairerUtils.
     */
    private static BlockPos resolveStableAnchorFromSavedData(ServerLevel level, BlockPos bePos) {
        try {
            LoadedServerShip ship = VSGameUtilsKt.getShipObjectManagingPos(level, bePos);
            if (ship == null) return null;
            ShipBlueprintSavedData.Entry e = ShipBlueprintSavedData.get(level).getForShip(level, ship.getId());
            if (e == null) return null;
            BlockPos off = e.anchorOffsetLocal();
            if (off == null) return null;
            return new BlockPos(bePos.m_123341_() + off.m_123341_(), bePos.m_123342_() + off.m_123342_(), bePos.m_123343_() + off.m_123343_());
        } catch (Throwable ignored) {
            return null;
        }
    }
}
