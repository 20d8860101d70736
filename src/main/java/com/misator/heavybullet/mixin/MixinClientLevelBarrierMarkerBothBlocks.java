/*
 * Adds a barrier marker particle on the client after the hooked ClientLevel method finishes,
 * treating vanilla and timed barrier blocks alike. It reads the block at whatever position
 * mutablePos holds when that method returns. A particle is emitted only in creative mode, only
 * while the held item is a barrier or timed barrier item, and only when that block is one of the
 * two barrier types. Any exception is swallowed, so a failure only skips that one particle.
 */
package com.misator.heavybullet.mixin;

import com.misator.heavybullet.ModBlocks;
import com.misator.heavybullet.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Vanilla (non-VS) world: if player holds barrier OR timed barrier,
 * render BOTH barrier markers (BARRIER and TIMED_BARRIER) via barrier marker particles.
 *
 * Hooked at the TAIL of doAnimateTick.
 */
@Mixin(ClientLevel.class)
public abstract class MixinClientLevelBarrierMarkerBothBlocks {

    @Inject(
        method = "m_233612_(IIIILnet/minecraft/util/RandomSource;Lnet/minecraft/world/level/block/Block;Lnet/minecraft/core/BlockPos$MutableBlockPos;)V",
        at = @At("TAIL"),
        remap = true
    )
    private void heavybullet_addBarrierMarkersForBothBlocks(
        int x, int y, int z, int range, RandomSource random,
        Block markerTarget, BlockPos.MutableBlockPos mutablePos,
        CallbackInfo ci
    ) {
        try {
            Minecraft mc = Minecraft.m_91087_();
            if (mc == null) return;

            Player player = mc.f_91074_;
            if (player == null) return;

            // Creative-only
            if (mc.f_91072_ == null || !mc.f_91072_.m_105295_().m_46408_()) return;

            // Must hold marker item
            ItemStack held = player.m_21205_();
            // An empty held stack ends the check before any item lookup.
            if (held == null || held.m_41619_()) return;
            if (!hb_isMarkerItem(held.m_41720_())) return;

            if (mutablePos == null) return;

            ClientLevel self = (ClientLevel) (Object) this;
            // This is the position the hooked method left in mutablePos, which need not be a block
            // of markerTarget's type.
            BlockState st = self.m_8055_(mutablePos);
            if (st == null) return;

            boolean isBarrier = st.m_60734_() == Blocks.f_50375_;
            boolean isTimedBarrier = false;
            // If the timed barrier entry cannot be resolved, the block counts as not a timed
            // barrier and the vanilla check still decides.
            try {
                isTimedBarrier = st.m_60734_() == ModBlocks.TIMED_BARRIER.get();
            } catch (Throwable ignored) {
            }

            if (!isBarrier && !isTimedBarrier) return;

            // Emit barrier marker particle (works even when markerTarget is something else)
            BlockState markerState = Blocks.f_50375_.m_49966_();
            self.m_7106_(
                new BlockParticleOption(ParticleTypes.f_194652_, markerState),
                mutablePos.m_123341_() + 0.5,
                mutablePos.m_123342_() + 0.5,
                mutablePos.m_123343_() + 0.5,
                0.0, 0.0, 0.0
            );
        } catch (Throwable ignored) {
            // fail-safe
        }
    }

    /**
     * True for Items.f_42127_ or the timed barrier item; false for null or when the timed barrier
     * item cannot be resolved.
     */
    private static boolean hb_isMarkerItem(Item it) {
        if (it == null) return false;
        if (it == Items.f_42127_) return true;
        try {
            return it == ModItems.TIMED_BARRIER.get();
        } catch (Throwable ignored) {
            return false;
        }
    }
}
