package com.misator.heavybullet.slewingdrive.be;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Rotation;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4d;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.valkyrienskies.core.api.ships.Ship;

/**
 * Mutable runtime state of the Slewing Drive block entity.
 */
public final class SlewingDriveRuntime {
    // Core state
    public State state = State.OFF;
    /**
     * volatile so that reads on other threads see the latest reference.
     */
    @Nullable public volatile Ship attachedShip;   // pseudo ship in ACTIVE state
    @Nullable public Vector3d savedCenterWorld;
    @Nullable public Quaterniond savedRotationWorld;
    public boolean disassemblyRequested = false;
    public long disassemblyDeadlineMs = 0L;
    public long serverTickCounter = 0L;
    // Schedule disassembly by server tick instead of wall-clock
    public long disassemblyDeadlineTick = 0L;

    // Redstone/input edge detection
    public boolean prevOppPowered = false;
    public boolean prevSpinPowered = false;
    /**
     * Starts at construction time, not 0.
     */
    public long lastSignalMs = System.currentTimeMillis();

    // Parent attach state (tracking mode)
    public boolean assembledOnParent = false;
    /**
     * 0 means no parent; barrier cleanup then reports the world parent id instead.
     */
    public long parentShipIdAtAssembly = 0L;
    public boolean trackParentRotation = false;
    @Nullable public Matrix4d parentFromPseudo = null;
    public Rotation parentFromPseudoRotationY = Rotation.NONE;
    @Nullable public Quaterniond parentFromPseudoRelRotAtAssembly = null;

    // Stabilization flags
    public boolean makeStaticDuringInit = false;
    public long assemblyTimeMs = 0L;
    /**
     * Milliseconds, compared against assemblyTimeMs.
     */
    public static final long STATIC_INIT_MS = 150L;
    public boolean assembling = false;
    public boolean clearForcedPoseOnRelease = false;
    public int forcedPoseTicks = 0;

    // Disassembly / GC / re-bind
    public long rememberedPseudoId = 0L;
    @Nullable public Vector3d rememberedAnchorWorldSnap = null;
    @Nullable public Vector3d rememberedAnchorCorrectionWorld = null;
    public long lastRebindAttemptMs = 0L;
    public boolean preferCurrentMappingDuringDisassembly = false;
    public long lastAutoRetryMs = 0L;
    public int autoRetryAttempts = 0;
    /**
     * Cap on autoRetryAttempts.
     */
    public static final int MAX_AUTO_RETRY_ATTEMPTS = 5;
    public int trackToggleDebounceTicks = 0;
    public static final int TRACK_TOGGLE_DEBOUNCE = 3; // ~0.15s at 20 TPS
    public long liveParentIdForDisassembly = 0L;

    // Area and energy
    public int areaSizeX = 3;
    public int areaSizeY = 3;
    public int areaSizeZ = 3;
    public int areaOffX = 0;
    public int areaOffY = 0;
    public int areaOffZ = 0;
    /**
     * Starts at 0, so a fresh drive is depleted until energy is supplied.
     */
    public int energy = 0;
    public long reactivateAllowedAtMs = 0L;

    // Anchors and corners
    @Nullable public BlockPos originalWorldAnchor = null;
    @Nullable public BlockPos originalLocalAnchor = null;
    @Nullable public BlockPos shipAnchorLocal = null;
    @Nullable public BlockPos templateAnchorLocal = null;
    @Nullable public BlockPos cornerAssemble = null;

    // Timed barrier cleanup (event-driven + fallback)
    // VS2 can take a while to materialize the pseudo ship for heavier area fills,
    // which can cause the barrier to be cleared before all blocks exist.
    // For robustness, we:
    //  1) clear immediately after VS2 reports the batch is fully owned by the pseudo ship,
    //  2) fallback with a small timed check if the event is ever missed.
    public static final int TIMED_BARRIER_CLEAR_DELAY_TICKS = 20; // ~1 sec fallback
    /**
     * 0 means the tick fallback is idle.
     */
    public int timedBarrierClearTicksLeft = 0;
    /**
     * Replaced as a whole on each schedule and emptied after every clear.
     */
    public final Set<BlockPos> pendingTimedBarrierClear = new HashSet<>();
    // Time-based fallback (wall-clock)
    public long timedBarrierArmAtMs = 0L;
    /**
     * 0 means no wall-clock deadline is armed.
     */
    public long timedBarrierForceClearAtMs = 0L;

    // GUI/manual control debounce
    @Nullable public Boolean manualStabOverride = null;
    public int manualSpinDir = 0;
    public long manualSpinUntilMs = 0L;
    /**
     * Lifetime of a manual spin command, compared against manualSpinUntilMs.
     */
    public static final long MANUAL_SPIN_TTL_MS = 200L;

    // Tracking stabilizer state
    public boolean guiStabEnabled = false;
    public boolean stabEnabled = false;
    @Nullable public Quaterniond stabTargetRotationWorld = null;

    // Remount input guard
    public long ignoreInputsUntilMs = 0L;
    public boolean disassemblyNeedsResnap = false;
    @Nullable public BlockPos disassemblyWorldAnchorOverride = null;

    // Assembly-time anchor mapping snapshot for stable runtime reprojection
    @Nullable public Vector3d savedInitAnchorOffsetLocal = null;
    @Nullable public Vector3d savedInitOriginLocalFixed = null;

    // Pseudo-ship watchdog for a ghost/missing pseudo ship
    public long missingPseudoWaitUntilMs = 0L;
    public long nextMissingPseudoRecoveryAttemptMs = 0L;

    public enum State { OFF, ACTIVE }
}
