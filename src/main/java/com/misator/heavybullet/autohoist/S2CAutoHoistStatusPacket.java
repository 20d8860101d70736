/*
 * Tells the client whether the player is attached to a hoist, and at which block position. The
 * server fills it in and the client applies it through AutoHoistClient. The position is optional,
 * so encode writes a presence flag before it and decode reads that flag to know whether a position
 * follows.
 */
package com.misator.heavybullet.autohoist;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class S2CAutoHoistStatusPacket {
    private final boolean attached;
    private final BlockPos bePos; // may be null

    public S2CAutoHoistStatusPacket(boolean attached, BlockPos bePos) {
        this.attached = attached;
        this.bePos = bePos;
    }

    public static void encode(S2CAutoHoistStatusPacket pkt, FriendlyByteBuf buf) {
        buf.writeBoolean(pkt.attached);
        // The presence flag lets a null position travel safely, since the position itself cannot
        // be written as null.
        buf.writeBoolean(pkt.bePos != null);
        if (pkt.bePos != null) buf.m_130064_(pkt.bePos);
    }
    public static S2CAutoHoistStatusPacket decode(FriendlyByteBuf buf) {
        boolean att = buf.readBoolean();
        boolean hasPos = buf.readBoolean();
        BlockPos pos = hasPos ? buf.m_130135_() : null;
        return new S2CAutoHoistStatusPacket(att, pos);
    }
    public static void handle(S2CAutoHoistStatusPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // Only the attached flag picks the branch; an attached packet whose position is null
            // still calls setAttached, passing null.
            if (pkt.attached) {
                AutoHoistClient.setAttached(pkt.bePos);
            } else {
                AutoHoistClient.clearAttached();
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
