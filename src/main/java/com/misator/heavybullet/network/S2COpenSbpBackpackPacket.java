/*
 * Carries a handler name, identifier and slot index from server to client and, on the client's
 * main thread, passes them to SbpBackpackOpenClient.openBackpackInSlot. encode and decode must
 * keep the same field order, two strings then an int, because the buffer holds no field tags.
 */
package com.misator.heavybullet.network;

import com.misator.heavybullet.client.sbp.SbpBackpackOpenClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

/**
 * S2C: re-open the SBP backpack that was just picked up, at its inventory handler, identifier and
 * slot.
 */
public class S2COpenSbpBackpackPacket {
    private final String handlerName;
    private final String identifier;
    private final int slotIndex;

    public S2COpenSbpBackpackPacket(String handlerName, String identifier, int slotIndex) {
        // Null names become empty strings, so encode always has a non-null value to write and the
        // client never receives null for either field.
        this.handlerName = handlerName != null ? handlerName : "";
        this.identifier = identifier != null ? identifier : "";
        this.slotIndex = slotIndex;
    }

    public static void encode(S2COpenSbpBackpackPacket pkt, FriendlyByteBuf buf) {
        buf.m_130070_(pkt.handlerName);
        buf.m_130070_(pkt.identifier);
        buf.writeInt(pkt.slotIndex);
    }

    public static S2COpenSbpBackpackPacket decode(FriendlyByteBuf buf) {
        String handlerName = buf.m_130277_();
        String identifier = buf.m_130277_();
        int slotIndex = buf.readInt();
        return new S2COpenSbpBackpackPacket(handlerName, identifier, slotIndex);
    }

    public static void handle(S2COpenSbpBackpackPacket pkt, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            // Work that did not arrive server-to-client is dropped; DistExecutor then keeps the
            // client-only opener class from being touched on a dedicated server.
            if (ctx.getDirection() != NetworkDirection.PLAY_TO_CLIENT) return;
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                SbpBackpackOpenClient.openBackpackInSlot(pkt.handlerName, pkt.identifier, pkt.slotIndex);
            });
        });
        // Marked handled at once, while the queued work runs later on the main thread.
        ctx.setPacketHandled(true);
    }
}
