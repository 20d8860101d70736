/*
 * Fills Dockyard slot 0 or 1 with a portable blueprint for the slot's ship, this time stamped with
 * the blueprint's dimensions. handle resolves the ship id from the sender's Dockyard saved data
 * and fetches the ship's blueprint entry. It reads dimensions from the blueprint file when one is
 * found, keeping Dims.ZERO otherwise. It then builds an owner-bound blueprint stack, or a server
 * blueprint stack when the entry has no owner. This packet does not go through
 * DockyardUiCooldowns. The result overwrites the slot, and both slots are synced to the client.
 */
package com.misator.heavybullet.network;

import com.misator.heavybullet.backpack.dockyard.DockyardSavedData;
import com.misator.heavybullet.backpack.dockyard.DockyardUpgradeLogic;
import com.misator.heavybullet.backpack.dockyard.DockyardUpgradeWrapper;
import com.misator.heavybullet.portableblueprints.BlueprintSourceMode;
import com.misator.heavybullet.portableblueprints.PBBlueprintDimsReader;
import com.misator.heavybullet.portableblueprints.PBBlueprintFileResolver;
import com.misator.heavybullet.portableblueprints.PBBlueprintStackFactory;
import com.misator.heavybullet.shiprepairer.ShipBlueprintSavedData;

import java.io.File;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Riempie lo slot (0/1) con il Blueprint (PB) corrispondente al blueprint della nave associata,
 * usando le dimensioni lette dal file del blueprint quando disponibile.
 */
public class C2SRequestDockyardBlueprintFromShipPacket {

    /**
     * Slot index; handle ignores values outside 0..1.
     */
    private final int slot;

    public C2SRequestDockyardBlueprintFromShipPacket(int slot) {
        this.slot = slot;
    }

    public static void encode(C2SRequestDockyardBlueprintFromShipPacket pkt, FriendlyByteBuf buf) {
        buf.writeInt(pkt.slot);
    }

    public static C2SRequestDockyardBlueprintFromShipPacket decode(FriendlyByteBuf buf) {
        return new C2SRequestDockyardBlueprintFromShipPacket(buf.readInt());
    }

    public static void handle(C2SRequestDockyardBlueprintFromShipPacket pkt, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;

            int slot = pkt.slot;
            if (slot < 0 || slot > 1) return;

            DockyardUpgradeWrapper wrapper = DockyardUpgradeLogic.findOpenDockyardWrapper(player);
            if (wrapper == null) return;

            IItemHandler inv = wrapper.getBlueprintInv();
            if (!(inv instanceof ItemStackHandler sh)) return;

            ServerLevel sl = player.m_284548_();
            UUID cockpitOwnerServer = player.m_20148_();

            // Prendo lo shipId dal dockyard per lo slot (ship0/ship1) oppure dal binding.
            long shipId = resolveShipIdForSlot(sl, cockpitOwnerServer, slot);
            // 0 means no ship was found under either key, or reading the saved data threw.
            if (shipId == 0L) return;

            ShipBlueprintSavedData.Entry e = ShipBlueprintSavedData.get(sl).getForShip(sl, shipId);
            // Unlike the ForSlot packet, a null owner is allowed here and leads to the
            // server-blueprint path below.
            if (e == null || e.blueprintName == null || e.blueprintName.isBlank()) return;

            // Prova a leggere dimensioni dal file blueprint.
            UUID bpOwner = e.owner;
            // Starting at ZERO means a blueprint whose file cannot be found or read still yields a
            // stack, just with zero dimensions.
            PBBlueprintDimsReader.Dims dims = PBBlueprintDimsReader.Dims.ZERO;

            if (bpOwner != null) {
                PBBlueprintDimsReader.Dims d = readDimsForBlueprintBestEffort(sl, bpOwner, e.blueprintName);
                if (d != null) dims = d;
            } else {
                // Senza owner: lettura best-effort tramite l'helper.
                PBBlueprintDimsReader.Dims d = PBBlueprintDimsReader.readDimsBestEffort(sl, null, e.blueprintName);
                if (d != null) dims = d;
            }

            ItemStack newBp = createBlueprintItemStack(sl, player, bpOwner, e.blueprintName, dims);
            if (newBp.m_41619_()) return;

            sh.setStackInSlot(slot, newBp);

            NetworkHandler.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> player),
                    new S2CSyncDockyardBlueprintSlotsPacket(sh.getStackInSlot(0).m_41777_(), sh.getStackInSlot(1).m_41777_())
            );
        });
        ctx.setPacketHandled(true);
    }

    /**
     * Same lookup order as the ForSlot packet: ship<N>.vs_ship_id, then slot_binding_<N> only if
     * that gave 0, with any Throwable collapsing to 0. Example: slot 0 with no ship0 tag and
     * slot_binding_0 = 7 returns 7.
     */
    private static long resolveShipIdForSlot(ServerLevel sl, UUID cockpitOwnerServer, int slot) {
        try {
            CompoundTag root = DockyardSavedData.get(sl).getDockyardData(cockpitOwnerServer);
            long shipId = 0L;

            String shipKey = "ship" + slot;
            if (root.m_128441_(shipKey)) {
                CompoundTag sub = root.m_128469_(shipKey);
                if (sub.m_128441_("vs_ship_id")) shipId = sub.m_128454_("vs_ship_id");
            }

            if (shipId == 0L) {
                String bindKey = "slot_binding_" + slot;
                if (root.m_128441_(bindKey)) shipId = root.m_128454_(bindKey);
            }

            return shipId;
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /**
     * A name containing "[Global]" is resolved as GLOBAL with no owner; any other name is resolved
     * as PERSONAL under bpOwner. If that finds no file, SERVER is tried. Returns null when no file
     * exists, leaving the caller on ZERO, and ZERO when a file exists but readDimsFromFile returns
     * null. Example: "Frigate [Global]" missing from GLOBAL but present as a SERVER file is read
     * from the server file.
     */
    private static PBBlueprintDimsReader.Dims readDimsForBlueprintBestEffort(ServerLevel sl, UUID bpOwner, String bpName) {
        if (sl == null || bpName == null || bpName.isBlank()) return null;

        boolean isGlobal = bpName.contains("[Global]");
        File blueprintFile = null;

        if (isGlobal) {
            blueprintFile = PBBlueprintFileResolver.resolveBlueprintFile(sl, null, bpName, BlueprintSourceMode.GLOBAL);
        } else {
            blueprintFile = PBBlueprintFileResolver.resolveBlueprintFile(sl, bpOwner, bpName, BlueprintSourceMode.PERSONAL);
        }

        if (blueprintFile == null) blueprintFile = PBBlueprintFileResolver.resolveBlueprintFile(sl, null, bpName, BlueprintSourceMode.SERVER);
        if (blueprintFile == null) return null;

        PBBlueprintDimsReader.Dims d = PBBlueprintDimsReader.readDimsFromFile(blueprintFile);
        return (d != null ? d : PBBlueprintDimsReader.Dims.ZERO);
    }

    /**
     * A blank name or a missing level or player returns ItemStack.f_41583_; the caller checks
     * m_41619_ before touching the slot.
     */
    private static ItemStack createBlueprintItemStack(ServerLevel sl, ServerPlayer player, UUID bpOwner, String bpName,
                                                      PBBlueprintDimsReader.Dims dims) {
        if (bpName == null || bpName.isBlank()) return ItemStack.f_41583_;
        if (sl == null || player == null) return ItemStack.f_41583_;

        // A null dims falls back to ZERO. Both factories then receive altezza, lunghezzaX and
        // lunghezzaZ in that order.
        PBBlueprintDimsReader.Dims d = dims != null ? dims : PBBlueprintDimsReader.Dims.ZERO;

        // Senza owner: blueprint server, creato senza legame col player
        if (bpOwner == null) {
            return PBBlueprintStackFactory.createServerBlueprintStack(bpName, d.altezza(), d.lunghezzaX(), d.lunghezzaZ());
        }

        return PBBlueprintStackFactory.createBlueprintStack(player, bpOwner, bpName, d.altezza(), d.lunghezzaX(), d.lunghezzaZ());
    }

}
