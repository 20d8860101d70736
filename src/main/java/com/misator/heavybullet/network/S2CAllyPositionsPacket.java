/*
 * Sends a map of teammate UUID to dimension and x, y, z from server to client, where
 * ClientPacketHandlers.onAllyPositions gets it on the main thread. decode fills a HashMap, so the
 * client sees no set order among teammates.
 */
package com.misator.heavybullet.network;

import com.misator.heavybullet.network.client.ClientPacketHandlers;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Positions of a viewer's online teammates, each with its dimension.
 */
public class S2CAllyPositionsPacket {
    /**
     * One teammate's dimension and coordinates; the dimension crosses the wire as its string form.
     */
    public static class Entry {
        public final ResourceLocation dimension;
        public final double x;
        public final double y;
        public final double z;

        public Entry(ResourceLocation dimension, double x, double y, double z) {
            this.dimension = dimension;
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    public final Map<UUID, Entry> positions;

    public S2CAllyPositionsPacket(Map<UUID, Entry> positions) {
        // A null map becomes an empty one, so encode writes a count of 0.
        this.positions = positions != null ? positions : new HashMap<>();
    }

    public static void encode(S2CAllyPositionsPacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.positions.size());
        for (Map.Entry<UUID, Entry> e : pkt.positions.entrySet()) {
            buf.m_130077_(e.getKey());
            // Each entry is written as UUID, dimension string, then x, y and z as doubles; decode
            // must read the same order.
            buf.m_130070_(e.getValue().dimension.toString());
            buf.writeDouble(e.getValue().x);
            buf.writeDouble(e.getValue().y);
            buf.writeDouble(e.getValue().z);
        }
    }

    public static S2CAllyPositionsPacket decode(FriendlyByteBuf buf) {
        int n = buf.m_130242_();
        Map<UUID, Entry> positions = new HashMap<>();
        for (int i = 0; i < n; i++) {
            UUID id = buf.m_130259_();
            ResourceLocation dim = new ResourceLocation(buf.m_130277_());
            // Java evaluates arguments left to right, so the three readDouble calls fill x, y and
            // z in the order they were written.
            positions.put(id, new Entry(dim, buf.readDouble(), buf.readDouble(), buf.readDouble()));
        }
        return new S2CAllyPositionsPacket(positions);
    }

    public static void handle(S2CAllyPositionsPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // DistExecutor runs this only on a client, and the nested supplier keeps
        // ClientPacketHandlers from being loaded on a dedicated server.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandlers.onAllyPositions(pkt)));
        ctx.get().setPacketHandled(true);
    }
}
