/*
 * Sends one pair of pseudo-id and angle in radians from server to client and stores it in
 * SlewingDriveTorqueAngleClientCache on the main thread. On the wire it is a fixed 8-byte long
 * followed by an 8-byte double, 16 bytes in all.
 */
package com.misator.heavybullet.network;

import com.misator.heavybullet.slewingdrive.client.SlewingDriveTorqueAngleClientCache;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class S2CSlewingDriveTorqueAnglePacket {
    public final long pseudoId;
    public final double angleRad;

    public S2CSlewingDriveTorqueAnglePacket(long pseudoId, double angleRad) {
        this.pseudoId = pseudoId;
        this.angleRad = angleRad;
    }

    public static void encode(S2CSlewingDriveTorqueAnglePacket msg, FriendlyByteBuf buf) {
        buf.writeLong(msg.pseudoId);
        buf.writeDouble(msg.angleRad);
    }

    public static S2CSlewingDriveTorqueAnglePacket decode(FriendlyByteBuf buf) {
        // Reads the long and then the double, matching encode; swapping them would corrupt both
        // values.
        long id = buf.readLong();
        double angle = buf.readDouble();
        return new S2CSlewingDriveTorqueAnglePacket(id, angle);
    }

    // Ignores a zero id and non-finite angles
    public static void handle(S2CSlewingDriveTorqueAnglePacket msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        // The checks run inside the queued work, so a rejected packet is still marked handled
        // below.
        ctx.enqueueWork(() -> {
            if (msg.pseudoId == 0) return;
            if (!Double.isFinite(msg.angleRad)) return;
            SlewingDriveTorqueAngleClientCache.put(msg.pseudoId, msg.angleRad);
        });
        ctx.setPacketHandled(true);
    }
}
