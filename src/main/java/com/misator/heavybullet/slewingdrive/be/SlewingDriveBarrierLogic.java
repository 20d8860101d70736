/*
 * Clears a batch of timed barrier blocks after a slewing drive assembles, then tells the attach
 * gate which parent and pseudo ship the barriers belonged to. scheduleTimedBarrierClear stores the
 * positions in the shared runtime's pending set and arms three triggers: a Valkyrien Skies
 * condition that holds once every pending position is managed by the pseudo ship, a tick
 * countdown, and a wall-clock deadline. tickTimedBarrierCleanup must be called each tick to drive
 * the last two. Whichever trigger reaches clearPendingTimedBarriersNow first empties the set, so
 * later triggers find it empty and do nothing.
 */
package com.misator.heavybullet.slewingdrive.be;

import com.misator.heavybullet.blocks.service.TimedBarrierService;
import com.misator.heavybullet.slewingdrive.SlewingDriveAttachGate;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.valkyrienskies.core.api.ships.ServerShip;
import org.valkyrienskies.mod.common.VSGameUtilsKt;

public final class SlewingDriveBarrierLogic {

    private static final Logger logger = LoggerFactory.getLogger(SlewingDriveBarrierLogic.class);
    /**
     * Added to the arm time to get the deadline: armed at 10000 ms, the forced clear becomes due
     * at 13000 ms.
     */
    private static final long FORCE_CLEAR_FALLBACK_MS = 3000L;
    /**
     * Parent id passed to the gate when the drive was not assembled on a parent ship.
     */
    private static final long WORLD_PARENT_ID = -1L;

    private final SlewingDriveRuntime rt;
    private final SlewingDriveAssemblyLogic assemblyLogic;

    public SlewingDriveBarrierLogic(SlewingDriveRuntime rt, SlewingDriveAssemblyLogic assemblyLogic) {
        this.rt = rt;
        this.assemblyLogic = assemblyLogic;
    }

    /**
     * Schedules timed barrier cleanup.
     */
    public void scheduleTimedBarrierClear(ServerLevel level, ServerShip pseudo, @Nullable Set<BlockPos> positions, Runnable markChanged) {
        // Emptied first, so each call replaces any earlier batch instead of merging with it.
        rt.pendingTimedBarrierClear.clear();
        if (positions != null && !positions.isEmpty()) {
            for (BlockPos p : positions) {
                if (p == null) continue;
                rt.pendingTimedBarrierClear.add(p.m_7949_()); // normalize to immutable
            }
        }
        // Reached when positions is null, empty or holds only nulls. All three triggers are
        // disarmed and markChanged is not run.
        if (rt.pendingTimedBarrierClear.isEmpty()) {
            // No timed barriers to clear, let the assembly stabilize normally.
            rt.timedBarrierClearTicksLeft = 0;
            rt.timedBarrierArmAtMs = 0L;
            rt.timedBarrierForceClearAtMs = 0L;
            return;
        }
        // Start a fallback countdown to avoid indefinite blocking of disassembly.
        // It will be cancelled once we clear explicitly via Valkyrien Skies callback.
        rt.timedBarrierClearTicksLeft = SlewingDriveRuntime.TIMED_BARRIER_CLEAR_DELAY_TICKS;
        long now = System.currentTimeMillis();
        rt.timedBarrierArmAtMs = now;
        rt.timedBarrierForceClearAtMs = now + FORCE_CLEAR_FALLBACK_MS;

        // Prefer event-driven cleanup (VS2 schedule-after-tick), and fall back to tick counter.
        MinecraftServer srv = level.m_7654_();
        // Without a server or pseudo ship, only the countdown and deadline in
        // tickTimedBarrierCleanup can clear the batch.
        if (srv != null && pseudo != null) {
            final long pseudoId = pseudo.getId();
            VSGameUtilsKt.executeIf(
                    srv,
                    () -> isVsManagingAllBarrierPositions(level, pseudoId),
                    () -> clearPendingTimedBarriersNow(level, markChanged, false)
            );
        }
        markChanged.run();
    }

    /**
     * Ticks timed barrier cleanup.
     */
    public void tickTimedBarrierCleanup(ServerLevel level, Runnable markChanged) {
        if (rt.pendingTimedBarrierClear.isEmpty()) return;

        // Fallback: if VS2 event is delayed/missed for any reason, force-clear after a short timeout.
        long now = System.currentTimeMillis();
        // A deadline of 0 means disarmed. The deadline is checked before the countdown, so it
        // still fires after the countdown has stopped.
        if (rt.timedBarrierForceClearAtMs != 0L && now >= rt.timedBarrierForceClearAtMs) {
            clearPendingTimedBarriersNow(level, markChanged, true);
            return;
        }

        // The countdown starts at TIMED_BARRIER_CLEAR_DELAY_TICKS. From 20, the twentieth call
        // takes it from 1 to 0 and clears. A value already at 0 leaves only the deadline.
        if (rt.timedBarrierClearTicksLeft <= 0) return;
        rt.timedBarrierClearTicksLeft--;
        if (rt.timedBarrierClearTicksLeft > 0) return;
        clearPendingTimedBarriersNow(level, markChanged, false);
    }

    /** Checks whether VS2 believes that every pending barrier position belongs to the pseudo ship. */
    private boolean isVsManagingAllBarrierPositions(ServerLevel level, long pseudoId) {
        // An id of 0 is treated as no ship, so the condition stays false.
        if (level == null || pseudoId == 0L) {
            return false;
        }
        // With nothing pending the condition holds, and the action then returns at its own empty
        // check.
        if (rt.pendingTimedBarrierClear.isEmpty()) {
            return true;
        }
        for (BlockPos p : rt.pendingTimedBarrierClear) {
            if (p == null) continue;
            ServerShip s;
            try {
                // Any failure of the lookup counts as not managed instead of propagating into the
                // scheduler.
                s = VSGameUtilsKt.getShipManagingPos(level, p);
            } catch (Throwable ignored) {
                return false;
            }
            if (s == null || s.getId() != pseudoId) {
                return false;
            }
        }
        return true;
    }

    /** Clears pending timed barriers and notifies downstream systems. */
    private void clearPendingTimedBarriersNow(ServerLevel level, Runnable markChanged, boolean forcedFallback) {
        if (level == null) return;
        // Makes the second and later triggers no-ops once one trigger has cleared the batch.
        if (rt.pendingTimedBarrierClear.isEmpty()) return;
        if (forcedFallback) {
            logger.info("SlewingDriveBarrierLogic: force-clearing timed barriers count={} armedAtMs={} nowMs={}",
                    rt.pendingTimedBarrierClear.size(), rt.timedBarrierArmAtMs, System.currentTimeMillis());
        }

        for (BlockPos p : rt.pendingTimedBarrierClear) {
            if (p == null) continue;
            // Each position is cleared on its own, so one failing position does not stop the rest.
            try { TimedBarrierService.clearIfTimedBarrier(level, p); } catch (Throwable ignored) {}
        }
        rt.pendingTimedBarrierClear.clear();

        rt.timedBarrierClearTicksLeft = 0;
        rt.timedBarrierArmAtMs = 0L;
        rt.timedBarrierForceClearAtMs = 0L;

        // Notify gate (choose parent correctly)
        try {
            ServerShip pseudo = assemblyLogic.getPseudoForDisassembly(level);
            if (pseudo != null) {
                final long pseudoId = pseudo.getId();
                // The recorded parent id is used only when the drive was assembled on a parent and
                // the id is nonzero; otherwise WORLD_PARENT_ID is sent.
                if (rt.assembledOnParent && rt.parentShipIdAtAssembly != 0L) {
                    SlewingDriveAttachGate.onTimedBarriersCleared(level, rt.parentShipIdAtAssembly, pseudoId);
                } else {
                    SlewingDriveAttachGate.onTimedBarriersCleared(level, WORLD_PARENT_ID, pseudoId);
                }
            }
        } catch (Throwable ignored) {}
        // Runs even when the gate notification throws, since that failure is swallowed above.
        markChanged.run();
    }
}
