/*
 * Client request to place a server blueprint, chosen by name, into slot 0 or 1 of the blueprint
 * inventory on the wrapper returned by DockyardUpgradeLogic.findOpenDockyardWrapper. The server
 * checks the slot and trimmed name, then builds the stack with PBBlueprintStackService. It swaps
 * the new stack into the slot and gives any displaced stack back to the player. Finally it sends
 * the stacks of both slots to that player in an S2CSyncDockyardBlueprintSlotsPacket.
 */
package com.misator.heavybullet.network;

import com.misator.heavybullet.backpack.dockyard.DockyardUpgradeLogic;
import com.misator.heavybullet.backpack.dockyard.DockyardUpgradeWrapper;
import com.misator.heavybullet.portableblueprints.PBBlueprintStackService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class C2SDockyardSetServerBlueprintSlotPacket {
    private final int slotIndex;
    private final String blueprintName;

    public C2SDockyardSetServerBlueprintSlotPacket(int slotIndex, String blueprintName) {
        this.slotIndex = slotIndex;
        this.blueprintName = blueprintName;
    }

    public static void encode(C2SDockyardSetServerBlueprintSlotPacket pkt, FriendlyByteBuf buf) {
        buf.writeInt(pkt.slotIndex);
        // A null name is sent as "", which handle rejects after trimming. Both sides pass the same
        // 128 limit.
        buf.m_130072_(pkt.blueprintName == null ? "" : pkt.blueprintName, 128);
    }

    public static C2SDockyardSetServerBlueprintSlotPacket decode(FriendlyByteBuf buf) {
        int slot = buf.readInt();
        String name = buf.m_130136_(128);
        return new C2SDockyardSetServerBlueprintSlotPacket(slot, name);
    }

    public static void handle(C2SDockyardSetServerBlueprintSlotPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            int slot = pkt.slotIndex;
            // Only slots 0 and 1 are accepted, which are the two slots read back for the sync
            // message below.
            if (slot < 0 || slot > 1) return;

            String name = pkt.blueprintName == null ? "" : pkt.blueprintName.trim();
            if (name.isEmpty()) return;

            DockyardUpgradeWrapper wrapper = DockyardUpgradeLogic.findOpenDockyardWrapper(player);
            if (wrapper == null) return;

            ItemStack created = PBBlueprintStackService.createServerBlueprintStack(player.m_284548_(), name);
            // Stops if m_41619_ is true for the built stack, leaving the slot untouched.
            if (created.m_41619_()) return;

            IItemHandler blueprintInv = wrapper.getBlueprintInv();
            // The swap happens only when the inventory is an ItemStackHandler. For any other
            // handler type the slot is left as is, but the sync below is still sent.
            if (blueprintInv instanceof ItemStackHandler ish) {
                ItemStack previous = ish.getStackInSlot(slot);
                ish.setStackInSlot(slot, created);
                // The displaced stack goes to the player instead of being overwritten, unless
                // m_41619_ is true for it.
                if (!previous.m_41619_()) {
                    ItemHandlerHelper.giveItemToPlayer(player, previous);
                }
            }

            // Sends the current stacks of both slots, each through m_41777_, to the requesting
            // player only. This happens whether or not a swap took place.
            NetworkHandler.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> player),
                    new S2CSyncDockyardBlueprintSlotsPacket(
                            wrapper.getBlueprintInv().getStackInSlot(0).m_41777_(),
                            wrapper.getBlueprintInv().getStackInSlot(1).m_41777_()
                    )
            );
        });
        ctx.get().setPacketHandled(true);
    }
}
