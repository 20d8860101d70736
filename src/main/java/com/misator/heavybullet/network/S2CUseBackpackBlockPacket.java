/*
 * Tells the client to use the backpack block at a position, handing that position to
 * BackpackBlockUseClient.request on the client's main thread. The position is the packet's only
 * payload, and it is acted on only for server-to-client delivery.
 */
package com.misator.heavybullet.network;

import com.misator.heavybullet.client.sbp.BackpackBlockUseClient;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

/**
 * S2C: open the backpack block that was just placed at pos, as if the player had used it.
 */
public class S2CUseBackpackBlockPacket {
    private final BlockPos pos;

    public S2CUseBackpackBlockPacket(BlockPos pos) {
        this.pos = pos;
    }

    public static void encode(S2CUseBackpackBlockPacket pkt, FriendlyByteBuf buf) {
        // The position is the whole payload; decode must read it back with the matching buffer
        // call.
        buf.m_130064_(pkt.pos);
    }

    public static S2CUseBackpackBlockPacket decode(FriendlyByteBuf buf) {
        return new S2CUseBackpackBlockPacket(buf.m_130135_());
    }

    public static void handle(S2CUseBackpackBlockPacket pkt, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            // A packet arriving in any other direction is ignored without touching client code.
            if (ctx.getDirection() != NetworkDirection.PLAY_TO_CLIENT) return;
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                BackpackBlockUseClient.request(pkt.pos);
            });
        });
        ctx.setPacketHandled(true);
    }
}
