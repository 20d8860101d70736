/*
 * Client-to-server message carrying one int slot index. On the server work queue, and only when a
 * sending player exists, the index is passed unchanged to
 * DockyardUpgradeLogic.handlePreviewOrBuildClick. No range check is made here.
 */
package com.misator.heavybullet.network;

import com.misator.heavybullet.backpack.dockyard.DockyardUpgradeLogic;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class C2SDockyardBlueprintPreviewButtonPacket {
    private final int slotIndex;

    public C2SDockyardBlueprintPreviewButtonPacket(int slotIndex) {
        this.slotIndex = slotIndex;
    }

    /**
     * The single int is written and read in the same order on both sides.
     */
    public static void encode(C2SDockyardBlueprintPreviewButtonPacket pkt, FriendlyByteBuf buf) {
        buf.writeInt(pkt.slotIndex);
    }

    public static C2SDockyardBlueprintPreviewButtonPacket decode(FriendlyByteBuf buf) {
        return new C2SDockyardBlueprintPreviewButtonPacket(buf.readInt());
    }

    public static void handle(C2SDockyardBlueprintPreviewButtonPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            DockyardUpgradeLogic.handlePreviewOrBuildClick(player, pkt.slotIndex);
        });
        ctx.get().setPacketHandled(true);
    }
}
