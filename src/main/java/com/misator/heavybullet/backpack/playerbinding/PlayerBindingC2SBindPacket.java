package com.misator.heavybullet.backpack.playerbinding;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * C2S: the bind button of the Player Binding tab. Carries no data; the server binds through the
 * container it registered for the sender.
 */
public class PlayerBindingC2SBindPacket {

    public static void encode(PlayerBindingC2SBindPacket pkt, FriendlyByteBuf buf) {}

    public static PlayerBindingC2SBindPacket decode(FriendlyByteBuf buf) {
        return new PlayerBindingC2SBindPacket();
    }

    public static void handle(PlayerBindingC2SBindPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            PlayerBindingUpgradeLogic.handleBind(player);
        });
        ctx.get().setPacketHandled(true);
    }
}
