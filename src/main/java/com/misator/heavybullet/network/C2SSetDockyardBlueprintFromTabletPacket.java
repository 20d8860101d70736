/*
 * Writes the blueprint a player picked on the tablet into Dockyard slot 0 or 1. The packet carries
 * the slot, a screen mode integer, the blueprint name and an optional owner UUID. handle checks
 * the slot range and the name, then finds the open Dockyard wrapper. It passes the trimmed name to
 * PBBlueprintStackService.createFromTabletMode, overwrites the slot with the result and syncs both
 * slots to the client. No click throttle applies here.
 */
package com.misator.heavybullet.network;

import com.misator.heavybullet.backpack.dockyard.DockyardUpgradeLogic;
import com.misator.heavybullet.backpack.dockyard.DockyardUpgradeWrapper;
import com.misator.heavybullet.portableblueprints.PBBlueprintStackService;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** Riempie lo slot (0/1) del Dockyard con il blueprint scelto nel tablet. */
public class C2SSetDockyardBlueprintFromTabletPacket {

    private final int slot;
    /**
     * Passed unchanged to createFromTabletMode, which decides what each value selects; it is not
     * range-checked in this class.
     */
    private final int modeScreen;
    private final String nome;
    private final UUID bpOwner;

    public C2SSetDockyardBlueprintFromTabletPacket(int slot, int modeScreen, String nome, UUID bpOwner) {
        this.slot = slot;
        this.modeScreen = modeScreen;
        // A null name becomes "" so encode always has a string to write; handle then rejects it as
        // blank.
        this.nome = nome == null ? "" : nome;
        this.bpOwner = bpOwner;
    }

    public static void encode(C2SSetDockyardBlueprintFromTabletPacket pkt, FriendlyByteBuf buf) {
        buf.writeInt(pkt.slot);
        buf.writeInt(pkt.modeScreen);
        // The 256 limit must stay equal to the one in decode for the name to round-trip.
        buf.m_130072_(pkt.nome, 256);
        // The presence flag precedes the optional UUID. decode reads the flag first and the UUID
        // only when it is true, so field order must match on both sides.
        buf.writeBoolean(pkt.bpOwner != null);
        if (pkt.bpOwner != null) buf.m_130077_(pkt.bpOwner);
    }

    public static C2SSetDockyardBlueprintFromTabletPacket decode(FriendlyByteBuf buf) {
        int slot = buf.readInt();
        int mode = buf.readInt();
        String nome = buf.m_130136_(256);
        UUID owner = buf.readBoolean() ? buf.m_130259_() : null;
        return new C2SSetDockyardBlueprintFromTabletPacket(slot, mode, nome, owner);
    }

    public static void handle(C2SSetDockyardBlueprintFromTabletPacket pkt, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;

            if (pkt.slot < 0 || pkt.slot > 1) return;
            if (pkt.nome == null || pkt.nome.isBlank()) return;

            DockyardUpgradeWrapper wrapper = DockyardUpgradeLogic.findOpenDockyardWrapper(player);
            if (wrapper == null) return;

            IItemHandler inv = wrapper.getBlueprintInv();
            if (!(inv instanceof ItemStackHandler sh)) return;

            // Trimming happens only here, so a space-padded name passes the isBlank check and is
            // then used without the padding.
            ItemStack newBp = PBBlueprintStackService.createFromTabletMode(player, pkt.modeScreen, pkt.nome.trim(), pkt.bpOwner);
            if (newBp.m_41619_()) return;

            sh.setStackInSlot(pkt.slot, newBp);

            // Sync UI slots
            NetworkHandler.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> player),
                    new S2CSyncDockyardBlueprintSlotsPacket(sh.getStackInSlot(0).m_41777_(), sh.getStackInSlot(1).m_41777_())
            );
        });
        ctx.setPacketHandled(true);
    }

}
