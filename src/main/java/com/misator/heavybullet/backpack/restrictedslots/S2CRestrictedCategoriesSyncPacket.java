/*
 * Sends one player the set of disabled restricted categories as a single int bitmask, and on the
 * client passes that mask to RestrictedCategoriesClientState.update. Bit n is set when the
 * category with ordinal n is disabled.
 */
package com.misator.heavybullet.backpack.restrictedslots;

import com.misator.heavybullet.network.NetworkHandler;

import java.util.EnumSet;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class S2CRestrictedCategoriesSyncPacket {
    private final int bitmask;

    public S2CRestrictedCategoriesSyncPacket(int bitmask) {
        this.bitmask = bitmask;
    }

    public static void send(ServerPlayer player, EnumSet<RestrictedCategoriesToggleManager.Category> disabled) {
        int mask = 0;
        for (RestrictedCategoriesToggleManager.Category c : disabled) {
            // Example: disabling ordinals 0 and 2 gives 1 | 4 = 5; the scheme holds only while
            // every ordinal is below 32, since Java masks int shift counts to five bits.
            mask |= (1 << c.ordinal());
        }
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new S2CRestrictedCategoriesSyncPacket(mask));
    }

    public static void encode(S2CRestrictedCategoriesSyncPacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.bitmask);
    }

    public static S2CRestrictedCategoriesSyncPacket decode(FriendlyByteBuf buf) {
        return new S2CRestrictedCategoriesSyncPacket(buf.m_130242_());
    }

    public static void handle(S2CRestrictedCategoriesSyncPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // enqueueWork runs the state update on the client's main thread rather than the network
        // thread that delivered the packet.
        ctx.get().enqueueWork(() -> RestrictedCategoriesClientState.update(pkt.bitmask));
        ctx.get().setPacketHandled(true);
    }
}
