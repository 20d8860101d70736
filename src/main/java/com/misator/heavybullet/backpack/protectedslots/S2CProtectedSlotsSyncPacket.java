/*
 * Carries a list of selector strings from the server to one player. sendTo wraps them in a packet
 * on NetworkHandler.CHANNEL. encode writes a count and then each string, decode reads them back in
 * the same order, and handle passes them to ProtectedSlotsClientState.
 */
package com.misator.heavybullet.backpack.protectedslots;

import com.misator.heavybullet.network.NetworkHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Server -> Client: sends active Protected Slots selectors to the player.
 */
public class S2CProtectedSlotsSyncPacket {

    /**
     * The constructor copies the given collection, so later changes to the caller's set do not
     * alter a packet already built. A null collection gives an empty list.
     */
    private final List<String> selectors = new ArrayList<>();

    public S2CProtectedSlotsSyncPacket(Collection<String> selectors) {
        if (selectors != null) this.selectors.addAll(selectors);
    }

    public static void sendTo(ServerPlayer player, Collection<String> selectors) {
        NetworkHandler.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new S2CProtectedSlotsSyncPacket(selectors)
        );
    }

    public static void encode(S2CProtectedSlotsSyncPacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.selectors.size());
        for (String s : pkt.selectors) {
            // A null is written as an empty string, so the count written above still matches the
            // number of strings decode reads.
            buf.m_130070_(s == null ? "" : s);
        }
    }

    public static S2CProtectedSlotsSyncPacket decode(FriendlyByteBuf buf) {
        int n = buf.m_130242_();
        List<String> list = new ArrayList<>(Math.max(0, n));
        for (int i = 0; i < n; i++) {
            list.add(buf.m_130136_(32767));
        }
        return new S2CProtectedSlotsSyncPacket(list);
    }

    public static void handle(S2CProtectedSlotsSyncPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // enqueueWork defers the client-state update to the game's main thread, while the packet
        // is marked handled at once.
        ctx.get().enqueueWork(() -> {
            ProtectedSlotsClientState.updateFromSelectors(pkt.selectors);
        });
        ctx.get().setPacketHandled(true);
    }
}
