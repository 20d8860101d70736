/*
 * Carries one Dockyard slot click from client to server and hands it to DockyardUpgradeLogic on
 * the server thread. The four fields travel as an int, two booleans and a long.
 */
package com.misator.heavybullet.network;

import com.misator.heavybullet.backpack.dockyard.DockyardUpgradeLogic;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * C2S: a Dockyard slot's pack (release=false) or unpack (release=true) click. blockMode and
 * blockPos (BlockPos.asLong, 0 in item mode) say where the backpack is.
 */
public class C2SHandleDockyardShipPacket {
    private final int slot;
    private final boolean release;
    private final boolean blockMode;
    private final long blockPos;

    public C2SHandleDockyardShipPacket(int slot, boolean release, boolean blockMode, long blockPos) {
        this.slot = slot;
        this.release = release;
        this.blockMode = blockMode;
        this.blockPos = blockPos;
    }

    /**
     * Field order here must match decode exactly, since the buffer carries no names or tags.
     */
    public static void encode(C2SHandleDockyardShipPacket pkt, FriendlyByteBuf buf) {
        buf.writeInt(pkt.slot);
        buf.writeBoolean(pkt.release);
        buf.writeBoolean(pkt.blockMode);
        buf.writeLong(pkt.blockPos);
    }

    public static C2SHandleDockyardShipPacket decode(FriendlyByteBuf buf) {
        int slot = buf.readInt();
        boolean release = buf.readBoolean();
        boolean blockMode = buf.readBoolean();
        long blockPos = buf.readLong();
        return new C2SHandleDockyardShipPacket(slot, release, blockMode, blockPos);
    }

    public static void handle(C2SHandleDockyardShipPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // The handler is called off the main thread, so the Dockyard logic is queued onto the
        // server thread instead of running here.
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // A packet without a sending player is dropped.
            if (player == null) return;
            DockyardUpgradeLogic.handleDockyardShipClick(player, pkt.slot, pkt.release, pkt.blockMode, pkt.blockPos);
        });
        // Marked handled straight away, outside the queued work, so the channel treats the message
        // as consumed.
        ctx.get().setPacketHandled(true);
    }
}
