/*
 * Sends a missile entity's id and new target point to the client, where
 * ClientPacketHandlers.onUpdateMissileTarget applies it on the main thread. On the wire it is an
 * int id followed by three doubles.
 */
package com.misator.heavybullet.network;

import com.misator.heavybullet.network.client.ClientPacketHandlers;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The new target of a tracked missile, by its entity id.
 */
public class S2CUpdateMissileTargetPacket {
    private final int entityId;
    private final Vec3 target;

    public S2CUpdateMissileTargetPacket(int entityId, Vec3 target) {
        this.entityId = entityId;
        this.target = target;
    }

    public int getEntityId() {
        return entityId;
    }

    public Vec3 getTarget() {
        return target;
    }

    public static void encode(S2CUpdateMissileTargetPacket msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.entityId);
        // The target must be non-null here; its three coordinates are written in the order decode
        // reads them back.
        buf.writeDouble(msg.target.f_82479_);
        buf.writeDouble(msg.target.f_82480_);
        buf.writeDouble(msg.target.f_82481_);
    }

    public static S2CUpdateMissileTargetPacket decode(FriendlyByteBuf buf) {
        int id = buf.readInt();
        // Java evaluates constructor arguments left to right, so the three reads rebuild the
        // coordinates in their written order.
        return new S2CUpdateMissileTargetPacket(id, new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()));
    }

    public static void handle(S2CUpdateMissileTargetPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // unsafeRunWhenOn runs the client handler only on the client dist, so its class is not
        // loaded on a server.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandlers.onUpdateMissileTarget(msg)));
        ctx.get().setPacketHandled(true);
    }
}
