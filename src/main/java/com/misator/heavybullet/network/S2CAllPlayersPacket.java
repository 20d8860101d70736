/*
 * Sends a map of player name to UUID from server to client and, on the client only, passes it to
 * ClientPacketHandlers.onAllPlayers on the main thread. decode builds a LinkedHashMap, so the
 * client keeps the order the entries were written in.
 */
package com.misator.heavybullet.network;

import com.misator.heavybullet.network.client.ClientPacketHandlers;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The online players' names and UUIDs, in the server's order, for the teams screen.
 */
public class S2CAllPlayersPacket {
    public final Map<String, UUID> playerNames;

    public S2CAllPlayersPacket(Map<String, UUID> playerNames) {
        // A null map becomes an empty one, so encode writes a count of 0 and no pairs.
        this.playerNames = playerNames != null ? playerNames : new LinkedHashMap<>();
    }

    public static void encode(S2CAllPlayersPacket pkt, FriendlyByteBuf buf) {
        // The count goes first so decode knows how many name and UUID pairs follow.
        buf.m_130130_(pkt.playerNames.size());
        for (Map.Entry<String, UUID> e : pkt.playerNames.entrySet()) {
            buf.m_130070_(e.getKey());
            buf.m_130077_(e.getValue());
        }
    }

    public static S2CAllPlayersPacket decode(FriendlyByteBuf buf) {
        int n = buf.m_130242_();
        Map<String, UUID> names = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            String name = buf.m_130277_();
            // A repeated name overwrites the earlier UUID, so the decoded map can hold fewer than
            // n entries.
            names.put(name, buf.m_130259_());
        }
        return new S2CAllPlayersPacket(names);
    }

    public static void handle(S2CAllPlayersPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // DistExecutor runs this only on a client, and the nested supplier keeps
        // ClientPacketHandlers from being loaded on a dedicated server.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandlers.onAllPlayers(pkt)));
        ctx.get().setPacketHandled(true);
    }
}
