/*
 * Carries the client's hoist input to the server: a direction and a detach flag. The fields go
 * over the wire as an int followed by a boolean. On the server, handle runs on the main thread
 * through enqueueWork, drops packets without a sender, limits the direction and passes both values
 * to AutoHoistClimbManager.handleControl.
 */
package com.misator.heavybullet.autohoist;

import com.misator.heavybullet.network.NetworkHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class C2SAutoHoistControlPacket {
    private final int dir; // clamped to -1..1 on the server
    private final boolean detach;

    public C2SAutoHoistControlPacket(int dir, boolean detach) {
        this.dir = dir;
        this.detach = detach;
    }
    public static void send(int dir, boolean detach) {
        NetworkHandler.CHANNEL.sendToServer(new C2SAutoHoistControlPacket(dir, detach));
    }
    public static void encode(C2SAutoHoistControlPacket pkt, FriendlyByteBuf buf) {
        buf.writeInt(pkt.dir);
        buf.writeBoolean(pkt.detach);
    }
    public static C2SAutoHoistControlPacket decode(FriendlyByteBuf buf) {
        return new C2SAutoHoistControlPacket(buf.readInt(), buf.readBoolean());
    }
    public static void handle(C2SAutoHoistControlPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp == null) return;
            int d = pkt.dir;
            // Any out-of-range value is pinned to the nearest end, so a sent 5 becomes 1, -3
            // becomes -1, and 0 passes through unchanged.
            if (d > 1) d = 1; if (d < -1) d = -1;
            AutoHoistClimbManager.handleControl(sp, d, pkt.detach);
        });
        ctx.get().setPacketHandled(true);
    }
}
