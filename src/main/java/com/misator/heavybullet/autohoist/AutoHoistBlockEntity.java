/*
 * Runs a chain hoist that lowers a chain of chain items from its block toward the ground below,
 * driven each server tick by serverTick. Off a ship it stays out while any player is below or
 * inside it, during a redstone hold, or during a keep window. On a ship it first checks the
 * per-ship hoist limit, the owner and the tilt, then polls the owner's presence at an adaptive
 * rate. Each path ends in computeAndAnimateToGround or stepRetract, which set targetLength, move
 * chains between the slot and reservedCount through ensureReserve, and step animLength a little
 * per tick. A static weak set of loaded server-side hoists backs findInside and the per-ship
 * count, and all state is saved to NBT and copied into client update tags.
 */
package com.misator.heavybullet.autohoist;

import com.misator.heavybullet.ModBlocks;
import com.misator.heavybullet.config.ModConfigHandler;
import com.misator.heavybullet.shipregistry.ShipRegistryService;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.ItemStackHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.valkyrienskies.core.api.ships.ServerShip;
import org.valkyrienskies.mod.common.VSGameUtilsKt;

public class AutoHoistBlockEntity extends BlockEntity {
    private static final Logger logger = LoggerFactory.getLogger(AutoHoistBlockEntity.class);
    /**
     * The raytrace starts this far below the lower block's center: center y + 0.5 minus 0.55 is
     * 0.05 below the block's bottom face, so the ray does not hit the hoist's own block.
     */
    private static final double TOP_OFFSET = 0.55;
    /**
     * Grace period that keeps the chain out after the last reason to deploy: player presence, a
     * redstone falling edge or requestDeployNow.
     */
    private static final long KEEP_DELAY_MS = 5_000;
    /**
     * Cap on a redstone session on a ship; the ground path uses the configured hold time instead.
     */
    private static final long RS_MAX_MS = 30_000;
    /**
     * animLength moves at most 0.2 per tick, so a 10-segment chain takes 50 ticks to extend fully
     * and 50 to retract.
     */
    private static final double EXTEND_SPEED_PER_TICK = 0.2;
    private static final double RETRACT_SPEED_PER_TICK = 0.2;
    /**
     * The ray goes at most 64 blocks down, and never below one block under the level's minimum
     * height.
     */
    private static final int RAYTRACE_LIMIT = 64;
    /**
     * isShipOverLimit reports true once it counts more than 2 loaded hoists on one ship.
     */
    private static final int MAX_PER_SHIP = 2;

    // Adaptive polling intervals (ms)
    private static final long PLAYER_CHECK_SLOW_MS = 5_000;
    /**
     * Poll interval while the owner was found present, so leaving is noticed quickly.
     */
    private static final long PLAYER_CHECK_FAST_MS = 100;
    /**
     * Poll interval while the chain is still out or a redstone session runs but the owner is
     * absent; the slow interval applies only when fully retracted and idle.
     */
    private static final long PLAYER_CHECK_ACTIVE_IDLE_MS = 1_000;

    // How long a ground raytrace result is reused when the hoist is not on a ship
    private static final long GROUND_RAYTRACE_PERIOD_MS = 3_000;
    
    // Horizontal radius of the hoist interior (blocks)
    private static final double INSIDE_RADIUS = 0.55;

    /**
     * One-slot inventory that only accepts chain, up to 64; every change marks the entity for
     * saving and resyncs clients.
     */
    private final ItemStackHandler items = new ItemStackHandler(1) {
        @Override protected void onContentsChanged(int slot) { setChangedAndNotify(); }
        @Override public boolean isItemValid(int slot, @NotNull ItemStack stack) { return stack.m_41720_() == Items.CHAIN; }
        @Override public int getSlotLimit(int slot) { return 64; }
    };
    /**
     * Exposed through getCapability and invalidated when the block entity is removed.
     */
    private LazyOptional<ItemStackHandler> itemsCap = LazyOptional.of(() -> items);

    /**
     * Derived from animLength by updateDeployedFlag; it is saved but not otherwise read for
     * decisions.
     */
    private boolean deployed = false;
    /**
     * Chains taken out of the slot to represent the hanging chain. They go back to the slot, or
     * drop as items, through ensureReserve, and onBroken drops them.
     */
    private int reservedCount = 0;
    /**
     * Current drawn length in blocks, eased toward targetLength by at most 0.2 per tick.
     */
    private double animLength = 0.0;
    private double targetLength = 0.0;
    /**
     * Wall-clock deadline in milliseconds; until then the hoist keeps tracking the ground.
     */
    private long keepUntilMs = 0;

    /**
     * Last tick's redstone state, used to detect rising and falling edges.
     */
    private boolean rsPoweredPrev = false;
    private boolean rsSessionActive = false;
    private long rsStartMs = 0L;

    // Cached presence and timing state
    private boolean lastOwnerPresent = false;
    /**
     * Owner presence is recomputed only once this time has passed, and lastOwnerPresent is reused
     * until then.
     */
    private long nextPlayerCheckMs = 0;
    private int cachedGroundSegments = 0;
    /**
     * Off a ship, the ground segment count is reused until this time.
     */
    private long nextGroundRaytraceAtMs = 0;

    /**
     * Weak keys let the set drop an entity that is garbage-collected without being removed from
     * it. Only entities in levels that are not client-side are added.
     */
    private static final Set<AutoHoistBlockEntity> INSTANCES = Collections.newSetFromMap(new WeakHashMap<>());

    public AutoHoistBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.AUTO_HOIST_BLOCK_ENTITY.get(), pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Registers the hoist so findInside and isShipOverLimit can see it.
        if (f_58857_ != null && !f_58857_.f_46443_) INSTANCES.add(this);
    }

    @Override
    public void m_7651_() {
        super.m_7651_();
        itemsCap.invalidate();
        // Unregisters so removed hoists no longer count toward the ship limit or match findInside.
        if (f_58857_ != null && !f_58857_.f_46443_) INSTANCES.remove(this);
    }

    // Find the nearest hoist whose interior contains the player's body.
    @Nullable
    public static AutoHoistBlockEntity findInside(ServerLevel level, ServerPlayer player) {
        // Returns null for null input or when no registered hoist in this level has the player
        // inside it.
        if (level == null || player == null) return null;
        AutoHoistBlockEntity best = null;
        double bestD2 = Double.MAX_VALUE;
        Vec3 p = player.m_20182_();
        for (AutoHoistBlockEntity be : INSTANCES) {
            // Skips hoists that report as removed or belong to another level.
            if (be == null || be.m_58901_() || be.f_58857_ != level) continue;
            if (!be.isPlayerInsideHoist(player)) continue;
            Vec3 c = be.getBlockWorldCenter();
            if (c == null) continue;
            double dx = p.f_82479_ - c.f_82479_, dy = p.f_82480_ - c.f_82480_, dz = p.f_82481_ - c.f_82481_;
            double d2 = dx * dx + dy * dy + dz * dz;
            // Keeps the candidate whose lower-block center is nearest to the player's position by
            // squared distance; a tie keeps the earlier one.
            if (best == null || d2 < bestD2) { best = be; bestD2 = d2; }
        }
        return best;
    }

    /** True if this hoist has at least one chain available (slot or reserved). */
    public boolean hasAnyChainAvailable() {
        ItemStack slot = items.getStackInSlot(0);
        // Counts free chains only when the slot holds chain. Example: an empty slot with 3
        // reserved gives 0 + 3 > 0, so the hoist can still deploy.
        int haveFree = (!slot.m_41619_() && slot.m_41720_() == Items.CHAIN) ? slot.m_41613_() : 0;
        return haveFree + reservedCount > 0;
    }

    /** Force (re)deploy now. Extends the keep window and animates to current ground target. */
    public void requestDeployNow() {
        long now = System.currentTimeMillis();
        // Math.max keeps a later deadline, such as a running redstone window, instead of
        // shortening it.
        keepUntilMs = Math.max(keepUntilMs, now + KEEP_DELAY_MS);
        if (f_58857_ instanceof ServerLevel sl) {
            // Without chains it sets the target to zero, returns any reserve and takes one retract
            // step.
            if (!hasAnyChainAvailable()) {
                // No deploy without a chain: immediately retract and return any reserved chains
                targetLength = 0;
                ensureReserve(0);
                animateTowardsTarget();
                return;
            }
            computeAndAnimateToGround(sl);
        }
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, AutoHoistBlockEntity be) {
        if (!(level instanceof ServerLevel serverLevel)) return;

        long now = System.currentTimeMillis();

        ServerShip ship = null;
        // Any failure of the ship lookup is treated as not being on a ship, which sends the hoist
        // to the ground path.
        try { ship = VSGameUtilsKt.getShipObjectManagingPos(serverLevel, pos); } catch (Throwable ignored) {}
        if (ship == null) { be.serverTickOnGround(serverLevel, pos, now); return; }

        // Too many hoists on this ship forces a retract step each tick, whatever the redstone or
        // player state.
        if (isShipOverLimit(serverLevel, ship.getId())) { be.stepRetract(now, true); return; }

        UUID ownerUUID = ShipRegistryService.resolveOwnerByShipId(serverLevel, ship.getId());
        // A ship with no resolved owner has no one whose presence can hold the hoist out, so it
        // retracts.
        if (ownerUUID == null) { be.stepRetract(now, true); return; }

        // Do not extend if the ship is tilted too far from upright
        if (!be.isShipOrientationOk(ship)) { be.stepRetract(now, true); return; }

        boolean powered = serverLevel.m_276867_(pos);
        // A rising edge opens a redstone session capped at RS_MAX_MS. A falling edge closes it and
        // leaves a KEEP_DELAY_MS grace. Example: powered at t=0 sets keepUntilMs to 30000;
        // unpowered at t=4000 sets it to 9000.
        if (powered && !be.rsPoweredPrev) {
            be.rsSessionActive = true;
            be.rsStartMs = now;
            be.keepUntilMs = be.rsStartMs + RS_MAX_MS;
        } else if (!powered && be.rsPoweredPrev) {
            be.rsSessionActive = false;
            be.keepUntilMs = now + KEEP_DELAY_MS;
        }
        be.rsPoweredPrev = powered;

        // Player presence with adaptive polling and cached result
        ServerPlayer owner = serverLevel.m_7654_().m_6846_().m_11259_(ownerUUID);
        boolean ownerPresent = be.lastOwnerPresent;
        if (now >= be.nextPlayerCheckMs) {
            // An offline owner resolves to null and counts as absent; otherwise the owner must be
            // below the hoist or inside it.
            ownerPresent = owner != null && (be.isPlayerBelowAndEligible(owner) || be.isPlayerInsideHoist(owner));
            be.lastOwnerPresent = ownerPresent;
            if (ownerPresent) {
                be.nextPlayerCheckMs = now + PLAYER_CHECK_FAST_MS;
            } else {
                if (be.animLength <= 0.0 && !be.rsSessionActive) {
                    be.nextPlayerCheckMs = now + PLAYER_CHECK_SLOW_MS;
                } else {
                    be.nextPlayerCheckMs = now + PLAYER_CHECK_ACTIVE_IDLE_MS;
                }
            }
        }

        if (ownerPresent) {
            // Each tick of presence pushes the keep window forward, so the chain stays out for 5 s
            // after the owner leaves. computeAndAnimateToGround still retracts if no chain is
            // available.
            be.keepUntilMs = now + KEEP_DELAY_MS;
            be.computeAndAnimateToGround(serverLevel);
            return;
        }

        if (be.rsSessionActive) {
            long rsEnd = be.rsStartMs + RS_MAX_MS;
            // The session holds the chain out only while it is both under the cap and still
            // powered.
            if (now < rsEnd && powered) {
                be.keepUntilMs = rsEnd;
                be.computeAndAnimateToGround(serverLevel);
                return;
            } else {
                be.rsSessionActive = false;
                // Past the cap, retraction is forced at once, even if the keep window would still
                // be open.
                if (now >= rsEnd) { be.stepRetract(now, true); return; }
            }
        }

        // Otherwise the keep window decides: track the ground until it expires, then retract one
        // step per tick.
        if (now < be.keepUntilMs) {
            be.computeAndAnimateToGround(serverLevel);
        } else {
            be.stepRetract(now, false);
        }
    }

    // Tick for a hoist that is not on a ship. Keeps deployed while anyone is under or inside the hoist.
    private void serverTickOnGround(ServerLevel level, BlockPos pos, long now) {
        // Configured seconds become milliseconds; for example, 30 gives a 30000 ms hold.
        long rsHoldMs = getAutoHoistRedstoneHoldSecondsSafe() * 1000L;
        boolean powered = level.m_276867_(pos);
        if (powered && !rsPoweredPrev) {
            // Same edge logic as the ship path, but the hold length comes from config rather than
            // RS_MAX_MS.
            rsSessionActive = true; rsStartMs = now; keepUntilMs = rsStartMs + rsHoldMs;
            logger.info("AutoHoist: onGround rs rising at {} holdMs={}", pos, rsHoldMs);
        } else if (!powered && rsPoweredPrev) {
            rsSessionActive = false; keepUntilMs = now + KEEP_DELAY_MS;
            logger.info("AutoHoist: onGround rs falling at {} keepDelayMs={}", pos, KEEP_DELAY_MS);
        }
        rsPoweredPrev = powered;

        // Unlike the ship path, any player counts here, and presence is checked on every tick
        // without the polling cache.
        boolean anyPlayerPresent = isAnyPlayerBelowOrInside(level);
        if (anyPlayerPresent) {
            // Math.max keeps a longer redstone deadline instead of cutting it back to 5 s.
            keepUntilMs = Math.max(keepUntilMs, now + KEEP_DELAY_MS);
            if (hasAnyChainAvailable()) {
                computeAndAnimateToGround(level);
            } else {
                // With no chain anywhere, the hoist drops its target to zero and returns any
                // reserve instead of deploying.
                targetLength = 0; ensureReserve(0); animateTowardsTarget();
            }
            return;
        }
        if (rsSessionActive) {
            long rsEnd = rsStartMs + rsHoldMs;
            // With a hold of 0, rsEnd equals the start time, so on the rising-edge tick the
            // session ends and, unless a player is present, a retract step is forced.
            if (now < rsEnd && powered) {
                keepUntilMs = rsEnd;
                if (hasAnyChainAvailable()) {
                    computeAndAnimateToGround(level);
                } else {
                    targetLength = 0; ensureReserve(0); animateTowardsTarget();
                }
                return;
            } else {
                rsSessionActive = false;
                if (now >= rsEnd) { stepRetract(now, true); return; }
            }
        }
        // Same keep-window rule as the ship path, with the chain availability check done here
        // before deploying.
        if (now < keepUntilMs) {
            if (hasAnyChainAvailable()) {
                computeAndAnimateToGround(level);
            } else {
                targetLength = 0; ensureReserve(0); animateTowardsTarget();
            }
        } else {
            stepRetract(now, false);
        }
    }

    // Redstone hold time from config, falling back to 30 seconds if the config is unavailable.
    private int getAutoHoistRedstoneHoldSecondsSafe() {
        try {
            // Returns 30 when the config holder or the value is missing, or when reading it
            // throws; negative values clamp to 0.
            if (ModConfigHandler.COMMON == null || ModConfigHandler.COMMON.autoHoistRedstoneHoldSeconds == null) {
                return 30;
            }
            return Math.max(0, ModConfigHandler.COMMON.autoHoistRedstoneHoldSeconds.get());
        } catch (Throwable ignored) {
            return 30;
        }
    }

    // Any player below the hoist, or inside its interior, keeps it out.
    private boolean isAnyPlayerBelowOrInside(ServerLevel level) {
        if (level == null) return false;
        Vec3 c = getBlockWorldCenter();
        // With no center no player can be tested, so the result is false.
        if (c == null) return false;
        for (ServerPlayer sp : level.m_6907_()) {
            if (sp == null) continue;
            try {
                // A failing check for one player skips that player instead of aborting the scan.
                if (isPlayerBelowAndEligible(sp) || isPlayerInsideHoist(sp)) return true;
            } catch (Throwable ignored) {}
        }
        return false;
    }

    private void animateTowardsTarget() {
        double prev = this.animLength;
        // Moves at most 0.2 toward the target without overshooting. Example: 1.0 toward 1.5 gives
        // 1.2, then 1.4, then it clamps at 1.5.
        if (animLength < targetLength) animLength = Math.min(targetLength, animLength + EXTEND_SPEED_PER_TICK);
        else if (animLength > targetLength) animLength = Math.max(targetLength, animLength - RETRACT_SPEED_PER_TICK);
        updateDeployedFlag();
        // Syncs only when the length moved by at least 0.01, so a settled chain sends no updates.
        if (Math.abs(prev - this.animLength) >= 0.01) setChangedAndNotify();
    }

    /**
     * Sets the target to the ground distance in whole segments, capped by the chains on hand, then
     * reserves that many chains and takes one animation step.
     */
    private void computeAndAnimateToGround(ServerLevel level) {
        // Gate: do not deploy unless any chain is available
        if (!hasAnyChainAvailable()) {
            targetLength = 0;
            ensureReserve(0);
            animateTowardsTarget();
            return;
        }

        int needed = computeNeededSegmentsToGround(level);
        ItemStack slot = items.getStackInSlot(0);
        int haveFree = (!slot.m_41619_() && slot.m_41720_() == Items.CHAIN) ? slot.m_41613_() : 0;

        // Don't allow zero-length deploy while chains are available
        if (needed <= 0 && (haveFree + reservedCount) > 0) {
            // Ground closer than one block yields 0 segments, so this forces a one-segment chain
            // whenever any chain exists.
            needed = 1;
        }

        // Example: 10 segments needed, 4 in the slot and 2 reserved gives a target of 6, and
        // ensureReserve(6) moves the 4 slot chains into the reserve.
        int possible = Math.min(needed, haveFree + reservedCount);
        targetLength = Math.max(0, possible);
        // The target is a whole number here, so the ceiling equals it; the reserve then matches
        // the chain length.
        ensureReserve((int) Math.ceil(targetLength));
        animateTowardsTarget();
    }

    private void stepRetract(long now, boolean forceNow) {
        boolean shouldRetract = forceNow || now >= keepUntilMs;
        // When not forced and the keep window is still open, it tracks the ground instead of
        // retracting.
        if (!shouldRetract) {
            if (f_58857_ instanceof ServerLevel sl) computeAndAnimateToGround(sl);
            return;
        }
        targetLength = 0.0;
        // The reserve shrinks to the length still drawn before this step. Example: at 2.3 it keeps
        // 3 chains, so chains return one at a time as the chain shortens.
        ensureReserve((int) Math.ceil(animLength));
        double prevAnim = this.animLength;
        animLength = Math.max(0.0, animLength - RETRACT_SPEED_PER_TICK);
        updateDeployedFlag();
        if (Math.abs(prevAnim - this.animLength) >= 0.01) setChangedAndNotify();
        // Handles the step that reaches zero this tick. Example: 0.2 kept 1 chain in the reserve;
        // the step drops the length to 0 and this returns that chain.
        if (animLength <= 0.0 && reservedCount > 0) ensureReserve(0);
    }

    private void updateDeployedFlag() {
        boolean prevDeployed = deployed;
        // The 0.001 threshold stops a tiny leftover length from counting as deployed.
        deployed = animLength > 0.001;
        if (prevDeployed != deployed) setChangedAndNotify();
    }

    /**
     * Moves chains between the slot and reservedCount until the reserve equals the target, when
     * enough chain is available.
     */
    private void ensureReserve(int targetReserve) {
        if (targetReserve == reservedCount) return;
        ItemStack slot = items.getStackInSlot(0);
        if (targetReserve > reservedCount) {
            int diff = targetReserve - reservedCount;
            if (!slot.m_41619_() && slot.m_41720_() == Items.CHAIN) {
                // It can take only what the slot holds, so reservedCount may stay below the target
                // when chains run short.
                int take = Math.min(diff, slot.m_41613_());
                // Writing the stack back through setStackInSlot triggers onContentsChanged, which
                // saves and resyncs.
                if (take > 0) { slot.m_41774_(take); items.setStackInSlot(0, slot); reservedCount += take; }
            }
        } else {
            int diff = reservedCount - targetReserve;
            if (diff <= 0) return;
            ItemStack toReturn = new ItemStack(Items.CHAIN, diff);
            boolean returned = false;
            if (slot.m_41619_()) { items.setStackInSlot(0, toReturn); returned = true; }
            else if (slot.m_41720_() == Items.CHAIN && slot.m_41613_() + diff <= slot.m_41741_()) {
                slot.m_41769_(diff); items.setStackInSlot(0, slot); returned = true;
            }
            reservedCount -= diff;
            // If they do not fit, the whole returned batch drops as items at the block center.
            // Example: reserved 5, target 2, slot 63 of 64: 63 + 3 > 64, so 3 chains drop.
            if (!returned) Containers.m_18992_(f_58857_, f_58858_.m_123341_() + 0.5, f_58858_.m_123342_() + 0.5, f_58858_.m_123343_() + 0.5, toReturn);
        }
    }

    public boolean isDeployed() { return deployed && animLength > 0.0; }
    public double getCurrentExtendedLength() { return animLength; }

    public boolean isPlayerBelowAndEligible(Player player) {
        if (player == null || f_58857_ == null) return false;
        Vec3 center = getBlockWorldCenter(); if (center == null) return false;
        double dx = player.m_20185_() - center.f_82479_, dz = player.m_20189_() - center.f_82481_;
        double horizontalDist = Math.sqrt(dx * dx + dz * dz);
        double radius = 3;
        // The player must be no higher than 0.1 above the lower block's center and within 3 blocks
        // horizontally of it.
        boolean below = player.m_20188_() <= center.f_82480_ + 0.1;
        boolean inRadius = horizontalDist <= radius;
        boolean notFar = player.m_20275_(center.f_82479_, player.m_20186_(), center.f_82481_) < 256.0; // within 16 blocks
        return below && inRadius && notFar;
    }

    // Returns true if the player's body volume intersects the hoist's interior.
    public boolean isPlayerInsideHoist(Player player) {
        if (player == null) return false;
        Vec3 lower = getBlockWorldCenter(); if (lower == null) return false;
        // Without an upper center, the point one block above the lower center is used as the upper
        // center.
        Vec3 upper = getUpperBlockWorldCenter(); if (upper == null) upper = lower.m_82520_(0, 1.0, 0);
        // Interior is an X/Z circle of radius INSIDE_RADIUS around the center, Y range spans the lower and upper blocks
        double dx = player.m_20185_() - lower.f_82479_;
        double dz = player.m_20189_() - lower.f_82481_;
        // Only the lower center's X/Z is used, so the column is vertical in world space even on a
        // tilted ship.
        if (dx * dx + dz * dz > (INSIDE_RADIUS * INSIDE_RADIUS)) return false;
        double yMin = Math.min(lower.f_82480_ - 0.5, upper.f_82480_ - 0.5); // bottom of interior
        double yMax = Math.max(lower.f_82480_ + 0.5, upper.f_82480_ + 0.5); // top of interior
        double feetY = player.m_20186_();
        double headY = player.m_20186_() + player.m_20206_();
        // small tolerance to avoid rounding issues
        return headY <= yMax + 0.05 && feetY >= yMin - 0.05;
    }

    private int computeNeededSegmentsToGround(ServerLevel level) {
        if (level == null) return 0;
        boolean onShip;
        // Off a ship the ground under the hoist is treated as fixed, so the ray is cast at most
        // once per 3 s. On a ship it is cast on every call.
        try { onShip = (VSGameUtilsKt.getShipObjectManagingPos(level, f_58858_) != null); } catch (Throwable ignored) { onShip = false; }
        long now = System.currentTimeMillis();
        if (!onShip) {
            if (now < nextGroundRaytraceAtMs) return Math.max(0, cachedGroundSegments);
            nextGroundRaytraceAtMs = now + GROUND_RAYTRACE_PERIOD_MS;
        }
        Vec3 center = getBlockWorldCenter(); if (center == null) return 0;
        Vec3 start = new Vec3(center.f_82479_, center.f_82480_ - TOP_OFFSET, center.f_82481_);
        double endY = Math.max(level.m_141937_() - 1, start.f_82480_ - RAYTRACE_LIMIT);
        Vec3 end = new Vec3(start.f_82479_, endY, start.f_82481_);
        // Ray against block outline shapes; fluids are ignored, so water does not shorten the
        // chain.
        ClipContext ctx = new ClipContext(start, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, null);
        HitResult hit = level.m_45547_(ctx);
        double bottomY = endY;
        // On a miss, the ray's lowest point is used, which gives up to 64 segments.
        if (hit != null && hit.m_6662_() != HitResult.Type.MISS) bottomY = hit.m_82450_().m_7098_();
        double dy = start.f_82480_ - bottomY;
        // Floors the drop to whole segments. Example: start at 63.95 and a hit at 60.0 give dy =
        // 3.95, so 3 segments.
        int segs = dy > 0 ? Math.max(0, (int) Math.floor(dy)) : 0;
        if (!onShip) cachedGroundSegments = segs;
        return segs;
    }

    /**
     * The lower center is the middle of this block; the upper center is the middle of the block
     * above.
     */
    @Nullable public Vec3 getBlockWorldCenter() { return getLocalPointWorldCenter(0.5); }
    @Nullable public Vec3 getUpperBlockWorldCenter() { return getLocalPointWorldCenter(1.5); }

    @Nullable
    private Vec3 getLocalPointWorldCenter(double yOffset) {
        if (f_58857_ instanceof ServerLevel sl) {
            ServerShip ship = null;
            try { ship = VSGameUtilsKt.getShipObjectManagingPos(sl, f_58858_); } catch (Throwable ignored) {}
            double lx = f_58858_.m_123341_() + 0.5, ly = f_58858_.m_123342_() + yOffset, lz = f_58858_.m_123343_() + 0.5;
            if (ship == null) return new Vec3(lx, ly, lz);
            Vector3d local = new Vector3d(lx, ly, lz);
            Vector3d world = ship.getTransform().getShipToWorld().transformPosition(local, new Vector3d());
            return new Vec3(world.x, world.y, world.z);
        }
        return new Vec3(f_58858_.m_123341_() + 0.5, f_58858_.m_123342_() + yOffset, f_58858_.m_123343_() + 0.5);
    }

    // Rotation gate: if ship is too capsized, don't work (treat as off)
    // Returns true if orientation is acceptable (<= 30 degrees from up-right).
    private boolean isShipOrientationOk(ServerShip ship) {
        try {
            // Maps ship-local (0,0,0) and (0,-1,0) into world space to get the ship's down
            // direction.
            Vector3d originW = ship.getTransform().getShipToWorld().transformPosition(new Vector3d(0,0,0), new Vector3d());
            Vector3d downWpt = ship.getTransform().getShipToWorld().transformPosition(new Vector3d(0,-1,0), new Vector3d());
            double vy = downWpt.y - originW.y;
            double len = Math.sqrt(Math.pow(downWpt.x - originW.x, 2) + Math.pow(downWpt.y - originW.y, 2) + Math.pow(downWpt.z - originW.z, 2));
            if (len < 1e-6) return true;
            // Negating the normalized down vector's y gives the cosine between ship up and world
            // up. Example: a 45-degree tilt gives 0.707, which is 45 degrees, so the check fails.
            double dot = (vy/len) * -1.0; // alignment with up
            // Clamping keeps acos defined when rounding pushes the value just past plus or minus
            // 1.
            if (dot > 1.0) dot = 1.0; if (dot < -1.0) dot = -1.0;
            double angleDeg = Math.toDegrees(Math.acos(dot));
            return angleDeg <= 30.0;
        } catch (Throwable ignored) { return true; }
    }

    private void setChangedAndNotify() {
        m_6596_();
        // On the server it also sends a block update with flags 3, using the same state as old and
        // new, so clients refetch this block entity's data.
        if (f_58857_ != null && !f_58857_.f_46443_) f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_("inv", items.serializeNBT());
        tag.m_128379_("deployed", deployed);
        tag.m_128405_("reservedCount", reservedCount);
        tag.m_128347_("animLength", animLength);
        tag.m_128347_("targetLength", targetLength);
        tag.m_128356_("keepUntilMs", keepUntilMs);
        tag.m_128379_("rsPoweredPrev", rsPoweredPrev);
        tag.m_128379_("rsSessionActive", rsSessionActive);
        tag.m_128356_("rsStartMs", rsStartMs);
        tag.m_128379_("lastOwnerPresent", lastOwnerPresent);
        tag.m_128356_("nextPlayerCheckMs", nextPlayerCheckMs);
        tag.m_128405_("cachedGroundSegments", cachedGroundSegments);
        tag.m_128356_("nextGroundRaytraceAtMs", nextGroundRaytraceAtMs);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // The inventory is read only when "inv" is a compound tag (type 10); other missing keys
        // fall back to 0 or false.
        if (tag.m_128425_("inv", 10)) items.deserializeNBT(tag.m_128469_("inv"));
        deployed = tag.m_128471_("deployed");
        reservedCount = tag.m_128451_("reservedCount");
        animLength = tag.m_128441_("animLength") ? tag.m_128459_("animLength") : 0.0;
        targetLength = tag.m_128441_("targetLength") ? tag.m_128459_("targetLength") : 0.0;
        keepUntilMs = tag.m_128441_("keepUntilMs") ? tag.m_128454_("keepUntilMs") : 0L;
        rsPoweredPrev = tag.m_128441_("rsPoweredPrev") && tag.m_128471_("rsPoweredPrev");
        rsSessionActive = tag.m_128441_("rsSessionActive") && tag.m_128471_("rsSessionActive");
        rsStartMs = tag.m_128441_("rsStartMs") ? tag.m_128454_("rsStartMs") : 0L;
        lastOwnerPresent = tag.m_128441_("lastOwnerPresent") && tag.m_128471_("lastOwnerPresent");
        nextPlayerCheckMs = tag.m_128441_("nextPlayerCheckMs") ? tag.m_128454_("nextPlayerCheckMs") : 0L;
        cachedGroundSegments = tag.m_128441_("cachedGroundSegments") ? tag.m_128451_("cachedGroundSegments") : 0;
        nextGroundRaytraceAtMs = tag.m_128441_("nextGroundRaytraceAtMs") ? tag.m_128454_("nextGroundRaytraceAtMs") : 0L;
    }

    /**
     * The update tag carries the full save data, so clients receive the same fields as the saved
     * state.
     */
    @Override public CompoundTag m_5995_() { CompoundTag t = super.m_5995_(); m_183515_(t); return t; }
    public void handleUpdateTag(CompoundTag tag) { m_142466_(tag); }
    public ClientboundBlockEntityDataPacket m_58483_() { return ClientboundBlockEntityDataPacket.m_195640_(this); }
    /**
     * Applies the packet's tag with the same loader as saving, ignoring packets without a tag.
     */
    public void onDataPacket(Connection net, ClientboundBlockEntityDataPacket pkt) { if (pkt != null && pkt.m_131708_() != null) m_142466_(pkt.m_131708_()); }

    @NotNull @Override public <T> LazyOptional<T> getCapability(@NotNull Capability<T> cap, @Nullable Direction side) {
        // The item handler is offered for every side, since side is not checked.
        if (cap == ForgeCapabilities.ITEM_HANDLER) return itemsCap.cast();
        return super.getCapability(cap, side);
    }

    public void onBroken() {
        if (f_58857_ == null) return;
        // Only the reserved chains are dropped here, and reservedCount is zeroed so a second call
        // drops nothing.
        if (reservedCount > 0) {
            ItemStack stack = new ItemStack(Items.CHAIN, reservedCount);
            Containers.m_18992_(f_58857_, f_58858_.m_123341_() + 0.5, f_58858_.m_123342_() + 0.5, f_58858_.m_123343_() + 0.5, stack);
            reservedCount = 0;
        }
    }

    private static boolean isShipOverLimit(ServerLevel level, long shipId) {
        // Ship id 0 never counts as over the limit.
        if (shipId == 0L) return false;
        int count = 0;
        for (AutoHoistBlockEntity be : INSTANCES) {
            if (be == null || be.f_58857_ != level) continue;
            ServerShip other = null;
            try { other = VSGameUtilsKt.getShipObjectManagingPos(level, be.m_58899_()); } catch (Throwable ignored) {}
            if (other == null) continue;
            // This hoist is in INSTANCES too, so three hoists on one ship each count 3 > 2, and
            // every one of them retracts.
            if (other.getId() == shipId) { count++; if (count > MAX_PER_SHIP) return true; }
        }
        return false;
    }

    public static boolean isShipOverLimitAt(ServerLevel level, BlockPos pos) {
        ServerShip ship = null;
        try { ship = VSGameUtilsKt.getShipObjectManagingPos(level, pos); } catch (Throwable ignored) {}
        // Positions not on a ship are never over the limit.
        return ship != null && isShipOverLimit(level, ship.getId());
    }
}
