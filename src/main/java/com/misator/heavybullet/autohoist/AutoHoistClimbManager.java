package com.misator.heavybullet.autohoist;

import com.misator.heavybullet.network.NetworkHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Server-side climbing state for hoist chains. Every attached player is re-posed on each player
 * tick, so the position and velocity set here replace vanilla movement for that tick.
 */
@Mod.EventBusSubscriber(modid = "heavybullet", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AutoHoistClimbManager {

    // Vertical offset of the chain top below the lower block center
    private static final double TOP_OFFSET = 0.55;
    private static final double CLIMB_SPEED_PER_TICK = 0.30; // blocks/tick while holding W/S
    private static final double SNAP_RADIUS_XZ = 3.0;        // snap radius to player X/Z
    private static final double EPS = 0.001;
    private static final double TOP_REACH_T = 1.6;           // t when we consider "top sampling"

    // Side offset controls how far the player stands from the chain centerline
    private static final double SIDE_OFFSET = 0.25;

    // Auto-detach when close to bottom (only when chain is long enough)
    private static final double BOTTOM_DETACH_T = 0.25;      // consider near-bottom if t >= maxLen - this
    private static final double INSIDE_UP_SPEED = 0.30;      // how fast to rise inside hoist (blocks/tick)
    private static final double INSIDE_RADIUS = 0.55;        // XZ distance threshold for "player is within hoist block column"

    private static final double EJECT_XZ_SPEED = 0.85;       // eject speed (blocks/tick) along horizontal direction
    private static final double EJECT_Y_SPEED = 0.20;        // slight upward pop on eject

    // Require a minimal chain length to allow bottom autodetach (prevents attach->detach on short chains)
    private static final double MIN_LEN_TO_ALLOW_BOTTOM_DETACH = 2.0;

    private AutoHoistClimbManager() {}

    /**
     * Per-player attachment. t grows downward from the chain top, so climbing up lowers t; each
     * tick keeps it within [0, len].
     */
    private static final class State {
        final UUID playerId;
        final BlockPos bePos;     // block entity position
        int dir;                  // -1=down, 0=stop, +1=up
        double t;                 // distance from expected top (expectedTop - playerFeetY)

        // initial horizontal offset from chain center; we keep it constant for stable sit position along the player's look direction
        final double offX;
        final double offZ;

        boolean topZone; // true when player stands on upper block and we "stick" to head level

        State(UUID playerId, BlockPos bePos, double t, int dir, double offX, double offZ) {
            this.playerId = playerId;
            this.bePos = bePos.m_7949_();
            this.t = t;
            this.dir = dir;
            this.offX = offX;
            this.offZ = offZ;
            this.topZone = false;
        }
    }

    /**
     * Plain HashMap with no synchronization, keyed by player UUID. Entries leave only through
     * doDetach and doDetachNoGravityAlreadyRestored.
     */
    private static final Map<UUID, State> ATTACHED = new HashMap<>();

    // Remove vanilla input so player doesn't "pull against" attach pose
    private static void suppressVanillaInput(ServerPlayer sp) {
        if (sp == null) return;
        try {
            sp.f_20902_ = 0.0F; // zza
            sp.f_20900_ = 0.0F; // xxa
        } catch (Throwable ignored) {}

        try { sp.m_6858_(false); } catch (Throwable ignored) {}
        try { sp.m_20260_(false); } catch (Throwable ignored) {}
    }

    private static void lockXZVelocity(ServerPlayer sp) {
        if (sp == null) return;
        try {
            Vec3 v = sp.m_20184_();
            if (v.f_82479_ != 0.0 || v.f_82481_ != 0.0) {
                sp.m_20334_(0.0, v.f_82480_, 0.0);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Zeroes all velocity, then also runs lockXZVelocity. It is called before every pose so that
     * no leftover momentum carries the player off the target.
     */
    private static void hardStopMovement(ServerPlayer sp) {
        if (sp == null) return;
        suppressVanillaInput(sp);
        try { sp.m_20334_(0.0, 0.0, 0.0); } catch (Throwable ignored) {}
        lockXZVelocity(sp);
        try { sp.m_6858_(false); } catch (Throwable ignored) {}
    }

    /**
     * Order matters: velocity is cleared before m_6021_ and XZ is locked again after it, so the
     * move is not followed by drift.
     */
    private static void applyAttachedPose(ServerPlayer sp, double tx, double ty, double tz) {
        if (sp == null) return;
        hardStopMovement(sp);
        try { sp.m_6021_(tx, ty, tz); } catch (Throwable ignored) {}
        sp.f_19789_ = 0.0F;      // no fall distance
        sp.f_19864_ = true;      // we are effectively standing/holding
        lockXZVelocity(sp);
    }

    /**
     * Attaches only if bePos holds a hoist, the player is within SNAP_RADIUS_XZ horizontally, and
     * either the chain is extended or the player is inside the hoist column. A non-finite desiredT
     * falls back to the current depth below the chain top.
     */
    static void handleAttachRequest(ServerPlayer sp, BlockPos bePos, double desiredT) {
        if (sp == null || bePos == null) return;

        ServerLevel level = sp.m_284548_();
        BlockEntity be = level.m_7702_(bePos);
        if (!(be instanceof AutoHoistBlockEntity hoist)) return;

        Vec3 centerLower = hoist.getBlockWorldCenter();
        if (centerLower == null) return;

        Vec3 centerUpper = hoist.getUpperBlockWorldCenter();
        // A missing upper center falls back to one block above the lower center; onPlayerTick uses
        // the same fallback.
        if (centerUpper == null) centerUpper = centerLower.m_82520_(0.0, 1.0, 0.0);

        double len = hoist.getCurrentExtendedLength(); // len == 0 => inside-only mode is allowed
        boolean inside = isInsideHoistWorld(sp, centerLower, centerUpper);

        // Allow attach from below (chain mode) OR while standing inside the hoist block column
        // If len==0 and not inside => reject
        if (len <= EPS && !inside) return;

        // Example: lower center Y 64.5 gives topAdjY 63.95.
        double topAdjY = centerLower.f_82480_ - TOP_OFFSET;

        // Basic horizontal proximity check
        double dx = sp.m_20185_() - centerLower.f_82479_;
        double dz = sp.m_20189_() - centerLower.f_82481_;
        if (dx * dx + dz * dz > SNAP_RADIUS_XZ * SNAP_RADIUS_XZ) return;

        // Only enforce vertical band in chain mode
        if (len > EPS) {
            double minY = topAdjY - len;
            double maxY = topAdjY;
            // The band reaches 1 block below the chain bottom and 1.5 above the top. For example,
            // topAdjY 63.95 and len 5 accept Y from 57.95 to 65.45.
            if (sp.m_20186_() < minY - 1.0 || sp.m_20186_() > maxY + 1.5) return;
        }

        double t;
        if (len > EPS) {
            t = Double.isFinite(desiredT) ? desiredT : (topAdjY - sp.m_20186_());
            t = clamp(t, 0.0, Math.max(0.0, len - 0.01)); // keep a tiny margin to avoid t==len edge
        } else {
            t = 0.0;
        }

        // Side direction based on player's look direction (projected to XZ), so "where you look" defines where you sit.
        float yawDeg = sp.m_146908_();
        double yawRad = Math.toRadians(yawDeg);
        // Forward vector from yaw: yaw 0 gives (0, 1), yaw 90 gives (-1, 0).
        double fwdX = -Math.sin(yawRad);
        double fwdZ = Math.cos(yawRad);
        // Put chain on the opposite side from where the player is looking
        double offX = -fwdX * SIDE_OFFSET;
        double offZ = -fwdZ * SIDE_OFFSET;

        // Replaces any existing state for this player. A new attachment always starts idle (dir
        // 0).
        ATTACHED.put(sp.m_20148_(), new State(sp.m_20148_(), bePos, t, 0, offX, offZ));
        sp.m_20242_(true);
        hardStopMovement(sp);
        sp.f_19789_ = 0.0F;

        NetworkHandler.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> sp),
                new S2CAutoHoistStatusPacket(true, bePos)
        );
    }

    /**
     * Detaching from the top zone ejects the player with velocity; anywhere else it just releases.
     * Any non-zero dir is reduced to ±1.
     */
    static void handleControl(ServerPlayer sp, int dir, boolean detach) {
        if (sp == null) return;

        State st = ATTACHED.get(sp.m_20148_());
        if (st == null) return;

        if (detach) {
            if (st.topZone) doEject(sp);
            else doDetach(sp);
            return;
        }

        // Freeze movement while the hoist has no chains available
        try {
            ServerLevel level = sp.m_284548_();
            BlockEntity be = level.m_7702_(st.bePos);
            if (be instanceof AutoHoistBlockEntity hoist) {
                // With no chain available, dir is forced to 0 and the request is ignored. A
                // failure reading the block entity falls through and applies dir.
                if (!hoist.hasAnyChainAvailable()) {
                    st.dir = 0;
                    return;
                }
            }
        } catch (Throwable ignored) {}

        if (dir > 0) st.dir = 1;
        else if (dir < 0) st.dir = -1;
        else st.dir = 0;
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent e) {
        // Runs only in END phase, so this pose overwrites whatever vanilla movement ran during the
        // tick.
        if (e.phase != TickEvent.Phase.END) return;
        if (!(e.player instanceof ServerPlayer sp)) return;

        if (!ATTACHED.containsKey(sp.m_20148_())) {
            // Unattached players are checked for auto-attach first, so a new attachment is posed
            // in this same tick.
            tryAutoAttachOnEnter(sp);
        }

        State st = ATTACHED.get(sp.m_20148_());
        if (st == null) return;

        // Movement is stopped before the liveness check, so even a detaching player ends this tick
        // with zero velocity.
        hardStopMovement(sp);

        if (!sp.m_6084_() || sp.m_213877_()) {
            doDetach(sp);
            return;
        }
        // Gravity is switched off again every tick in case anything else re-enabled it.
        if (!sp.m_20068_()) sp.m_20242_(true);

        ServerLevel level = sp.m_284548_();
        BlockEntity be = level.m_7702_(st.bePos);
        if (!(be instanceof AutoHoistBlockEntity hoist)) {
            doDetach(sp);
            return;
        }

        double len = hoist.getCurrentExtendedLength();

        Vec3 centerLower = hoist.getBlockWorldCenter();
        if (centerLower == null) {
            doDetach(sp);
            return;
        }

        Vec3 centerUpper = hoist.getUpperBlockWorldCenter();
        if (centerUpper == null) centerUpper = centerLower.m_82520_(0.0, 1.0, 0.0);

        // Determine if we are inside the block/top zone
        st.topZone = isInsideHoistWorld(sp, centerLower, centerUpper);
        if (st.topZone && st.dir < 0) {
            // Explicit user intent: move DOWN to leave upper block
            st.topZone = false;

            // Snap back to hanging mode
            double topAdjY = centerLower.f_82480_ - TOP_OFFSET;
            // t is re-derived from the current height instead of the stale t. Unlike attach, no
            // 0.01 margin is kept below len.
            st.t = clamp(topAdjY - sp.m_20186_(), 0.0, Math.max(0.0, len));
        }

        if (st.topZone) {
            // Stand "inside" the top block, but keep click-sampling height consistent with head level.
            Vec3 target = computeInsideTarget(sp, centerUpper, st.offX, st.offZ);
            applyAttachedPose(sp, target.f_82479_, target.f_82480_, target.f_82481_);
            return;
        }

        // No chains available: hold the player in place at the current height
        if (!hoist.hasAnyChainAvailable()) {
            double tx = centerLower.f_82479_ + st.offX;
            double tz = centerLower.f_82481_ + st.offZ;
            double ty = sp.m_20186_();
            applyAttachedPose(sp, tx, ty, tz);
            return;
        }

        if (len <= EPS) {
            // Keep attached even if not extended: request deploy now.
            hoist.requestDeployNow();

            double tx = centerLower.f_82479_ + st.offX;
            double tz = centerLower.f_82481_ + st.offZ;
            double ty = sp.m_20186_();
            applyAttachedPose(sp, tx, ty, tz);
            return;
        }

        // Climbing logic
        double prevT = st.t;
        double dt = 0.0;
        // Up (dir +1) lowers t by 0.30 per tick. For example, t 2.0 becomes 1.7.
        if (st.dir != 0) dt = (-st.dir) * CLIMB_SPEED_PER_TICK;
        st.t = clamp(prevT + dt, 0.0, Math.max(0.0, len));

        // If idle, prevent going below (len - CLIMB_SPEED_PER_TICK) in chain mode -> stop near end
        if (st.dir == 0) {
            // Example: with len 4, an idle t is capped at 3.7.
            st.t = Math.min(st.t, Math.max(0.0, len - CLIMB_SPEED_PER_TICK));
        }

        // If the cable is shorter than our position, we are no longer attached -> detach
        if (st.t > len + EPS) {
            doDetach(sp);
            return;
        }

        // Auto-detach near lower end when climbing down (only when chain is long enough)
        if (len >= MIN_LEN_TO_ALLOW_BOTTOM_DETACH && st.dir < 0) {
            // Example: with len 4 while moving down, detach happens once t reaches 3.75. Chains
            // shorter than 2.0 never auto-detach here.
            if (st.t >= Math.max(0.0, len) - BOTTOM_DETACH_T) {
                doDetach(sp);
                return;
            }
        }

        // Auto-stick to top block visually only while moving UP (as you approach head level)
        if (st.dir > 0 && st.t <= TOP_REACH_T) {
            Vec3 target = computeInsideTarget(sp, centerUpper, st.offX, st.offZ);
            applyAttachedPose(sp, target.f_82479_, target.f_82480_, target.f_82481_);
            return;
        }

        // Normal chain stand pose (side offset constant)
        double topAdjY = centerLower.f_82480_ - TOP_OFFSET;
        // Feet sit t below the chain top, so t 0 places them at topAdjY.
        double ny = topAdjY - st.t;

        double tx = centerLower.f_82479_ + st.offX;
        double tz = centerLower.f_82481_ + st.offZ;
        double ty = ny;

        applyAttachedPose(sp, tx, ty, tz);
    }

    /**
     * Raises the feet by at most INSIDE_UP_SPEED per tick toward the point where feet plus
     * m_20206_ meet the upper block top. It never lowers them. Example: upper center 65.5 and
     * m_20206_ 1.8 give a target of 64.2.
     */
    private static Vec3 computeInsideTarget(ServerPlayer sp, Vec3 centerUpper, double offX, double offZ) {
        double targetX = centerUpper.f_82479_ + offX;
        double targetZ = centerUpper.f_82481_ + offZ;

        // Align the player's head level with the TOP of the upper ship block instead of its center.
        // Upper block top in world space is +0.5 from its center.
        double upperTopYWorld = centerUpper.f_82480_ + 0.5;
        double targetFeetY = upperTopYWorld - sp.m_20206_();

        double ty = sp.m_20186_();
        if (targetFeetY > sp.m_20186_()) {
            ty = sp.m_20186_() + Math.min(INSIDE_UP_SPEED, (targetFeetY - sp.m_20186_()));
        }

        return new Vec3(targetX, ty, targetZ);
    }

    /**
     * Auto-attach when the player is inside an AutoHoist, requesting the hoist to deploy.
     */
    private static boolean tryAutoAttachOnEnter(ServerPlayer sp) {
        ServerLevel level = sp.m_284548_();

        // Returns false when no hoist contains the player, or when handleAttachRequest created no
        // state.
        AutoHoistBlockEntity be = AutoHoistBlockEntity.findInside(level, sp);
        if (be == null) return false;

        // Auto-deploy hoist so the chain is actually extended and can be climbed
        be.requestDeployNow();

        // Attach immediately (while standing in the hoist world) -> stick to head level pose
        handleAttachRequest(sp, be.m_58899_(), 0.0);

        // Ensure state is idle and outside the top zone
        State st = ATTACHED.get(sp.m_20148_());
        if (st != null) {
            // onPlayerTick recomputes topZone from position in this same tick.
            st.dir = 0;
            st.topZone = false;
            hardStopMovement(sp);
            return true;
        }
        return false;
    }

    /**
     * Within INSIDE_RADIUS of the lower center in XZ, with feet and head between the lower block
     * bottom and the upper block top, each widened by 0.05. Example: centers 64.5 and 65.5 require
     * feet ≥ 63.95 and head ≤ 66.05.
     */
    private static boolean isInsideHoistWorld(ServerPlayer sp, Vec3 centerLower, Vec3 centerUpper) {
        // Consider we are "inside" if we are close to block center XZ and we overlap vertically
        // with the block bounds located between lower/upper centers.
        double dx = sp.m_20185_() - centerLower.f_82479_;
        double dz = sp.m_20189_() - centerLower.f_82481_;
        if (dx * dx + dz * dz > INSIDE_RADIUS * INSIDE_RADIUS) return false;

        double yMin = Math.min(centerLower.f_82480_ - 0.5, centerUpper.f_82480_ - 0.5);
        double yMax = Math.max(centerLower.f_82480_ + 0.5, centerUpper.f_82480_ + 0.5);

        double feetY = sp.m_20186_();
        double headY = sp.m_20186_() + sp.m_20206_();
        return headY <= yMax + 0.05 && feetY >= yMin - 0.05;
    }

    private static void doEject(ServerPlayer sp) {
        // Eject along horizontal look direction, with a small upward pop.
        Vec3 look = sp.m_20154_();
        Vec3 dir = new Vec3(look.f_82479_, 0.0, look.f_82481_);

        // A look straight up or down has no horizontal part, so fall back to +Z rather than
        // normalizing a zero vector.
        if (dir.m_82556_() < 1e-9) dir = new Vec3(0.0, 0.0, 1.0);
        else dir = dir.m_82541_();

        // Restore gravity and let vanilla move us properly
        sp.m_20242_(false);

        sp.m_20334_(dir.f_82479_ * EJECT_XZ_SPEED, EJECT_Y_SPEED, dir.f_82481_ * EJECT_XZ_SPEED);
        sp.f_19789_ = 0.0F;

        // Detach state, but do not call setNoGravity again
        doDetachNoGravityAlreadyRestored(sp);
    }

    /**
     * Callable when not attached: the removal does nothing and a detach status is still sent.
     * Gravity is restored only for a live, present player who has it off.
     */
    private static void doDetach(ServerPlayer sp) {
        ATTACHED.remove(sp.m_20148_());

        try {
            if (sp.m_6084_() && !sp.m_213877_() && sp.m_20068_()) {
                sp.m_20242_(false);
            }
        } catch (Throwable ignored) {}

        NetworkHandler.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> sp),
                new S2CAutoHoistStatusPacket(false, null)
        );
    }

    private static void doDetachNoGravityAlreadyRestored(ServerPlayer sp) {
        ATTACHED.remove(sp.m_20148_());

        NetworkHandler.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> sp),
                new S2CAutoHoistStatusPacket(false, null)
        );
    }

    /**
     * Logout, dimension change and clone all drop the state, so its block position is never
     * applied to a new player instance or in another level.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp) doDetach(sp);
    }

    @SubscribeEvent
    public static void onChangedDim(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp) doDetach(sp);
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone e) {
        if (e.getEntity() instanceof ServerPlayer sp) doDetach(sp);
    }

    /**
     * If lo > hi the result is lo. Callers build hi with Math.max(0, ...), so hi ≥ lo = 0.
     */
    private static double clamp(double v, double lo, double hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }
}
