/*
 * Asks the server to open a backpack at a slot, retrying once over later ticks. openBackpackInSlot
 * stores a single shared PendingOpen and runs one tick at once, so the first send is immediate.
 * tick must then be called every client tick: it counts the cooldown down, calls trySendOpen for
 * the next try, and drops the entry after MAX_ATTEMPTS tries. trySendOpen closes any open
 * container menu before sending the open message.
 */
package com.misator.heavybullet.client.sbp;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.p3pp3rf1y.sophisticatedbackpacks.network.BackpackOpenMessage;
import net.p3pp3rf1y.sophisticatedbackpacks.network.SBPPacketHandler;

/**
 * Best-effort client-side helper for SBP backpacks: closes the current container
 * and asks the server to open the backpack in the given slot, retrying a limited number of times.
 */
public final class SbpBackpackOpenClient {

    /**
     * Both tries are sent even if the first works: try 0 runs at once, and after the 6-tick
     * cooldown, try 1 runs on the seventh tick.
     */
    private static final int MAX_ATTEMPTS = 2;

    private static PendingOpen pending;

    private SbpBackpackOpenClient() {
    }

    public static void openBackpackInSlot(String handlerName, String identifier, int slotIndex) {
        // Null names become empty strings, so the message never carries null; a new call replaces
        // any unfinished request.
        pending = new PendingOpen(handlerName == null ? "" : handlerName, identifier == null ? "" : identifier, slotIndex, 0, 0);
        tick();
    }

    public static void tick() {
        if (pending == null) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        // Unlike the block helper, this only needs a player here; trySendOpen checks the game mode
        // itself.
        if (mc == null || mc.f_91074_ == null) {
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

        boolean sent = trySendOpen(pending.handlerName, pending.identifier, pending.slotIndex);

        int nextAttempt = pending.attempt + 1;
        // trySendOpen reports true as soon as the message is handed off, so 10 ticks is used only
        // when a check failed or something threw.
        int nextCooldown = sent ? 6 : 10;
        pending = new PendingOpen(pending.handlerName, pending.identifier, pending.slotIndex, nextAttempt, nextCooldown);
    }

    private static boolean trySendOpen(String handlerName, String identifier, int slotIndex) {
        try {
            Minecraft mc = Minecraft.m_91087_();
            if (mc == null) return false;

            LocalPlayer player = mc.f_91074_;
            if (player == null) return false;

            MultiPlayerGameMode gameMode = mc.f_91072_;
            if (gameMode == null) return false;

            // If a container menu is open, tell the server to close it first.
            if (player.f_108617_ != null && player.f_36096_ != null) {
                player.f_108617_.m_104955_(new ServerboundContainerClosePacket(player.f_36096_.f_38840_));
            }

            // The message takes the slot index first and the handler name last, the reverse of
            // this method's parameters.
            SBPPacketHandler.INSTANCE.sendToServer(new BackpackOpenMessage(slotIndex, identifier, handlerName));

            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private record PendingOpen(String handlerName, String identifier, int slotIndex, int attempt, int cooldownTicks) {
        PendingOpen withCooldown(int cd) {
            return new PendingOpen(handlerName, identifier, slotIndex, attempt, cd);
        }
    }
}
