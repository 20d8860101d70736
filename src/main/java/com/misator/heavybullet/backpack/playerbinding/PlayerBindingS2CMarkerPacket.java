/*
 * Carries a bound-backpack marker update from the server to one client. send builds a packet for a
 * single player, and encode and decode move it through the buffer in a fixed field order. handle
 * runs on the client: it turns the dimension id back into a level key, then asks the JourneyMap
 * plugin to show the marker or remove it.
 */
package com.misator.heavybullet.backpack.playerbinding;

import com.misator.heavybullet.network.NetworkHandler;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Packet from server to client to update/remove the bound backpack marker in JourneyMap
 */
public class PlayerBindingS2CMarkerPacket {
    private final UUID owner;
    private final boolean active;
    private final long posLong;
    private final String dimId;

    public PlayerBindingS2CMarkerPacket(UUID owner, boolean active, long posLong, String dimId) {
        this.owner = owner;
        this.active = active;
        this.posLong = posLong;
        this.dimId = dimId;
    }

    public static void encode(PlayerBindingS2CMarkerPacket pkt, FriendlyByteBuf buf) {
        buf.m_130077_(pkt.owner);
        buf.writeBoolean(pkt.active);
        // The field order here must match decode exactly. A null dimension id is sent as the
        // overworld, and the position is written only when active, so an inactive packet carries
        // no position.
        buf.m_130070_(pkt.dimId != null ? pkt.dimId : "minecraft:overworld");
        if (pkt.active) buf.writeLong(pkt.posLong);
    }

    public static PlayerBindingS2CMarkerPacket decode(FriendlyByteBuf buf) {
        UUID owner = buf.m_130259_();
        boolean active = buf.readBoolean();
        // Reads at most 256 characters for the dimension id; inactive packets keep the position at
        // 0.
        String dimId = buf.m_130136_(256);
        long pos = 0L;
        if (active) pos = buf.readLong();
        return new PlayerBindingS2CMarkerPacket(owner, active, pos, dimId);
    }

    public static void handle(PlayerBindingS2CMarkerPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // The marker work is queued onto the client's main thread instead of running on the
        // network thread.
        ctx.get().enqueueWork(() -> {
            ResourceLocation rl = new ResourceLocation(pkt.dimId);
            ResourceKey<Level> dimKey = ResourceKey.m_135785_(Registries.f_256858_, rl);
            if (pkt.active) {
                PlayerBindingJourneyMapPlugin.showBoundBackpackMarker(pkt.owner, BlockPos.m_122022_(pkt.posLong), dimKey);
            } else {
                PlayerBindingJourneyMapPlugin.removeBoundBackpackMarker(pkt.owner, dimKey);
            }
        });
        ctx.get().setPacketHandled(true);
    }

    public static void send(ServerPlayer player, UUID owner, BlockPos pos, boolean active, ResourceKey<Level> dim) {
        // A null position becomes 0, which only fits inactive packets since their position is
        // never written; dim must be non-null because its location is read.
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new PlayerBindingS2CMarkerPacket(owner, active, pos != null ? pos.m_121878_() : 0L, dim.m_135782_().toString()));
    }
}
