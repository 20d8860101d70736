/*
 * Answers a payload-less client request with a map from each listed player's m_7755_ text to their
 * UUID, built from the sender's server player list and sent back to the sender only. The
 * LinkedHashMap keeps the list's order. Two players whose names give the same text collapse into
 * one entry, and the later one wins.
 */
package com.misator.heavybullet.network;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class C2SRequestAllPlayersPacket {

    public static void encode(C2SRequestAllPlayersPacket pkt, FriendlyByteBuf buf) {}

    public static C2SRequestAllPlayersPacket decode(FriendlyByteBuf buf) {
        return new C2SRequestAllPlayersPacket();
    }

    public static void handle(C2SRequestAllPlayersPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // Without a sender or its f_8924_ there is no player list to read, so nothing is sent.
            if (player == null || player.f_8924_ == null) return;

            Map<String, UUID> players = new LinkedHashMap<>();
            for (ServerPlayer sp : player.f_8924_.m_6846_().m_11314_()) {
                players.put(sp.m_7755_().getString(), sp.m_20148_());
            }
            NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new S2CAllPlayersPacket(players));
        });
        ctx.get().setPacketHandled(true);
    }
}
