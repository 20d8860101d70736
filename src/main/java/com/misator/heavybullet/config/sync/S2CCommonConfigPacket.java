/*
 * Carries two ints, max energy and the SBP upgrade slots bonus, from server to client and stores
 * them in CommonConfigSync when they arrive. Encode and decode must keep the same order, maxEnergy
 * then the bonus, because the buffer carries no field tags.
 */
package com.misator.heavybullet.config.sync;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

/**
 * Network packet that sends selected common config values from server to client so the client GUI/logic
 * can mirror server-authoritative settings (e.g. battery energy capacity).
 */
public class S2CCommonConfigPacket {

    private final int maxEnergy;
    private final int sbpUpgradeSlotsBonus;

    public S2CCommonConfigPacket(int maxEnergy, int sbpUpgradeSlotsBonus) {
        this.maxEnergy = maxEnergy;
        this.sbpUpgradeSlotsBonus = sbpUpgradeSlotsBonus;
    }

    public static void encode(S2CCommonConfigPacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.maxEnergy);
        buf.m_130130_(pkt.sbpUpgradeSlotsBonus);
    }

    public static S2CCommonConfigPacket decode(FriendlyByteBuf buf) {
        int maxEnergy = buf.m_130242_();
        int sbp = buf.m_130242_();
        return new S2CCommonConfigPacket(maxEnergy, sbp);
    }

    public static void handle(S2CCommonConfigPacket pkt, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        // The apply step is queued onto the main thread instead of running on the network thread.
        ctx.enqueueWork(() -> {
            // A packet arriving in any other direction is dropped without touching the cached
            // values.
            if (ctx.getDirection() != NetworkDirection.PLAY_TO_CLIENT) return;
            // The values are clamped to at least zero inside applyServerValues.
            CommonConfigSync.applyServerValues(pkt.maxEnergy, pkt.sbpUpgradeSlotsBonus);
        });
        ctx.setPacketHandled(true);
    }
}
