/*
 * Sends two maps from player UUID to float, current health and max health, from server to client.
 * The client hands both maps to TeamSidebarOverlay.updateHealthMap in one call on the main thread.
 * The two maps are encoded separately, so a UUID may appear in one and not the other.
 */
package com.misator.heavybullet.network;

import com.misator.heavybullet.teams.TeamSidebarOverlay;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class S2CTeamHealthPacket {
    public final Map<UUID, Float> healthMap;
    public final Map<UUID, Float> maxHealthMap;

    public S2CTeamHealthPacket(Map<UUID, Float> healthMap, Map<UUID, Float> maxHealthMap) {
        // Null maps become empty HashMaps, so encode always has something to iterate.
        this.healthMap = healthMap != null ? healthMap : new HashMap<>();
        this.maxHealthMap = maxHealthMap != null ? maxHealthMap : new HashMap<>();
    }

    public static void encode(S2CTeamHealthPacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.healthMap.size());
        // Each entry is a UUID followed by a 4-byte float. A null value would fail when it is
        // unboxed here, so values must be non-null.
        for (Map.Entry<UUID, Float> e : pkt.healthMap.entrySet()) {
            buf.m_130077_(e.getKey());
            buf.writeFloat(e.getValue());
        }
        buf.m_130130_(pkt.maxHealthMap.size());
        for (Map.Entry<UUID, Float> e : pkt.maxHealthMap.entrySet()) {
            buf.m_130077_(e.getKey());
            buf.writeFloat(e.getValue());
        }
    }

    public static S2CTeamHealthPacket decode(FriendlyByteBuf buf) {
        // Reads the health section and then the max-health section, in the same order as encode,
        // each with its own count.
        int n = buf.m_130242_();
        Map<UUID, Float> healthMap = new HashMap<>();
        for (int i = 0; i < n; i++) {
            UUID uuid = buf.m_130259_();
            float h = buf.readFloat();
            healthMap.put(uuid, h);
        }
        int m = buf.m_130242_();
        Map<UUID, Float> maxHealthMap = new HashMap<>();
        for (int i = 0; i < m; i++) {
            UUID uuid = buf.m_130259_();
            float mh = buf.readFloat();
            maxHealthMap.put(uuid, mh);
        }
        return new S2CTeamHealthPacket(healthMap, maxHealthMap);
    }

    public static void handle(S2CTeamHealthPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // Both maps are passed together, so the overlay gets current and max values from the
            // same snapshot.
            TeamSidebarOverlay.updateHealthMap(pkt.healthMap, pkt.maxHealthMap);
        });
        ctx.get().setPacketHandled(true);
    }
}
