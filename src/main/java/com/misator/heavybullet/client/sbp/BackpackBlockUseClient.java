/*
 * Runs a client-side "use block" click on a given position, retrying over later ticks. request
 * stores a single shared Pending entry and runs one tick at once, so the first try happens right
 * away. After that, tick must be called every client tick: it counts down the cooldown, makes the
 * next try through tryUse, and drops the entry once MAX_ATTEMPTS tries have run. tryUse closes any
 * open container, may record the target for the yukami tab manager, and clicks the block with an
 * empty main hand.
 */
package com.misator.heavybullet.client.sbp;

import com.misator.heavybullet.mixin.yukamibackpacktab.AccessorYbtTabManagerStored;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Best-effort "use block" request, implemented generically (client-side click)
 * and retried a limited number of times with a cooldown between attempts.
 */
public final class BackpackBlockUseClient {

    /**
     * Tries run even when the first succeeds: request makes try 0, then after 6 or 10 idle ticks
     * try 1 runs, and the next tick after that cooldown clears the entry.
     */
    private static final int MAX_ATTEMPTS = 2;

    /**
     * Only one request is held at a time; a new request replaces an unfinished one.
     */
    private static Pending pending;

    private BackpackBlockUseClient() {}

    public static void request(BlockPos pos) {
        if (pos == null) return;
        // Starts with attempt 0 and cooldown 0, so the immediate tick below sends the first try.
        pending = new Pending(pos, 0, 0);
        tick();
    }

    public static void tick() {
        if (pending == null) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc == null) {
            pending = null;
            return;
        }

        LocalPlayer player = mc.f_91074_;
        MultiPlayerGameMode gameMode = mc.f_91072_;
        // Without a player or game mode nothing can be sent, so the request is dropped instead of
        // waiting.
        if (player == null || gameMode == null) {
            pending = null;
            return;
        }

        if (pending.cooldownTicks > 0) {
            pending = pending.withCooldown(pending.cooldownTicks - 1);
            return;
        }

        if (pending.attempt >= MAX_ATTEMPTS) {
            pending = null;
            return;
        }

        boolean sent = tryUse(player, gameMode, pending.pos);

        int nextAttempt = pending.attempt + 1;
        // A failed try waits longer (10 ticks) than a sent one (6) before the next try.
        int nextCooldown = sent ? 6 : 10;
        pending = new Pending(pending.pos, nextAttempt, nextCooldown);
    }

    private static boolean tryUse(LocalPlayer player, MultiPlayerGameMode gameMode, BlockPos pos) {
        try {
            Minecraft mc = Minecraft.m_91087_();
            if (mc == null || mc.f_91073_ == null) return false;
            // Sends the close packet only when both the connection-side field and the current menu
            // are non-null.
            if (player.f_108617_ != null && player.f_36096_ != null) {
                player.f_108617_.m_104955_(new ServerboundContainerClosePacket(player.f_36096_.f_38840_));
            }

            // If yukami's TabManager is present (class is loadable), remember the target block.
            tryMarkYukamiContainerPos(mc, pos);

            Vec3 hitVec = Vec3.m_82512_(pos);
            BlockHitResult hit = new BlockHitResult(hitVec, Direction.UP, pos, false);

            InteractionHand hand = InteractionHand.MAIN_HAND;
            // Temporarily clear the held item for this interaction.
            ItemStack prevInHand = player.m_21120_(hand);
            // An empty stack needs no swap, and skipping it means nothing is restored afterwards.
            boolean swapped = prevInHand != null && !prevInHand.m_41619_();
            if (swapped) {
                player.m_21008_(hand, ItemStack.f_41583_);
            }

            InteractionResult res;
            try {
                res = gameMode.m_233732_(player, hand, hit);
            } finally {
                // Restoring in finally puts the held item back even if the interaction call
                // throws.
                if (swapped) {
                    player.m_21008_(hand, prevInHand);
                }
            }
            return res.m_19077_();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void tryMarkYukamiContainerPos(Minecraft mc, BlockPos pos) {
        try {
            // Quick guard: if the TabManager class isn't present, skip.
            Class.forName("com.yukami.backpacktab.client.gui.TabManager", false, BackpackBlockUseClient.class.getClassLoader());

            BlockState state = mc.f_91073_.m_8055_(pos);
            if (state == null) return;
            Block block = state.m_60734_();
            if (block == null) return;

            // The position and block type are stored only after both the state and its block are
            // non-null.
            AccessorYbtTabManagerStored.heavybullet$setStoredBlockPos(pos);
            AccessorYbtTabManagerStored.heavybullet$setStoredBlockType(block);
        } catch (Throwable ignored) {
        }
    }

    private record Pending(BlockPos pos, int attempt, int cooldownTicks) {
        Pending withCooldown(int cd) {
            return new Pending(pos, attempt, cd);
        }
    }
}
