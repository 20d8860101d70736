/*
 * Sends an empty client-to-server signal; on the server's main thread the sending player is handed
 * to RandomRespawnHandler.startUiSession. encode writes nothing and decode reads nothing, so the
 * packet carries meaning by its arrival alone.
 */
package com.misator.heavybullet.respawn.network;

import com.misator.heavybullet.respawn.RandomRespawnHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sent once per death-screen session; the server resends the random respawn start status.
 */
public class C2SRandomRespawnUiStartPacket {

    public static void encode(C2SRandomRespawnUiStartPacket pkt, FriendlyByteBuf buf) {}

    public static C2SRandomRespawnUiStartPacket decode(FriendlyByteBuf buf) {
        return new C2SRandomRespawnUiStartPacket();
    }

    public static void handle(C2SRandomRespawnUiStartPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // The sender is looked up inside the queued work, on the server thread.
            ServerPlayer sender = ctx.get().getSender();
            RandomRespawnHandler.startUiSession(sender);
        });
        ctx.get().setPacketHandled(true);
    }
}
