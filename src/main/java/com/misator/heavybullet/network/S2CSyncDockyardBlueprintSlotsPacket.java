/*
 * Sends two item stacks, one per blueprint panel slot, from server to client and stores them
 * together in DockyardBlueprintClientCache on the main thread.
 */
package com.misator.heavybullet.network;

import com.misator.heavybullet.backpack.dockyard.DockyardBlueprintClientCache;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/**
 * S2C: Sync dockyard blueprint panel slots (items 0 and 1) to client cache.
 */
public class S2CSyncDockyardBlueprintSlotsPacket {

    private final ItemStack slot0;
    private final ItemStack slot1;

    public S2CSyncDockyardBlueprintSlotsPacket(ItemStack slot0, ItemStack slot1) {
        // A null stack becomes ItemStack.f_41583_, so encode never receives null.
        this.slot0 = slot0 == null ? ItemStack.f_41583_ : slot0;
        this.slot1 = slot1 == null ? ItemStack.f_41583_ : slot1;
    }

    public static void encode(S2CSyncDockyardBlueprintSlotsPacket msg, FriendlyByteBuf buf) {
        buf.m_130055_(msg.slot0);
        buf.m_130055_(msg.slot1);
    }

    public static S2CSyncDockyardBlueprintSlotsPacket decode(FriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so the first stack read becomes slot0 and the
        // second becomes slot1, matching encode.
        return new S2CSyncDockyardBlueprintSlotsPacket(buf.m_130267_(), buf.m_130267_());
    }

    public static void handle(S2CSyncDockyardBlueprintSlotsPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        // Both slots are replaced in a single call, so the cache is never left holding one old
        // slot and one new slot.
        ctx.enqueueWork(() -> DockyardBlueprintClientCache.setAll(msg.slot0, msg.slot1));
        ctx.setPacketHandled(true);
    }
}
