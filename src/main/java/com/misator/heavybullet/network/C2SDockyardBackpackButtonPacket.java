/*
 * Client-to-server message for a dockyard backpack button. It carries a PLACE or PICK action, a
 * block-mode flag and a long block position. On receipt, the server work queue passes all three
 * unchanged to DockyardBackpackButtonLogic.handle for the sending player.
 */
package com.misator.heavybullet.network;

import com.misator.heavybullet.backpack.dockyard.DockyardBackpackButtonLogic;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class C2SDockyardBackpackButtonPacket {
    public enum Action { PLACE, PICK }

    private final Action action;
    private final boolean blockMode;
    private final long blockPos;

    public C2SDockyardBackpackButtonPacket(Action action, boolean blockMode, long blockPos) {
        this.action = action;
        this.blockMode = blockMode;
        this.blockPos = blockPos;
    }

    /**
     * The write order must match decode: the enum through m_130068_, then the boolean, then the
     * long.
     */
    public static void encode(C2SDockyardBackpackButtonPacket pkt, FriendlyByteBuf buf) {
        buf.m_130068_(pkt.action);
        buf.writeBoolean(pkt.blockMode);
        buf.writeLong(pkt.blockPos);
    }

    public static C2SDockyardBackpackButtonPacket decode(FriendlyByteBuf buf) {
        Action action = buf.m_130066_(Action.class);
        boolean blockMode = buf.readBoolean();
        long blockPos = buf.readLong();
        return new C2SDockyardBackpackButtonPacket(action, blockMode, blockPos);
    }

    public static void handle(C2SDockyardBackpackButtonPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // A request without a sending player is dropped.
            if (player == null) return;
            DockyardBackpackButtonLogic.handle(player, pkt.action, pkt.blockMode, pkt.blockPos);
        });
        ctx.get().setPacketHandled(true);
    }
}
