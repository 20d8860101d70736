/*
 * Field-less request: on the server thread it calls DockyardUpgradeLogic.syncDockyardToClient for
 * the sending player.
 */
package com.misator.heavybullet.network;

import com.misator.heavybullet.backpack.dockyard.DockyardUpgradeLogic;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * C2S: the Dockyard tab asks for the sender's Dockyard state when it opens.
 */
public class C2SRequestDockyardStatePacket {

    /**
     * No fields, so nothing is written and decode reads nothing.
     */
    public static void encode(C2SRequestDockyardStatePacket pkt, FriendlyByteBuf buf) {}

    public static C2SRequestDockyardStatePacket decode(FriendlyByteBuf buf) {
        return new C2SRequestDockyardStatePacket();
    }

    public static void handle(C2SRequestDockyardStatePacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            DockyardUpgradeLogic.syncDockyardToClient(player);
        });
        ctx.get().setPacketHandled(true);
    }
}
