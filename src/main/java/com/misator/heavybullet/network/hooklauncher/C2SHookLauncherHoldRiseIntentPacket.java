/*
 * Carries one boolean from client to server saying whether the player holds rise, and stores it on
 * the server thread with HookLauncherState.setHoldRiseIntent. encode and decode must keep writing
 * and reading that single boolean in the same way.
 */
package com.misator.heavybullet.network.hooklauncher;

import com.misator.heavybullet.hooklauncher.HookLauncherState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public class C2SHookLauncherHoldRiseIntentPacket {
    private final boolean rising;

    public C2SHookLauncherHoldRiseIntentPacket(boolean rising) {
        this.rising = rising;
    }

    public static void encode(C2SHookLauncherHoldRiseIntentPacket pkt, FriendlyByteBuf buf) {
        buf.writeBoolean(pkt.rising);
    }

    public static C2SHookLauncherHoldRiseIntentPacket decode(FriendlyByteBuf buf) {
        return new C2SHookLauncherHoldRiseIntentPacket(buf.readBoolean());
    }

    public static void handle(C2SHookLauncherHoldRiseIntentPacket pkt, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            // Packets not travelling client to server, and any without a sending player, are
            // dropped.
            if (ctx.getDirection() != NetworkDirection.PLAY_TO_SERVER) return;
            ServerPlayer sp = ctx.getSender();
            if (sp == null) return;

            // Меняем только намерение подъёма
            HookLauncherState.setHoldRiseIntent(sp, pkt.rising);
        });
        // Marked handled at once, before the queued work has run.
        ctx.setPacketHandled(true);
    }
}
