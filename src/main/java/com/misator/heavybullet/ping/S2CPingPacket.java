/*
 * Server-to-client relay of a teammate's ping, carrying its position, the sender's id and the
 * original client timestamp. On receipt it is passed to RadarPingHandler on the client work queue.
 */
package com.misator.heavybullet.ping;

import com.misator.heavybullet.radar.RadarJourneyMapPlugin;
import com.misator.heavybullet.radar.RadarPingHandler;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class S2CPingPacket {
    public final double x, y, z;
    public final UUID owner;
    public final long timestamp;

    public S2CPingPacket(double x, double y, double z, UUID owner, long timestamp) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.owner = owner;
        this.timestamp = timestamp;
    }

    /**
     * Must mirror decode exactly: three doubles, the owner UUID written with m_130077_ and read
     * with m_130259_, then the long.
     */
    public static void encode(S2CPingPacket pkt, FriendlyByteBuf buf) {
        buf.writeDouble(pkt.x);
        buf.writeDouble(pkt.y);
        buf.writeDouble(pkt.z);
        buf.m_130077_(pkt.owner);
        buf.writeLong(pkt.timestamp);
    }

    public static S2CPingPacket decode(FriendlyByteBuf buf) {
        return new S2CPingPacket(buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.m_130259_(), buf.readLong());
    }

    public static void handle(S2CPingPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // If the receiving client has the minimap disabled, the ping is dropped.
            if (!RadarJourneyMapPlugin.isMinimapEnabled()) return;
            RadarPingHandler.onPingReceived(pkt);
        });
        ctx.get().setPacketHandled(true);
    }
}
