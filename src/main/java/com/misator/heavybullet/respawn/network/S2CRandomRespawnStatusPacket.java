/*
 * Sends a translation key and a list of string arguments from the server to one player. On the
 * client it builds a translated message and shows it with m_5661_ and the flag true. encode writes
 * the key, then the argument count, then each argument, and decode reads them back in the same
 * order. Only zero to three arguments are applied, and larger lists show the bare key.
 */
package com.misator.heavybullet.respawn.network;

import com.misator.heavybullet.network.NetworkHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Sends localized status/error messages to the player's actionbar in a consistent way.
 * All messages are translation-keyed and localized on the client.
 */
public class S2CRandomRespawnStatusPacket {

    /**
     * Never null, because the constructor replaces null with an empty string.
     */
    private final String key;
    /**
     * Never null, and holds a copy, so later changes to the caller's list do not reach the packet.
     */
    private final List<String> args;

    public S2CRandomRespawnStatusPacket(String key, List<String> args) {
        this.key = key == null ? "" : key;
        this.args = args == null ? List.of() : new ArrayList<>(args);
    }

    /**
     * Does nothing for a null player, and null arguments are sent as empty strings so encode never
     * sees null.
     */
    public static void send(ServerPlayer player, String key, String... args) {
        if (player == null) return;
        List<String> list = new ArrayList<>();
        if (args != null) {
            for (String a : args) {
                list.add(a == null ? "" : a);
            }
        }
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new S2CRandomRespawnStatusPacket(key, list));
    }

    public static void encode(S2CRandomRespawnStatusPacket pkt, FriendlyByteBuf buf) {
        // Every string is written and read with the same Short.MAX_VALUE limit on both sides.
        buf.m_130072_(pkt.key, Short.MAX_VALUE);
        buf.m_130130_(pkt.args.size());
        for (String s : pkt.args) {
            buf.m_130072_(s == null ? "" : s, Short.MAX_VALUE);
        }
    }

    public static S2CRandomRespawnStatusPacket decode(FriendlyByteBuf buf) {
        String key = buf.m_130136_(Short.MAX_VALUE);
        int n = buf.m_130242_();
        // Math.max guards the capacity against a negative count, and with such a count the loop
        // does not run, so the list stays empty.
        List<String> args = new ArrayList<>(Math.max(0, n));
        for (int i = 0; i < n; i++) {
            args.add(buf.m_130136_(Short.MAX_VALUE));
        }
        return new S2CRandomRespawnStatusPacket(key, args);
    }

    @SuppressWarnings("resource")
	public static void handle(S2CRandomRespawnStatusPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // The work is queued onto the client thread and skipped when no player exists.
        ctx.get().enqueueWork(() -> {
            Minecraft mc = Minecraft.m_91087_();
            if (mc == null || mc.f_91074_ == null) return;

            Component msg;
            int n = pkt.args.size();
            // Only one to three arguments are passed through, so a list with four or more shows
            // the key without arguments.
            if (n == 0) {
                msg = Component.m_237115_(pkt.key);
            } else if (n == 1) {
                msg = Component.m_237110_(pkt.key, pkt.args.get(0));
            } else if (n == 2) {
                msg = Component.m_237110_(pkt.key, pkt.args.get(0), pkt.args.get(1));
            } else if (n == 3) {
                msg = Component.m_237110_(pkt.key, pkt.args.get(0), pkt.args.get(1), pkt.args.get(2));
            } else {
                msg = Component.m_237115_(pkt.key);
            }

            mc.f_91074_.m_5661_(msg, true);
        });
        // Marked as handled right away, even though the message itself is shown later by the
        // queued task.
        ctx.get().setPacketHandled(true);
    }
}
