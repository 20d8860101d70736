package com.misator.heavybullet.backpack.dockyard;

import com.misator.heavybullet.network.NetworkHandler;
import com.misator.heavybullet.shipregistry.ShipRegistryService;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

// Clears a dockyard slot's registration, or removes the slot entirely if it holds no ship
public class DockyardClientUnregisterPacket {
    private final int slot;
    private final long shipId;

    public DockyardClientUnregisterPacket(int slot, long shipId) {
        this.slot = slot;
        this.shipId = shipId;
    }

    public static void send(int slot, long shipId) {
        NetworkHandler.CHANNEL.sendToServer(new DockyardClientUnregisterPacket(slot, shipId));
    }

    public static void encode(DockyardClientUnregisterPacket pkt, FriendlyByteBuf buf) {
        buf.writeInt(pkt.slot);
        buf.writeLong(pkt.shipId);
    }

    public static DockyardClientUnregisterPacket decode(FriendlyByteBuf buf) {
        int slot = buf.readInt();
        long shipId = buf.readLong();
        return new DockyardClientUnregisterPacket(slot, shipId);
    }

    /**
     * Work is queued to run on the server thread, and the packet is marked handled at once, before
     * that work runs.
     */
    public static void handle(DockyardClientUnregisterPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        c.enqueueWork(() -> {
            ServerPlayer sender = c.getSender();
            // Without a sending player there is no dockyard to edit.
            if (sender == null) return;

            // silently ignore if still in cooldown
            if (!DockyardUiCooldowns.tryBeginAnyClick(sender, "")) return;

            int slot = pkt.slot;
            // Only slots 0 and 1 exist. Any other index from the client is dropped.
            if (slot < 0 || slot > 1) return;

            UUID playerId = sender.m_20148_();
            ServerLevel level = sender.m_284548_();

            // ---- Read dockyard ----
            CompoundTag dockyard = DockyardSavedData.get(level).getDockyardData(playerId);

            // Ship stored in this slot
            final String KEY = "ship" + slot;

            // Also check bindings stored in dockyard
            final String BOUND_RID_KEY   = "slot_binding_" + slot;
            final String BOUND_NAME_KEY = "slot_binding_" + slot;

            boolean hasPreview = dockyard.m_128441_(KEY);
            boolean hasBinding = dockyard.m_128441_(BOUND_NAME_KEY) && dockyard.m_128454_(BOUND_RID_KEY) != 0L;

            // While a ship is stored, only its naming is cleared and the ship stays. The full
            // delete below runs only when the slot holds no ship.
            if (hasPreview) {
                // Remove ONLY registration data: displayName + registered_name in slot_meta_<slot>
                CompoundTag meta = dockyard.m_128469_(KEY);
                meta.m_128473_("displayName");
                dockyard.m_128365_(KEY, meta);

                if (dockyard.m_128441_("slot_meta_" + slot)) {
                    CompoundTag slotMetaTag = dockyard.m_128469_("slot_meta_" + slot);
                    slotMetaTag.m_128473_("registered_name");
                    dockyard.m_128365_("slot_meta_" + slot, slotMetaTag);
                }

                // The edited tag is written back before the sync, so the client receives the new
                // state.
                DockyardSavedData.get(level).setDockyardData(playerId, dockyard);
                // push updated data to the client
                DockyardUpgradeLogic.syncDockyardToClient(sender);
                return;
            }

            // ---- FULL delete requested (no ship in slot) ----

            // Drop meta for this slot
            final String metaKey = "slot_meta_" + slot;
            if (dockyard.m_128441_(metaKey)) dockyard.m_128473_(metaKey);

            // Break binding if present
            if (hasBinding) {
                // The registry binding is released before the local key goes, so the two never
                // disagree after this handler.
                ShipRegistryService.unbindSlot(level, playerId, slot);

                dockyard.m_128473_(BOUND_NAME_KEY);
            }

            // Removal of slot entry
            final String squadmateKey = "ship" + slot;
            if (dockyard.m_128441_(squadmateKey)) {dockyard.m_128473_(squadmateKey);}

            // Delete all stored versions for this slot
            DockyardUpgradeLogic.deleteAllVersionsForSlot(level, playerId, slot);

            // Persist + sync to client
            DockyardSavedData.get(level).setDockyardData(playerId, dockyard);
            // The client refreshes only from this push, so every path that changes data ends with
            // it.
            DockyardUpgradeLogic.syncDockyardToClient(sender);

        });
        c.setPacketHandled(true);
    }
}
