/*
 * Sends each teammate's revive status from server to client as a count-prefixed list of UUID plus
 * Entry. On the client the handler stores each entry through ReviveMeTeamStatusClient.put on the
 * main thread.
 */
package com.misator.heavybullet.network;

import com.misator.heavybullet.teams.ReviveMeTeamStatusClient;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class S2CTeamReviveMeStatusPacket {
    /**
     * One player's state: two flags, time left as a fraction and in seconds, and an overheal
     * percentage.
     */
    public static class Entry {
        public final boolean fallen;
        public final boolean beingRevived;
        public final float timeLeftFraction;
        /**
         * The fraction and the seconds are sent separately; nothing here derives one from the
         * other.
         */
        public final float timeLeftSeconds;
        public final double overhealPercentage;

        public Entry(boolean fallen, boolean beingRevived, float timeLeftFraction, float timeLeftSeconds, double overhealPercentage) {
            this.fallen = fallen;
            this.beingRevived = beingRevived;
            this.timeLeftFraction = timeLeftFraction;
            this.timeLeftSeconds = timeLeftSeconds;
            this.overhealPercentage = overhealPercentage;
        }
    }

    public final Map<UUID, Entry> statusMap;

    public S2CTeamReviveMeStatusPacket(Map<UUID, Entry> statusMap) {
        // A null map becomes an empty HashMap. An empty packet still encodes its zero count and
        // changes nothing on the client.
        this.statusMap = statusMap != null ? statusMap : new HashMap<>();
    }

    public static void encode(S2CTeamReviveMeStatusPacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.statusMap.size());
        for (Map.Entry<UUID, Entry> e : pkt.statusMap.entrySet()) {
            UUID uuid = e.getKey();
            Entry v = e.getValue();
            // Each entry is written as the UUID, two booleans, two 4-byte floats and an 8-byte
            // double, so 18 bytes follow the UUID. decode must read them in this exact order.
            buf.m_130077_(uuid);
            buf.writeBoolean(v.fallen);
            buf.writeBoolean(v.beingRevived);
            buf.writeFloat(v.timeLeftFraction);
            buf.writeFloat(v.timeLeftSeconds);
            buf.writeDouble(v.overhealPercentage);
        }
    }

    public static S2CTeamReviveMeStatusPacket decode(FriendlyByteBuf buf) {
        int n = buf.m_130242_();
        Map<UUID, Entry> map = new HashMap<>();
        for (int i = 0; i < n; i++) {
            UUID uuid = buf.m_130259_();
            boolean fallen = buf.readBoolean();
            boolean beingRevived = buf.readBoolean();
            float fraction = buf.readFloat();
            float seconds = buf.readFloat();
            double overheal = buf.readDouble();
            // A repeated UUID would overwrite the earlier entry, but encode writes from a map, so
            // each UUID appears once.
            map.put(uuid, new Entry(fallen, beingRevived, fraction, seconds, overheal));
        }
        return new S2CTeamReviveMeStatusPacket(map);
    }

    public static void handle(S2CTeamReviveMeStatusPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // Only puts the entries present in the packet. UUIDs missing from this packet are not
            // removed or reset by this handler.
            for (Map.Entry<UUID, Entry> e : pkt.statusMap.entrySet()) {
                UUID uuid = e.getKey();
                Entry v = e.getValue();
                ReviveMeTeamStatusClient.put(
                        uuid,
                        v.fallen,
                        v.beingRevived,
                        v.timeLeftFraction,
                        v.timeLeftSeconds,
                        v.overhealPercentage
                );
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
