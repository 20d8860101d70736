/*
 * Fills Dockyard blueprint slot 0 or 1 with a new portable blueprint for the ship tied to that
 * slot. After the click throttle and range check, handle finds the sender's open Dockyard wrapper
 * and resolves a ship id from the Dockyard saved data stored under the sender's own UUID. It then
 * looks up that ship's blueprint entry and has PBBlueprintStackService build the stack. Any
 * missing link in that chain ends the request silently. On success the slot is overwritten,
 * whatever it held, and both slots are synced to the client.
 */
package com.misator.heavybullet.network;

import com.misator.heavybullet.backpack.dockyard.DockyardSavedData;
import com.misator.heavybullet.backpack.dockyard.DockyardUiCooldowns;
import com.misator.heavybullet.backpack.dockyard.DockyardUpgradeLogic;
import com.misator.heavybullet.backpack.dockyard.DockyardUpgradeWrapper;
import com.misator.heavybullet.portableblueprints.PBBlueprintStackService;
import com.misator.heavybullet.shiprepairer.ShipBlueprintSavedData;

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
 * Riempie lo slot (0/1) con il Blueprint (PB) corrispondente alla nave associata allo slot.
 *
 * Mapping usato:
 * - DockyardSavedData ship0/1.vs_ship_id oppure slot_binding_0/1 per capire quale ship_id e' associato allo slot
 * - ShipBlueprintSavedData per ship_id -> nome blueprint (+ owner)
 */
public class C2SRequestDockyardBlueprintForSlotPacket {

    private final int slotIndex;

    public C2SRequestDockyardBlueprintForSlotPacket(int slotIndex) {
        this.slotIndex = slotIndex;
    }

    public static void encode(C2SRequestDockyardBlueprintForSlotPacket pkt, FriendlyByteBuf buf) {
        buf.writeInt(pkt.slotIndex);
    }

    public static C2SRequestDockyardBlueprintForSlotPacket decode(FriendlyByteBuf buf) {
        return new C2SRequestDockyardBlueprintForSlotPacket(buf.readInt());
    }

    public static void handle(C2SRequestDockyardBlueprintForSlotPacket pkt, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;

            if (!DockyardUiCooldowns.tryBeginAnyClick(player, "")) {
                return;
            }

            int slot = pkt.slotIndex;
            if (slot < 0 || slot > 1) return;

            DockyardUpgradeWrapper wrapper = DockyardUpgradeLogic.findOpenDockyardWrapper(player);
            if (wrapper == null) return;

            IItemHandler inv = wrapper.getBlueprintInv();
            if (!(inv instanceof ItemStackHandler sh)) return;

            ServerLevel sl = player.m_284548_();
            // The sender's UUID is the key into DockyardSavedData, so only the requesting player's
            // Dockyard record is consulted.
            UUID cockpitOwnerServer = player.m_20148_();

            long shipId = resolveShipIdForSlot(sl, cockpitOwnerServer, slot);
            // 0 is the "no ship" result of resolveShipIdForSlot, covering missing keys and read
            // failures alike.
            if (shipId == 0L) return;

            ShipBlueprintSavedData.Entry e = ShipBlueprintSavedData.get(sl).getForShip(sl, shipId);
            // An entry needs both an owner and a non-blank name here. Ownerless entries are
            // refused, whereas C2SRequestDockyardBlueprintFromShipPacket builds a server blueprint
            // for them.
            if (e == null || e.owner == null || e.blueprintName == null || e.blueprintName.isBlank()) return;

            ItemStack newBp = PBBlueprintStackService.createPortableBlueprintStack(player, e.owner, e.blueprintName);
            if (newBp.m_41619_()) return;

            sh.setStackInSlot(slot, newBp);

            // Sync UI slots
            NetworkHandler.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> player),
                    new S2CSyncDockyardBlueprintSlotsPacket(sh.getStackInSlot(0).m_41777_(), sh.getStackInSlot(1).m_41777_())
            );
        });
        ctx.setPacketHandled(true);
    }

    /**
     * Checks ship<N>.vs_ship_id first and falls back to slot_binding_<N>, where N is the slot.
     * Example: for slot 1 with ship1.vs_ship_id = 0 and slot_binding_1 = 42 it returns 42; with
     * neither key it returns 0. Any Throwable while reading the saved data also yields 0.
     */
    private static long resolveShipIdForSlot(ServerLevel sl, UUID owner, int slot) {
        try {
            CompoundTag root = DockyardSavedData.get(sl).getDockyardData(owner);
            long v = 0L;

            String shipKey = "ship" + slot;
            if (root.m_128441_(shipKey)) {
                CompoundTag sub = root.m_128469_(shipKey);
                if (sub.m_128441_("vs_ship_id")) v = sub.m_128454_("vs_ship_id");
                if (v != 0L) return v;
            }

            String bindKey = "slot_binding_" + slot;
            if (!root.m_128441_(bindKey)) return 0L;

            v = root.m_128454_(bindKey);
            if (v == 0L) return 0L;
            return v;
        } catch (Throwable ignored) {
            return 0L;
        }
    }

}
