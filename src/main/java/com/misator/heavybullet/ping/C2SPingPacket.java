/*
 * Carries a ping position and client timestamp to the server, which relays it to the sender's
 * teammates. encode and decode must keep the same field order. handle runs on the server's work
 * queue, finds the sender's team in TeamSavedData and sends an S2CPingPacket to each online
 * teammate, tagged with the sender's m_20148_() value.
 */
package com.misator.heavybullet.ping;

import com.misator.heavybullet.network.NetworkHandler;
import com.misator.heavybullet.teams.TeamSavedData;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class C2SPingPacket {
    public final double x, y, z;
    public final long clientTimestamp;

    public C2SPingPacket(double x, double y, double z, long clientTimestamp) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.clientTimestamp = clientTimestamp;
    }

    /**
     * Field order must match decode: x, y, z, then the timestamp, 32 bytes in all.
     */
    public static void encode(C2SPingPacket pkt, FriendlyByteBuf buf) {
        buf.writeDouble(pkt.x);
        buf.writeDouble(pkt.y);
        buf.writeDouble(pkt.z);
        buf.writeLong(pkt.clientTimestamp);
    }

    public static C2SPingPacket decode(FriendlyByteBuf buf) {
        return new C2SPingPacket(buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readLong());
    }

    public static void handle(C2SPingPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender == null || sender.m_20194_() == null) return;
            ServerLevel anyLevel = null;
            // Keeps only the first level from m_129785_(); it is used just to fetch TeamSavedData.
            for (ServerLevel lvl : sender.m_20194_().m_129785_()) { anyLevel = lvl; break; }
            if (anyLevel == null) return;
            TeamSavedData teamData = TeamSavedData.get(anyLevel);
            TeamSavedData.Team team = teamData.getTeamByPlayer(sender.m_20148_());
            if (team == null) return;
            // Slot entries that are not UUIDs, including null, are skipped. The sender is not
            // filtered out, so a slot holding the sender's own id also gets the ping back.
            for (Object o : team.slots) {
                if (o instanceof UUID teammate) {
                    ServerPlayer target = null;
                    // Linear scan of m_11314_() for each teammate; a teammate with no matching
                    // player gets nothing.
                    for (ServerPlayer sp : sender.m_20194_().m_6846_().m_11314_()) {
                        if (sp.m_20148_().equals(teammate)) {
                            target = sp; break;
                        }
                    }
                    if (target != null) {
                        ServerPlayer finalTarget = target;
                        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> finalTarget),
                                new S2CPingPacket(pkt.x, pkt.y, pkt.z, sender.m_20148_(), pkt.clientTimestamp));
                    }
                }
            }
        });
        // Marked handled at once, before the queued work has run.
        context.setPacketHandled(true);
    }
}
