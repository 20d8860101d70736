/*
 * Sends one player the ship repairer's blueprint slot stack, and on the client stores it in
 * ShipRepairerBlueprintClientCache. S2CStartPBPreviewPacket reads that cache when it picks the
 * stack to preview.
 */
package com.misator.heavybullet.shiprepairer;

import com.misator.heavybullet.network.NetworkHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class S2CSyncShipRepairerBlueprintSlotPacket {
    private final ItemStack blueprintStack;

    public S2CSyncShipRepairerBlueprintSlotPacket(ItemStack blueprintStack) {
        // A null stack becomes the empty stack; otherwise a copy is kept, so later changes to the
        // server's stack do not alter the packet.
        this.blueprintStack = blueprintStack == null ? ItemStack.f_41583_ : blueprintStack.m_41777_();
    }

    public static void send(ServerPlayer player, ItemStack stack) {
        if (player == null) return;
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new S2CSyncShipRepairerBlueprintSlotPacket(stack));
    }

    public static void encode(S2CSyncShipRepairerBlueprintSlotPacket pkt, FriendlyByteBuf buf) {
        buf.m_130055_(pkt.blueprintStack);
    }

    public static S2CSyncShipRepairerBlueprintSlotPacket decode(FriendlyByteBuf buf) {
        return new S2CSyncShipRepairerBlueprintSlotPacket(buf.m_130267_());
    }

    public static void handle(S2CSyncShipRepairerBlueprintSlotPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // The cache is replaced on the client main thread, not on the network thread.
        ctx.get().enqueueWork(() -> ShipRepairerBlueprintClientCache.set(pkt.blueprintStack));
        ctx.get().setPacketHandled(true);
    }
}
