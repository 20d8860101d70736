/*
 * Sends the dockyard preview state to the client: which slot is ready, the time until which it
 * stays ready, and whether it is building. The client state is either set or cleared on the main
 * thread, depending on whether the slot and time are valid.
 */
package com.misator.heavybullet.network;

import com.misator.heavybullet.backpack.dockyard.DockyardPreviewClientState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * S2C: Sync dockyard preview state (which slot is READY for preview, ready-until expiry, and whether the slot is currently BUILDING).
 */
public class S2CSyncDockyardPreviewStatePacket {
    private final int readySlot;
    private final long readyUntilMs;
    private final boolean building;

    public S2CSyncDockyardPreviewStatePacket(int readySlot, long readyUntilMs, boolean building) {
        this.readySlot = readySlot;
        this.readyUntilMs = readyUntilMs;
        this.building = building;
    }

    public static void encode(S2CSyncDockyardPreviewStatePacket pkt, FriendlyByteBuf buf) {
        // A fixed int, then a long, then a boolean. decode reads them in the same order.
        buf.writeInt(pkt.readySlot);
        buf.writeLong(pkt.readyUntilMs);
        buf.writeBoolean(pkt.building);
    }

    public static S2CSyncDockyardPreviewStatePacket decode(FriendlyByteBuf buf) {
        int slot = buf.readInt();
        long until = buf.readLong();
        boolean building = buf.readBoolean();
        return new S2CSyncDockyardPreviewStatePacket(slot, until, building);
    }

    public static void handle(S2CSyncDockyardPreviewStatePacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // A negative slot or a time of zero or less means there is nothing to preview. For
            // example, slot -1 or readyUntilMs 0 clears the state, and the building flag is
            // ignored.
            if (pkt.readySlot < 0 || pkt.readyUntilMs <= 0) {
                DockyardPreviewClientState.clear();
            } else {
                // Only reached when readySlot is 0 or more and readyUntilMs is positive.
                DockyardPreviewClientState.set(pkt.readySlot, pkt.readyUntilMs, pkt.building);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
