package com.misator.heavybullet.blocks.blockentity;

import com.misator.heavybullet.ModBlocks;
import com.misator.heavybullet.blocks.service.TimedBarrierService;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * BlockEntity for the timed barrier. Stores expiresAtGameTime (absolute game time in ticks).
 * ServerTick clears the block when time expires.
 *
 * ensureInitializedDefaultIfNeeded() sets a default 60s TTL when the block is placed
 * without an explicit TTL, avoiding immediate removal when BE contains 0.
 */
public class TimedBarrierBlockEntity extends BlockEntity {

    /**
     * The NBT key must stay the same for both saving and loading. Renaming it makes existing
     * barriers load 0, which gives them a fresh 60 s.
     */
    private static final String NBT_EXPIRES_AT_GT = "hb_expiresAtGt";

    private long expiresAtGameTime = 0L; // absolute tick time; 0 means "unknown/not set"

    public TimedBarrierBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.TIMED_BARRIER_BLOCK_ENTITY.get(), pos, state);
    }

    /**
     * Ensure BE is initialized with default TTL (60s) if it was left uninitialized (expiresAt == 0).
     * This is called on placement and can be safely invoked multiple times (no-op if already initialized).
     */
    public void ensureInitializedDefaultIfNeeded() {
        if (this.f_58857_ == null || this.f_58857_.f_46443_) return;
        // Calling this again is a no-op once any non-zero expiry is stored.
        if (this.expiresAtGameTime != 0L) return; // already set
        // default 60 seconds (20 * 60 = 1200 ticks)
        long now = this.f_58857_.m_46467_();
        this.expiresAtGameTime = now + 20L * 60L; // 60 seconds
        m_6596_();
    }

    /**
     * Set TTL in ticks (non-expandable). This replaces existing expiration with new one measured from now.
     */
    public void setTtlTicks(int ttlTicks) {
        if (this.f_58857_ == null || this.f_58857_.f_46443_) return;
        // The floor keeps the sentinel from reappearing. At game time 0, a TTL of 0 would store 0
        // ("not set"); with the floor it stores 1.
        int t = Math.max(1, ttlTicks);
        long now = this.f_58857_.m_46467_();
        // The new expiry replaces the old one rather than extending it. 100 ticks at time 5000
        // gives 5100, even if 6200 was stored.
        this.expiresAtGameTime = now + t;
        m_6596_();
    }

    /**
     * Server tick: if now >= expiresAtGameTime -> remove barrier (set AIR).
     */
    public static void serverTick(ServerLevel level, BlockPos pos, BlockState state, TimedBarrierBlockEntity be) {
        if (level == null || pos == null || be == null) return;
        if (be.expiresAtGameTime == 0L) {
            // If BE exists but not initialized (should not normally happen after placement),
            // give it a default 60s grace then schedule removal.
            be.expiresAtGameTime = level.m_46467_() + 20L * 60L;
            be.m_6596_();
            // Returning here means a freshly defaulted expiry is never checked in the same tick.
            return;
        }
        long now = level.m_46467_();
        // Example: a barrier defaulted at time 5000 expires at 6200 and is removed on the first
        // tick with time at or above 6200.
        if (now < be.expiresAtGameTime) return;

        // Expired - safely remove barrier using the service helper (it checks block type)
        int flags = 34; // UPDATE_CLIENTS | UPDATE_SUPPRESS_DROPS
        TimedBarrierService.clearIfTimedBarrier(level, pos, flags);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128356_(NBT_EXPIRES_AT_GT, expiresAtGameTime);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // If tag doesn't contain the key, this yields 0, which is later replaced by the default TTL
        this.expiresAtGameTime = tag.m_128454_(NBT_EXPIRES_AT_GT);
    }
}
