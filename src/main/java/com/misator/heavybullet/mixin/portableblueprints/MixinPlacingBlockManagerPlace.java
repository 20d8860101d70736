/*
 * Intercepts a blueprint block placement's placeNow call and decides, before it runs, whether the
 * placement goes ahead, is dropped, or is requeued with a delay; after it runs, it does follow-up
 * work. The head hook checks in a fixed order: the owner's kill switch, the ship repairer's
 * attempt interval, obstacle clearing, adjusting the block in place when the same block already
 * stands there, the global rate limiter, the placement blocker, ship repairer energy and item
 * payment, and finally dockyard backpack payment. Requeued attempts are rebuilt by hb_requeue from
 * the shadowed placement fields. The two return hooks apply redstone link data and record
 * progress. They fire only when placeNow was not cancelled at its head.
 */
package com.misator.heavybullet.mixin.portableblueprints;

import com.misator.heavybullet.backpack.dockyard.DockyardActiveBuildRegions;
import com.misator.heavybullet.backpack.dockyard.DockyardBuildWaitTracker;
import com.misator.heavybullet.config.ModConfigHandler;
import com.misator.heavybullet.portableblueprints.PBGlobalRateLimiter;
import com.misator.heavybullet.portableblueprints.PBKillSwitch;
import com.misator.heavybullet.portableblueprints.PBReflectionCache;
import com.misator.heavybullet.shiprepairer.PBProgressTracker;
import com.misator.heavybullet.shiprepairer.ShipRepairerActiveRegions;
import com.misator.heavybullet.shiprepairer.ShipRepairerBlockEntity;
import com.misator.heavybullet.shiprepairer.ShipRepairerPlacementBlocker;
import com.misator.heavybullet.util.BlockStateUtil;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.registries.ForgeRegistries;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Pseudo lets this mixin target a class that may not be present at runtime. With remap false, the
 * target's member names are used exactly as written.
 */
@Pseudo
@Mixin(targets = "nimble.portable_blueprints.altro.PlacingBlockManager$PlaceBlock", remap = false)
public abstract class MixinPlacingBlockManagerPlace {

    /**
     * These shadowed fields describe one pending placement. Every check below reads them, and
     * hb_requeue passes them unchanged into the requeued attempt.
     */
    @Shadow @Final private ServerPlayer player;
    @Shadow @Final public ServerLevel serverLevel;
    @Shadow @Final public BlockPos blockPos;
    @Shadow @Final public BlockState blockState;
    @Shadow @Final public CompoundTag nbt;
    /**
     * This value is carried into hb_requeue exactly as stored and is not read anywhere else here.
     */
    @Shadow @Final public short allow_nbt;

    @Inject(method = "placeNow", at = @At("HEAD"), cancellable = true)
    private void heavybullet_controlPlacement(CallbackInfo ci) {
        // Any throwable is swallowed by the outer catch, so whatever has not been cancelled by
        // that point lets placeNow run normally.
        try {
            if (this.serverLevel == null || this.blockPos == null || this.blockState == null) return;
            // An active kill switch for this player cancels the placement outright. Unlike the
            // throttles below, it is not requeued.
            if (this.player != null && PBKillSwitch.isOwnerKillActive(this.serverLevel, this.player.m_20148_())) {
                ci.cancel();
                return;
            }
            // This throttle spaces out a repairing repairer's attempts to the configured tick
            // interval. For example, with an interval of 5, a last attempt at tick 100 and now
            // tick 102, dt is 2, so remain is 3 and the placement is requeued after 150 ms.
            ShipRepairerActiveRegions.Ctx ctxEarly = ShipRepairerActiveRegions.find(this.serverLevel, this.blockPos);
            if (ctxEarly != null) {
                BlockEntity beEarly = this.serverLevel.m_7702_(ctxEarly.bePos);
                if (beEarly instanceof ShipRepairerBlockEntity sbeEarly && sbeEarly.isRepairing()) {
                    int intervalTicks = 1;
                    try {
                        // If the config cannot be read, the interval stays at 1, so no attempt is
                        // throttled.
                        intervalTicks = Math.max(1, ModConfigHandler.COMMON.shipRepairerRepairTickInterval.get());
                    } catch (Throwable ignored) {}
                    long nowGt = this.serverLevel.m_46467_();
                    long lastGt = sbeEarly.getLastPbAttemptGameTime();
                    // A stored time of 0 is treated as "never attempted", so the first attempt
                    // always passes.
                    long dt = (lastGt == 0L) ? Long.MAX_VALUE : (nowGt - lastGt);
                    if (dt < intervalTicks) {
                        long remain = intervalTicks - dt;
                        // The remaining ticks are converted at 50 ms per tick, with at least 50
                        // ms.
                        long delayMs = Math.max(50L, remain * 50L);
                        hb_requeue(delayMs);
                        ci.cancel();
                        return;
                    }
                    // The attempt time is stamped only when the attempt passes the throttle, not
                    // when it is requeued.
                    sbeEarly.setLastPbAttemptGameTime(nowGt);
                }
            }
            this.clearObstacleAtPlacementIfRepairing();
            // The state is re-read after clearing. If the same block already stands here, its
            // properties are adjusted in place instead of placing a new block, and the placement
            // is cancelled in every branch.
            BlockState currentAfterBreak = this.serverLevel.m_8055_(this.blockPos);
            if (currentAfterBreak != null && !currentAfterBreak.m_60795_() && currentAfterBreak.m_60734_() == this.blockState.m_60734_()) {
                if (isWirelessRedstoneLink(currentAfterBreak)) {
                    BlockState aligned = alignState(currentAfterBreak, this.blockState);
                    // alignState returns the same instance when nothing differs, so the identity
                    // check skips an unneeded block update.
                    if (aligned != currentAfterBreak) {
                        this.serverLevel.m_7731_(this.blockPos, aligned, 3);
                    }
                    if (this.nbt != null && !this.nbt.m_128456_()) {
                        applyRedstoneLinkNbt(this.serverLevel, this.blockPos, aligned, this.nbt);
                    }
                    ci.cancel();
                    return;
                }
                // The directional path applies only when both the existing state and the wanted
                // state are MoreRed blocks with boolean direction properties.
                if (isMoreRedDirectional(currentAfterBreak) && isMoreRedDirectional(this.blockState)) {
                    int missing = countMissingDirectional(this.blockState, currentAfterBreak);
                    // If every wanted side is already on, nothing is set.
                    if (missing <= 0) {
                        ci.cancel();
                        return;
                    }
                    int toSet;
                    try {
                        ShipRepairerActiveRegions.Ctx ctx = ShipRepairerActiveRegions.find(this.serverLevel, this.blockPos);
                        if (ctx != null) {
                            BlockEntity be = this.serverLevel.m_7702_(ctx.bePos);
                            if (be instanceof ShipRepairerBlockEntity sbe && sbe.isRepairing()) {
                                boolean creative = sbe.isCreativeRepairMode();
                                if (creative) {
                                    toSet = missing;
                                } else {
                                    Item needItem = resolveRequiredItem(this.blockState);
                                    // One side is covered without extra payment. Each further side
                                    // costs one item from the repairer's storage, and the loop
                                    // stops at the first failed take. For example, with 3 missing
                                    // sides and 1 item available, extraNeeded is 2, extraConsumed
                                    // is 1, and toSet is 2.
                                    int extraNeeded = Math.max(0, missing - 1);
                                    int extraConsumed = 0;
                                    for (int i = 0; i < extraNeeded; i++) {
                                        if (!sbe.tryConsumeOneItemFromStorage(needItem)) break;
                                        extraConsumed++;
                                    }
                                    toSet = Math.min(missing, 1 + extraConsumed);
                                }
                            } else {
                                // Outside an active repair, or when something throws, at most one
                                // side is added per attempt.
                                toSet = Math.min(missing, 1);
                            }
                        } else {
                            toSet = Math.min(missing, 1);
                        }
                    } catch (Throwable ignored) {
                        toSet = Math.min(missing, 1);
                    }
                    if (toSet > 0) {
                        BlockState aligned = setMissingDirectionalLimited(currentAfterBreak, this.blockState, toSet);
                        if (aligned != null && aligned != currentAfterBreak) {
                            this.serverLevel.m_7731_(this.blockPos, aligned, 3);
                        }
                    }
                    ci.cancel();
                    return;
                }
                BlockState alignedGeneric = alignState(currentAfterBreak, this.blockState);
                if (alignedGeneric != currentAfterBreak) {
                    this.serverLevel.m_7731_(this.blockPos, alignedGeneric, 3);
                }
                ci.cancel();
                return;
            }
            // The global rate limiter is consulted only for real placements, after the in-place
            // adjustment paths above have returned.
            if (!PBGlobalRateLimiter.tryConsume()) {
                long delay = Math.max(100L, PBGlobalRateLimiter.getRequeueDelayMillis());
                hb_requeue(delay);
                ci.cancel();
                return;
            }
            ShipRepairerActiveRegions.Ctx ctx = ShipRepairerActiveRegions.find(this.serverLevel, this.blockPos);
            ShipRepairerBlockEntity sbe = null;
            boolean repairing = false;
            boolean creativeRepair = false;
            if (ctx != null) {
                BlockEntity be = this.serverLevel.m_7702_(ctx.bePos);
                if (be instanceof ShipRepairerBlockEntity ss) {
                    sbe = ss;
                    repairing = ss.isRepairing();
                    creativeRepair = ss.isCreativeRepairMode();
                }
            }
            // While a position is blocked, the placement is requeued only inside an actively
            // repairing region; otherwise it is simply dropped.
            if (ShipRepairerPlacementBlocker.isBlocked(this.serverLevel, this.blockPos)) {
                if (ctx != null && repairing) {
                    long delay = Math.max(100L, PBGlobalRateLimiter.getRequeueDelayMillis());
                    hb_requeue(delay);
                }
                ci.cancel();
                return;
            }
            if (ctx != null) {
                // A position inside a repairer region whose repairer is missing or idle is never
                // placed.
                if (sbe == null || !repairing) {
                    ci.cancel();
                    return;
                } else {
                    if (!creativeRepair && sbe.getEnergyStored() <= 0) {
                        // With no energy, the repairer's whole stored bounds are blocked for 200
                        // and this placement is requeued for a later attempt.
                        ShipRepairerPlacementBlocker.block(this.serverLevel, sbe.getStoredMin(), sbe.getStoredMax(), 200L);
                        long delay = Math.max(100L, PBGlobalRateLimiter.getRequeueDelayMillis());
                        hb_requeue(delay);
                        ci.cancel();
                        return;
                    } else {
                        if (!creativeRepair) {
                            // If no item can be resolved, the placement proceeds without any
                            // payment.
                            Item needItem = resolveRequiredItem(this.blockState);
                            if (needItem != null) {
                                boolean ok = sbe.tryConsumeOneItemFromStorage(needItem);
                                // When the storage lacks the item, the placement waits for a retry
                                // instead of being dropped.
                                if (!ok) {
                                    long delay = Math.max(100L, PBGlobalRateLimiter.getRequeueDelayMillis());
                                    hb_requeue(delay);
                                    ci.cancel();
                                    return;
                                }
                            }
                        }
                    }
                }
            }
            DockyardActiveBuildRegions.Ctx dockCtx = DockyardActiveBuildRegions.find(this.serverLevel, this.blockPos);
            // Outside a dockyard build region, placement proceeds normally without payment.
            if (dockCtx == null) return;
            boolean creative = (this.player != null && this.player.m_7500_());
            if (creative) {
                // For a creative-mode player, the waiting flag is cleared and no item is taken.
                DockyardBuildWaitTracker.clear(this.serverLevel, dockCtx.backpackPos());
                return;
            }
            Item needItem = resolveRequiredItem(this.blockState);
            if (needItem == null) return;
            boolean ok = tryConsumeOneFromBackpack(this.serverLevel, dockCtx.backpackPos(), needItem);
            if (ok) {
                DockyardBuildWaitTracker.clear(this.serverLevel, dockCtx.backpackPos());
                return;
            }
            // The backpack is flagged as waiting and the placement retried later; a successful
            // take clears the flag.
            DockyardBuildWaitTracker.markWaiting(this.serverLevel, dockCtx.backpackPos());
            long delay = Math.max(100L, PBGlobalRateLimiter.getRequeueDelayMillis());
            hb_requeue(delay);
            ci.cancel();
            return;
        } catch (Throwable ignored) {
        }
    }

    /**
     * Return injections fire only when placeNow completes, so cancelled attempts never reach this
     * hook. This hook applies the link data to a redstone link that was newly placed.
     */
    @Inject(method = "placeNow", at = @At("RETURN"))
    private void heavybullet_applyRedstoneLinkNbt(CallbackInfo ci) {
        try {
            if (this.serverLevel == null || this.blockPos == null) return;
            if (nbt == null || nbt.m_128456_()) return;
            BlockState st = this.serverLevel.m_8055_(this.blockPos);
            if (st == null || st.m_60795_()) return;
            if (!isWirelessRedstoneLink(st)) return;
            applyRedstoneLinkNbt(this.serverLevel, this.blockPos, st, nbt);
        } catch (Throwable ignored) {
        }
    }

    @Inject(method = "placeNow", at = @At("RETURN"))
    private void heavybullet_trackPbProgressAfterSuccessfulPlace(CallbackInfo ci) {
        try {
            // Progress is recorded only for placements that have a player.
            if (this.player == null) return;
            PBProgressTracker.onPBProgressTick(this.player);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Clears a foreign block from the target position while its repairer is actively repairing. It
     * makes at most three break attempts and re-reads the state each time. It stops at air, at a
     * state equal to the wanted one apart from its powered property, or at a replaceable block,
     * since placement can go over those.
     */
    private void clearObstacleAtPlacementIfRepairing() {
        try {
            ShipRepairerActiveRegions.Ctx ctx = ShipRepairerActiveRegions.find(this.serverLevel, this.blockPos);
            if (ctx == null) return;
            BlockEntity be = this.serverLevel.m_7702_(ctx.bePos);
            if (!(be instanceof ShipRepairerBlockEntity sbe)) return;
            if (!sbe.isRepairing()) return;
            int attempts = 0;
            while (attempts++ < 3) {
                BlockState current = this.serverLevel.m_8055_(this.blockPos);
                if (current == null) return;
                if (current.m_60795_()) return;
                if (BlockStateUtil.equalIgnoringPowered(current, this.blockState)) return;
                if (PBReflectionCache.isReplaceable(current)) return;
                // The true argument requests that the broken block drop its items.
                this.serverLevel.m_46961_(this.blockPos, true);
            }
        } catch (Throwable ignored) {
        }
    }

    private void hb_requeue(long delayMillis) {
        // A null tag is passed as an empty string. The delay is raised to at least 50 ms.
        String snbt = (nbt == null ? "" : nbt.toString());
        long delay = Math.max(50L, delayMillis);
        PBReflectionCache.requeuePlaceBlock(
                this.player, this.serverLevel, this.blockPos, this.blockState, snbt, this.allow_nbt, delay
        );
    }

    /**
     * Looks up the item this block needs through the reflection cache first. If that lookup is
     * empty or throws, it falls back to the block's own item. An air result maps to null, which
     * callers treat as "no payment needed".
     */
    private static Item resolveRequiredItem(BlockState state) {
        try {
            if (state == null) return null;
            ItemStack is = PBReflectionCache.getCorrectItemStackFromId(state.m_60734_());
            if (!is.m_41619_()) {
                return is.m_41720_();
            }
        } catch (Throwable ignored) {}
        // The fallback runs both when the lookup throws and when it returns an empty stack.
        Item fallback = state.m_60734_().m_5456_();
        return (fallback == Items.f_41852_) ? null : fallback;
    }

    @Unique
    private static boolean tryConsumeOneFromBackpack(ServerLevel level, BlockPos backpackPos, Item target) {
        if (level == null || backpackPos == null || target == null) return false;
        try {
            BlockEntity be = level.m_7702_(backpackPos);
            if (be == null) return false;
            IItemHandler h = be.getCapability(ForgeCapabilities.ITEM_HANDLER).orElse(null);
            if (h == null) return false;
            Item canonical = com.misator.heavybullet.portableblueprints.PBItemCanonicalizer.canonicalizeItem(target);
            if (consumeExactItemFromHandler(h, canonical)) return true;
            if (canonical != target) {
                if (consumeExactItemFromHandler(h, target)) return true;
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    @Unique
    private static boolean consumeExactItemFromHandler(IItemHandler h, Item item) {
        if (h == null || item == null) return false;
        for (int i = 0; i < h.getSlots(); i++) {
            ItemStack st = h.getStackInSlot(i);
            if (st == null || st.m_41619_()) continue;
            if (st.m_41720_() != item) continue;
            ItemStack extracted = h.extractItem(i, 1, false);
            return extracted != null && !extracted.m_41619_();
        }
        return false;
    }

    private static boolean isWirelessRedstoneLink(BlockState state) {
        try {
            ResourceLocation key = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
            // A block counts as a redstone link only with the namespace "wirelesslinks" and the
            // path "redstone_link".
            return key != null && "wirelesslinks".equals(key.m_135827_()) && "redstone_link".equals(key.m_135815_());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Loads a copy of the placement tag into the block entity, so the shared tag is never
     * modified. The copy's x, y and z are overwritten with this position, so the loaded data
     * matches where the block actually is. The block entity is then marked changed and a block
     * update is sent.
     */
    private static void applyRedstoneLinkNbt(ServerLevel level, BlockPos pos, BlockState state, CompoundTag nbt) {
        try {
            BlockEntity be = level.m_7702_(pos);
            if (be == null) return;
            CompoundTag copy = nbt.m_6426_();
            try {
                copy.m_128405_("x", pos.m_123341_());
                copy.m_128405_("y", pos.m_123342_());
                copy.m_128405_("z", pos.m_123343_());
            } catch (Throwable ignored) {}
            be.m_142466_(copy);
            be.m_6596_();
            level.m_7260_(pos, state, state, 3);
        } catch (Throwable ignored) {}
    }

    /**
     * Copies the value of every property of the wanted state onto the current state. If the blocks
     * differ, the current state is returned untouched.
     */
    private static BlockState alignState(BlockState current, BlockState desired) {
        if (current == null || desired == null) return current;
        if (!java.util.Objects.equals(current.m_60734_(), desired.m_60734_())) {
            return current;
        }
        BlockState out = current;
        for (net.minecraft.world.level.block.state.properties.Property<?> p : desired.m_61147_()) {
            out = copyProp(out, desired, p);
        }
        return out;
    }

    private static <T extends Comparable<T>> BlockState copyProp(BlockState dst, BlockState src, net.minecraft.world.level.block.state.properties.Property<T> prop) {
        try {
            T vSrc = src.m_61143_(prop);
            T vDst = dst.m_61143_(prop);
            // copyProp returns the same state when the value already matches, which keeps the
            // identity checks in the callers meaningful.
            if (vDst != null && vDst.equals(vSrc)) return dst;
            return dst.m_61124_(prop, vSrc);
        } catch (Throwable ignored) {
            return dst;
        }
    }

    /**
     * True only for a MoreRed block that has at least one direction-named property holding a
     * Boolean.
     */
    private static boolean isMoreRedDirectional(BlockState state) {
        try {
            if (state == null) return false;
            ResourceLocation key = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
            if (key == null || !"morered".equals(key.m_135827_())) return false;
            for (net.minecraft.world.level.block.state.properties.Property<?> p : state.m_61147_()) {
                String n = p.m_61708_();
                if (!isDirName(n)) continue;
                Object v = state.m_61143_(p);
                if (v instanceof Boolean) return true;
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Counts the direction sides that are on in the wanted state but off or absent in the current
     * state. For example, wanted north and east on, with current north on and east off, gives 1.
     * If an exception occurs partway, the partial count is returned.
     */
    private static int countMissingDirectional(BlockState desired, BlockState current) {
        int c = 0;
        try {
            for (net.minecraft.world.level.block.state.properties.Property<?> p : desired.m_61147_()) {
                if (!isDirName(p.m_61708_())) continue;
                Object vd = desired.m_61143_(p);
                if (vd instanceof Boolean bd) {
                    if (!bd) continue;
                    net.minecraft.world.level.block.state.properties.Property<?> pc =
                            findPropertyByName(current, p.m_61708_());
                    if (pc == null) {
                        c++;
                        continue;
                    }
                    Object vc = current.m_61143_(pc);
                    if (vc instanceof Boolean bc && bc) {
                        continue;
                    }
                    c++;
                }
            }
        } catch (Throwable ignored) {}
        return c;
    }

    /**
     * Turns on at most limit sides. Only sides that exist as false in the state being built are
     * switched on, visited in the wanted state's property order. For example, with a limit of 1
     * and north and east both missing, only the first of them in that order is set.
     */
    private static BlockState setMissingDirectionalLimited(BlockState base, BlockState desired, int limit) {
        if (base == null || desired == null || limit <= 0) return base;
        BlockState out = base;
        try {
            int set = 0;
            for (net.minecraft.world.level.block.state.properties.Property<?> p : desired.m_61147_()) {
                if (set >= limit) break;
                if (!isDirName(p.m_61708_())) continue;
                Object vd = desired.m_61143_(p);
                if (vd instanceof Boolean bd && bd) {
                    net.minecraft.world.level.block.state.properties.Property<?> pb =
                            findPropertyByName(out, p.m_61708_());
                    if (pb == null) continue;
                    Object vb = out.m_61143_(pb);
                    if (vb instanceof Boolean b && !b) {
                        @SuppressWarnings("unchecked")
                        net.minecraft.world.level.block.state.properties.Property<Boolean> pb2 =
                                (net.minecraft.world.level.block.state.properties.Property<Boolean>) pb;
                        out = out.m_61124_(pb2, Boolean.TRUE);
                        set++;
                    }
                }
            }
        } catch (Throwable ignored) {}
        return out;
    }

    private static boolean isDirName(String n) {
        return "north".equals(n) || "south".equals(n) || "east".equals(n)
                || "west".equals(n) || "up".equals(n) || "down".equals(n);
    }

    /**
     * Matches properties by name and returns null when the state has no property with that name.
     */
    private static net.minecraft.world.level.block.state.properties.Property<?> findPropertyByName(BlockState st, String name) {
        for (net.minecraft.world.level.block.state.properties.Property<?> p : st.m_61147_()) {
            if (name.equals(p.m_61708_())) return p;
        }
        return null;
    }
}
