/*
 * Runs the repair cycle of a ship repairer block entity. startRepair checks for a blueprint and an
 * idle scanner, counts blocks missing from the preview at the anchor, and either finishes at once
 * or sets up counters. tickRepair then charges energy, recounts missing blocks, watches for new
 * damage, records progress and stops on completion, damage, lack of energy or a stall. Item use is
 * throttled by tryConsumeOneItemFromStorage through a token bucket refilled from game time.
 * stopRepair cancels building, starts a cooldown and sets the final status.
 */
package com.misator.heavybullet.shiprepairer;

import com.misator.heavybullet.config.ModConfigHandler;
import com.misator.heavybullet.portableblueprints.PBItemCanonicalizer;
import com.misator.heavybullet.portableblueprints.PBKillSwitch;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

final class ShipRepairerBERepair {

    private static void refreshMissingOnProgress(ShipRepairerBlockEntity be, ServerLevel server) {
        if (be == null || server == null) return;
        // Rebuilds the missing and obstacle list, capped at 20 entries, only while the status
        // service still counts something missing.
        if (!be.hasBlueprint()) return;

        BlockPos anchor = ShipRepairerStatusService.resolveAnchor(server, be.getPos(), be);
        if (anchor == null) return;

        int missingCount = ShipRepairerStatusService.countMissing(server, be, anchor);
        if (missingCount <= 0) return;

        be.setMissingListServer(ShipRepairerStatusService.computeMissingAndObstacles(server, be, anchor, 20));
    }

    void startRepair(ShipRepairerBlockEntity be, ServerLevel server) {
        if (be == null) return;

        // Guards run in this order: no blueprint and an active scan each set a status and return,
        // while an already running repair returns silently.
        if (!be.hasBlueprint()) {
            be.status = "gui.heavybullet.ship_repairer.status.no_blueprint";
            be.setChangedSync();
            return;
        }
        if (be.scanning) {
            be.status = "gui.heavybullet.ship_repairer.status.scanning_in_progress";
            be.setChangedSync();
            return;
        }

        if (be.repairing) return;

        be.repairing = true;
        be.repairTicks = 0;
        be.lastPbAttemptGameTime = 0L;

        if (server != null) {
            // The work guard starts before counting, so it is in place even when the repair ends
            // immediately below; stopRepair ends it.
            be.slewing.beginWorkGuard(be, server);
        }

        // -1 means "not yet counted": with no server or no anchor it stays -1, repairMaxBlocks
        // becomes 0, and tickRepair retries the count.
        be.initialMissingBlocks = -1;
        if (server != null) {
            if (be.currentAnchor == null) be.currentAnchor = ShipRepairerAnchor.resolveStable(server, be.getPos(), be);

            if (be.currentAnchor != null) {
                int missing = ShipRepairerWorldDiff.countPreviewMissing(server, be.owner, be.blueprintName, be.currentAnchor);
                be.initialMissingBlocks = missing;

                // Nothing missing means the ship already matches the blueprint, so the repair
                // finishes straight away as done.
                if (missing <= 0) {
                    be.setMissingListServer(List.of());
                    stopRepair(be, server, "gui.heavybullet.ship_repairer.status.repair_done", true);
                    return;
                }
            }
        }

        be.repairBlocksDone = 0;
        be.repairMaxBlocks = Math.max(0, be.initialMissingBlocks);

        long now = (be.levelRef != null) ? be.levelRef.m_46467_() : 0L;
        be.lastProgressObserved = 0;
        be.lastProgressGameTime = now;

        be.damageCheckLastGameTime = now;
        be.lastMissingCountForDamage = null;
        // Grace period: tickRepair's damage check runs every 20 ticks and subtracts 20, so the
        // five checks after the baseline is taken only lower the baseline and never stop for
        // damage.
        be.damageIgnoreTicks = 100;

        be.status = "gui.heavybullet.ship_repairer.status.repairing";
        be.setMissingListServer(List.of());
        be.setChangedSync();
    }

    void stopRepair(ShipRepairerBlockEntity be, ServerLevel server, String statusKey, boolean disablePreview) {
        if (be == null) return;

        // Region removal comes first, and any failure is ignored so the rest of the shutdown still
        // runs.
        try {
            if (be.levelRef != null && be.storedMin != null && be.storedMax != null) {
                ShipRepairerActiveRegions.unregister(be.levelRef, be.storedMin, be.storedMax);
            }
        } catch (Throwable ignored) {
        }

        // Runs on every stop with a server, a normal finish included.
        hardCancelPB(be, server);

        be.repairing = false;
        be.creativeRepair = false;
        be.lastPbAttemptGameTime = 0L;

        if (server != null) be.slewing.endWorkGuard(be);

        // Cooldown falls back to 60 seconds when the config cannot be read and is never below 1.
        int seconds = 60;
        try {
            seconds = Math.max(1, ModConfigHandler.COMMON.shipRepairerCooldownSeconds.get());
        } catch (Throwable ignored) {
        }
        ShipRepairerCooldowns.activate(be.levelRef, be.getPos(), seconds);

        // Preview hiding happens only when requested and an owner and blueprint exist; the flags
        // are cleared even when no anchor resolves.
        if (disablePreview && server != null && be.owner != null && be.hasBlueprint()) {
            BlockPos anchor = ShipRepairerAnchor.resolveStable(server, be.getPos(), be);
            if (anchor != null) {
                try { PBPreviewBridge.broadcastPreview(server, anchor, be.owner, be.blueprintName, false); } catch (Throwable ignored) {}
            }
            be.previewEnabled = false;
            be.previewExpireAtGameTime = 0L;
        }

        // A null or blank key falls back to repair_stopped.
        be.status = (statusKey == null || statusKey.isBlank()) ? "gui.heavybullet.ship_repairer.status.repair_stopped" : statusKey;
        be.setChangedSync();
    }

    void hardCancelPB(ShipRepairerBlockEntity be, ServerLevel server) {
        if (be == null || server == null) return;

        BlockPos min = be.storedMin;
        BlockPos max = be.storedMax;
        BlockPos anchor = ShipRepairerAnchor.resolveStable(server, be.getPos(), be);

        // Cancels by owner, blueprint and area; anchor, min or max may be null here.
        PBKillSwitch.cancelBuildFor(server, be.owner, be.blueprintName, anchor, min, max);

        if (min != null && max != null) {
            ShipRepairerPlacementBlocker.block(server, min, max, 600L);
        }
    }

    void tickRepair(ShipRepairerBlockEntity be, ServerLevel server) {
        if (be == null || server == null) return;
        Level level = be.levelRef;
        if (level == null) return;

        int interval = Math.max(1, ModConfigHandler.COMMON.shipRepairerRepairTickInterval.get());
        int cost = Math.max(0, ModConfigHandler.COMMON.shipRepairerRepairEnergyPerTick.get());

        // Outside creative mode, zero energy stops the repair before any counter advances.
        if (!be.isCreativeRepairMode() && be.energy <= 0) {
            stopRepair(be, server, "gui.heavybullet.ship_repairer.status.repair_energy_lack", true);
            return;
        }

        be.repairTicks++;
        // Energy is charged in batches: with interval 4 and cost 10, every fourth tick takes 40,
        // and if only 30 is left, energy is zeroed and the repair stops for lack of energy.
        if (!be.isCreativeRepairMode() && (be.repairTicks % interval) == 0) {
            int need = cost * interval;
            if (be.energy < need) {
                be.energy = 0;
                stopRepair(be, server, "gui.heavybullet.ship_repairer.status.repair_energy_lack", true);
                return;
            }
            be.energy -= need;
            be.setChangedSync();
        }

        // Makes the initial count that startRepair could not, resetting progress, stall and damage
        // baselines from it; since the anchor is resolved only further down, a count deferred for
        // lack of an anchor happens on the tick after one is found.
        if (be.initialMissingBlocks < 0 && be.owner != null && be.currentAnchor != null && be.hasBlueprint()) {
            int initialMissing = ShipRepairerWorldDiff.countPreviewMissing(server, be.owner, be.blueprintName, be.currentAnchor);
            be.initialMissingBlocks = initialMissing;
            if (initialMissing <= 0) {
                be.setMissingListServer(List.of());
                stopRepair(be, server, "gui.heavybullet.ship_repairer.status.repair_done", true);
                return;
            }
            be.repairMaxBlocks = Math.max(0, initialMissing);
            be.repairBlocksDone = 0;
            be.lastProgressObserved = 0;
            be.lastProgressGameTime = level.m_46467_();

            be.damageCheckLastGameTime = level.m_46467_();
            be.lastMissingCountForDamage = null;

            be.setChangedSync();
        }

        if (be.currentAnchor == null) {
            be.currentAnchor = ShipRepairerAnchor.resolveStable(server, be.getPos(), be);
        }

        if (be.currentAnchor != null && be.initialMissingBlocks > 0) {
            int missing = ShipRepairerWorldDiff.countPreviewMissing(server, be.owner, be.blueprintName, be.currentAnchor);

            long nowDamage = level.m_46467_();
            // The first count becomes the damage baseline; after that the check runs at most once
            // every 20 game ticks.
            if (be.lastMissingCountForDamage == null) {
                be.lastMissingCountForDamage = missing;
                be.damageCheckLastGameTime = nowDamage;
            } else if (nowDamage - be.damageCheckLastGameTime >= 20L) {
                be.damageCheckLastGameTime = nowDamage;

                if (be.damageIgnoreTicks > 0) {
                    be.damageIgnoreTicks = Math.max(0, be.damageIgnoreTicks - 20);
                    // During the grace period the baseline only moves down, to the lowest count
                    // seen.
                    be.lastMissingCountForDamage = Math.min(be.lastMissingCountForDamage, missing);
                } else {
                    int threshold = 5;
                    // Damage means the count rose more than 5 above the lowest seen: with a
                    // baseline of 12, a count of 18 stops as damaged and 17 does not.
                    if (missing > be.lastMissingCountForDamage + threshold) {
                        stopRepair(be, server, "gui.heavybullet.ship_repairer.status.repair_damaged", true);
                        return;
                    }
                    be.lastMissingCountForDamage = Math.min(be.lastMissingCountForDamage, missing);
                }
            }

            if (missing <= 0) {
                // Completion pins progress to its maximum before stopping.
                be.repairBlocksDone = be.repairMaxBlocks;
                be.setMissingListServer(List.of());
                stopRepair(be, server, "gui.heavybullet.ship_repairer.status.repair_done", true);
                return;
            }

            // Progress is initial minus current, clamped to 0..initial: initial 50 with 30 missing
            // gives 20, and 55 missing gives 0.
            int progressed = Math.max(0, be.initialMissingBlocks - missing);
            progressed = Math.min(progressed, be.initialMissingBlocks);

            // Any change, a drop included, resets the stall timer and returns, so the stall check
            // is skipped this tick.
            if (progressed != be.repairBlocksDone) {
                be.repairBlocksDone = progressed;
                be.setChangedSync();
                be.lastProgressObserved = progressed;
                be.lastProgressGameTime = level.m_46467_();

                refreshMissingOnProgress(be, server);
                return;
            }

            long nowStall = level.m_46467_();
            // No progress change for longer than the stall timeout ends the repair; up to 15
            // remaining entries are listed, and a non-empty list is reported as missing materials,
            // otherwise as a plain stop.
            if (nowStall - be.lastProgressGameTime > ShipRepairerBlockEntity.getStallTimeoutTicksStatic()) {
                List<Component> remaining = ShipRepairerMissing.computeRemaining(
                        server, be.owner, be.blueprintName, be.currentAnchor, be.getPos(), 15
                );
                be.setMissingListServer(remaining == null ? List.of() : remaining);

                if (remaining != null && !remaining.isEmpty()) {
                    stopRepair(be, server, "gui.heavybullet.ship_repairer.status.repair_materials_lack", true);
                } else {
                    stopRepair(be, server, "gui.heavybullet.ship_repairer.status.repair_stopped", true);
                }
            }
        }
    }

    void refillTokensIfNeeded(ShipRepairerBlockEntity be, Level level) {
        if (be == null || level == null) return;

        // Falls back to one token per 4 ticks when the config cannot be read.
        int interval = 4;
        try {
            interval = Math.max(1, ModConfigHandler.COMMON.shipRepairerRepairTickInterval.get());
        } catch (Throwable ignored) {
        }

        long now = level.m_46467_();
        // 0 means the bucket was never started, so the first call only records the time and grants
        // one token.
        if (be.lastTokenRefillGameTime == 0L) {
            be.lastTokenRefillGameTime = now;
            be.tokens = 1.0;
            return;
        }
        long dt = now - be.lastTokenRefillGameTime;
        // Time that has not advanced adds nothing and keeps the old timestamp.
        if (dt <= 0) return;

        be.lastTokenRefillGameTime = now;
        // Adds one token per interval of elapsed ticks, fractions included, capped at 2: interval
        // 4 with 6 ticks elapsed adds 1.5.
        be.tokens += ((double) dt) / (double) interval;
        if (be.tokens > 2.0) be.tokens = 2.0;
    }

    boolean tryConsumeOneItemFromStorage(ShipRepairerBlockEntity be, Item target) {
        if (be == null) return false;
        if (!(be.levelRef instanceof ServerLevel level)) return false;
        if (target == null) return false;
        if (!be.repairing) return false;

        // Creative mode reports success without touching items, energy or tokens.
        if (be.isCreativeRepairMode()) {
            return true;
        }

        // Energy is only checked here; tickRepair does the charging.
        if (be.energy <= 0) return false;

        refillTokensIfNeeded(be, level);
        if (be.tokens < 1.0) return false;

        // The canonicalized target is tried first; each successful take costs one token.
        Item canonical = PBItemCanonicalizer.canonicalizeItem(target);

        if (consumeExactItem(be, canonical)) {
            be.tokens -= 1.0;
            be.setChangedSync();
            return true;
        }

        // Fall back to the original item when the canonical one is not in storage
        if (canonical != target) {
            if (consumeExactItem(be, target)) {
                be.tokens -= 1.0;
                be.setChangedSync();
                return true;
            }
        }

        return false;
    }

    /**
     * Takes one item from the first non-empty slot holding exactly this item, writing the shrunk
     * stack back, or the empty stack once the last item is taken.
     */
    private boolean consumeExactItem(ShipRepairerBlockEntity be, Item item) {
        if (item == null) return false;

        for (int i = 0; i < be.items.getSlots(); i++) {
            ItemStack st = be.items.getStackInSlot(i);
            if (!st.m_41619_() && st.m_41720_() == item) {
                st.m_41774_(1);
                be.items.setStackInSlot(i, st.m_41619_() ? ItemStack.f_41583_ : st);
                return true;
            }
        }
        return false;
    }
}
