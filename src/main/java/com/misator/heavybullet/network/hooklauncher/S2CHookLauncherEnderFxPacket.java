/*
 * Sends the start and end points of a teleport to the client, which queues an effect through
 * HookLauncherEnderFxClient.queue on its main thread. Each point goes through writeVec and readVec
 * as three doubles, old position first.
 */
package com.misator.heavybullet.network.hooklauncher;

import com.misator.heavybullet.client.hooklauncher.fx.HookLauncherEnderFxClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The old and new positions of an ender teleport, for the client's effect.
 */
public class S2CHookLauncherEnderFxPacket {
    public final Vec3 oldPos;
    public final Vec3 newPos;

    public S2CHookLauncherEnderFxPacket(Vec3 oldPos, Vec3 newPos) {
        this.oldPos = oldPos;
        this.newPos = newPos;
    }

    public static void encode(S2CHookLauncherEnderFxPacket pkt, FriendlyByteBuf buf) {
        writeVec(buf, pkt.oldPos);
        writeVec(buf, pkt.newPos);
    }

    public static S2CHookLauncherEnderFxPacket decode(FriendlyByteBuf buf) {
        // The old position is read into a local first, so it stays ahead of the new one just as
        // encode wrote them.
        Vec3 from = readVec(buf);
        return new S2CHookLauncherEnderFxPacket(from, readVec(buf));
    }

    /**
     * writeVec and readVec must stay mirror images: three doubles per vector, 24 bytes, 48 bytes
     * for the whole packet.
     */
    private static void writeVec(FriendlyByteBuf buf, Vec3 v) {
        buf.writeDouble(v.f_82479_);
        buf.writeDouble(v.f_82480_);
        buf.writeDouble(v.f_82481_);
    }

    private static Vec3 readVec(FriendlyByteBuf buf) {
        return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    public static void handle(S2CHookLauncherEnderFxPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // The effect is queued on the main thread and only on the client dist.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> HookLauncherEnderFxClient.queue(pkt.oldPos, pkt.newPos)));
        ctx.get().setPacketHandled(true);
    }
}
