/*
 * Carries a client's request to attach to an auto-hoist at a block position, together with a
 * desired t value, to the server. send builds the packet and sends it on the shared channel.
 * encode and decode write and read the position first, then the double. handle defers the work to
 * the server thread through enqueueWork, ignores packets that have no sending player, and hands
 * the values to AutoHoistClimbManager.handleAttachRequest.
 */
package com.misator.heavybullet.autohoist;

import com.misator.heavybullet.network.NetworkHandler;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class C2SAutoHoistAttachPacket {
    private final BlockPos bePos;
    private final double desiredT;

    public C2SAutoHoistAttachPacket(BlockPos bePos, double desiredT) {
        this.bePos = bePos;
        this.desiredT = desiredT;
    }
    public static void send(BlockPos pos, double desiredT) {
        NetworkHandler.CHANNEL.sendToServer(new C2SAutoHoistAttachPacket(pos, desiredT));
    }
    public static void encode(C2SAutoHoistAttachPacket pkt, FriendlyByteBuf buf) {
        buf.m_130064_(pkt.bePos);
        buf.writeDouble(pkt.desiredT);
    }
    /**
     * Reads the fields in the same order encode writes them; changing one side without the other
     * misreads the buffer.
     */
    public static C2SAutoHoistAttachPacket decode(FriendlyByteBuf buf) {
        BlockPos pos = buf.m_130135_();
        double t = buf.readDouble();
        return new C2SAutoHoistAttachPacket(pos, t);
    }
    public static void handle(C2SAutoHoistAttachPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp == null) return;
            AutoHoistClimbManager.handleAttachRequest(sp, pkt.bePos, pkt.desiredT);
        });
        // Marked handled straight away, before the queued work has run.
        ctx.get().setPacketHandled(true);
    }
}
