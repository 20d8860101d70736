/*
 * Handles a client click on one of the two Dockyard blueprint slots by swapping the stack on the
 * cursor with the stack in that slot on the server. encode and decode carry only the slot index.
 * handle runs queued on the server thread and first passes the shared click throttle. It then
 * finds the Dockyard upgrade among the open storage menu's upgrade containers and swaps only when
 * each side is either m_41619_ or holds a Blueprint item. After the swap it sends copies of both
 * slot stacks back to the sender so the client's slots match the server.
 */
package com.misator.heavybullet.network;

import com.misator.heavybullet.backpack.dockyard.DockyardUiCooldowns;
import com.misator.heavybullet.backpack.dockyard.DockyardUpgradeContainer;
import com.misator.heavybullet.backpack.dockyard.DockyardUpgradeWrapper;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.p3pp3rf1y.sophisticatedcore.common.gui.StorageContainerMenuBase;
import net.p3pp3rf1y.sophisticatedcore.common.gui.UpgradeContainerBase;

import nimble.portable_blueprints.items.Blueprint;

public class C2SInteractDockyardBlueprintSlotPacket {

    /**
     * Target slot in the Dockyard blueprint inventory; handle accepts only 0 or 1 and drops
     * anything else without a reply.
     */
    private final int slotIndex;

    public C2SInteractDockyardBlueprintSlotPacket(int slotIndex) {
        this.slotIndex = slotIndex;
    }

    public static void encode(C2SInteractDockyardBlueprintSlotPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.slotIndex);
    }

    public static C2SInteractDockyardBlueprintSlotPacket decode(FriendlyByteBuf buf) {
        return new C2SInteractDockyardBlueprintSlotPacket(buf.m_130242_());
    }

    public static void handle(C2SInteractDockyardBlueprintSlotPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;

            // Floodgate: se l'utente sta spammando, ignora il click.
            if (!DockyardUiCooldowns.tryBeginAnyClick(player, "")) return;

            AbstractContainerMenu menu = player.f_36096_;

            if (menu instanceof StorageContainerMenuBase<?> storageMenu) {
                DockyardUpgradeWrapper dockyardWrapper = findDockyardWrapper(storageMenu);
                if (dockyardWrapper == null) return;

                int slotIndex = msg.slotIndex;
                if (slotIndex < 0 || slotIndex > 1) return;

                IItemHandler handler = dockyardWrapper.getBlueprintInv();
                // The swap writes through setStackInSlot, so a blueprint inventory that is not an
                // ItemStackHandler turns the click into a no-op.
                if (!(handler instanceof ItemStackHandler sh)) return;

                ItemStack carried = storageMenu.m_142621_();
                ItemStack displayed = sh.getStackInSlot(slotIndex);

                boolean carriedValid = carried.m_41619_() || carried.m_41720_() instanceof Blueprint;
                boolean displayedValid = displayed.m_41619_() || displayed.m_41720_() instanceof Blueprint;

                // Either side may be m_41619_ or a Blueprint, nothing else. Example: cursor holds
                // a Blueprint and the slot is m_41619_, so the blueprint goes into the slot and
                // the cursor takes the slot's former stack. Cursor holds any other item, so
                // nothing changes and no sync is sent.
                if (!carriedValid || !displayedValid) return;

                // swap: metti carried nello slot, e la stack dello slot sul cursore
                sh.setStackInSlot(slotIndex, carried.m_41777_());
                storageMenu.m_142503_(displayed.m_41777_());
                storageMenu.m_38946_();

                // Sync degli slot al client
                NetworkHandler.CHANNEL.send(
                        PacketDistributor.PLAYER.with(() -> player),
                        new S2CSyncDockyardBlueprintSlotsPacket(sh.getStackInSlot(0).m_41777_(), sh.getStackInSlot(1).m_41777_())
                );
            }
        });
        // Marked handled at once; the queued work runs later, so its early returns do not change
        // this.
        ctx.setPacketHandled(true);
    }

    /**
     * Returns the wrapper of the first DockyardUpgradeContainer met while iterating the menu's
     * upgrade containers, or null when there is none. The cast assumes such a container always
     * holds a DockyardUpgradeWrapper.
     */
    private static DockyardUpgradeWrapper findDockyardWrapper(StorageContainerMenuBase<?> menu) {
        for (UpgradeContainerBase<?, ?> container : menu.getUpgradeContainers().values()) {
            if (container instanceof DockyardUpgradeContainer dock) {
                return (DockyardUpgradeWrapper) dock.getUpgradeWrapper();
            }
        }
        return null;
    }
}
