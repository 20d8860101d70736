/*
 * Sends the server's hook launcher active and pulling flags to the client, where
 * HookLauncherClientState.applyServerSync applies them on the client thread. The two booleans
 * travel with active first, so encode and decode must change together.
 */
package com.misator.heavybullet.network.hooklauncher;

import com.misator.heavybullet.client.hooklauncher.HookLauncherClientState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public final class S2CHookLauncherStatePacket {
    private final boolean active;
    private final boolean pulling;

    public S2CHookLauncherStatePacket(boolean active, boolean pulling) {
        this.active = active;
        this.pulling = pulling;
    }

    public static void encode(S2CHookLauncherStatePacket pkt, FriendlyByteBuf buf) {
        buf.writeBoolean(pkt.active);
        buf.writeBoolean(pkt.pulling);
    }

    public static S2CHookLauncherStatePacket decode(FriendlyByteBuf buf) {
        boolean a = buf.readBoolean();
        boolean p = buf.readBoolean();
        return new S2CHookLauncherStatePacket(a, p);
    }

    public static void handle(S2CHookLauncherStatePacket pkt, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            // Packets travelling in any direction other than server to client are ignored.
            if (ctx.getDirection() != NetworkDirection.PLAY_TO_CLIENT) return;
            // The nested supplier passed to DistExecutor.unsafeRunWhenOn runs the
            // HookLauncherClientState call only on the client dist.
            DistExecutor.unsafeRunWhenOn(
                    Dist.CLIENT,
                    () -> () -> HookLauncherClientState.applyServerSync(pkt.active, pkt.pulling)
            );
        });
        ctx.setPacketHandled(true);
    }
}
