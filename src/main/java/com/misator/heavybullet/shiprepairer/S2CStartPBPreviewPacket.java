/*
 * Server-to-client packet that starts or stops a forced PortableBlueprints preview on the
 * receiving client. send packs the origin and source positions as longs; encode and decode must
 * write and read the fields in the same order. handle runs on the client's main thread. It stops
 * the preview when disabled, when the name is blank or when the origin is 0. Otherwise it starts
 * the forced preview, picks the blueprint stack from the dockyard slot or the ship repairer cache,
 * stamps originPos on it and applies the preview. The dockyard path gets a single retry when its
 * slot is not ready or applying fails.
 */
package com.misator.heavybullet.shiprepairer;

import com.misator.heavybullet.backpack.dockyard.DockyardBlueprintClientCache;
import com.misator.heavybullet.backpack.dockyard.DockyardPreviewClientState;
import com.misator.heavybullet.network.NetworkHandler;
import com.misator.heavybullet.portableblueprints.PBPreviewArbiterClient;
import com.misator.heavybullet.portableblueprints.PBReflectionCache;

import java.util.Collection;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class S2CStartPBPreviewPacket {
    private final boolean enable;
    private final UUID owner;
    private final String name;
    /**
     * 0L stands for no position: send writes it for null, and handle treats a 0 origin as missing.
     */
    private final long originLong;
    private final long sourcePosLong;
    private final boolean compensateBarrierBlock;

    public S2CStartPBPreviewPacket(boolean enable, UUID owner, String name, long originLong, long sourcePosLong, boolean compensateBarrierBlock) {
        this.enable = enable;
        this.owner = owner;
        this.name = name;
        this.originLong = originLong;
        this.sourcePosLong = sourcePosLong;
        this.compensateBarrierBlock = compensateBarrierBlock;
    }

    public static void send(ServerPlayer player, UUID owner, String name, BlockPos origin, BlockPos sourcePos, boolean enable, boolean compensateBarrierBlock) {
        NetworkHandler.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new S2CStartPBPreviewPacket(
                        enable,
                        owner,
                        name,
                        origin == null ? 0L : origin.m_121878_(),
                        sourcePos == null ? 0L : sourcePos.m_121878_(),
                        compensateBarrierBlock
                )
        );
    }

    public static void encode(S2CStartPBPreviewPacket pkt, FriendlyByteBuf buf) {
        buf.writeBoolean(pkt.enable);
        // A null owner is sent as a sentinel UUID that decode turns back into null; a null name is
        // sent as "", which handle then rejects as blank.
        buf.m_130077_(pkt.owner != null ? pkt.owner : new UUID(0L, 0L));
        buf.m_130070_(pkt.name != null ? pkt.name : "");
        buf.writeLong(pkt.originLong);
        buf.writeLong(pkt.sourcePosLong);
        buf.writeBoolean(pkt.compensateBarrierBlock);
    }

    public static S2CStartPBPreviewPacket decode(FriendlyByteBuf buf) {
        boolean enable = buf.readBoolean();
        UUID owner = buf.m_130259_();
        if (owner.getMostSignificantBits() == 0L && owner.getLeastSignificantBits() == 0L) owner = null;
        // The name may be at most 32767 characters, read after the owner exactly as encode wrote
        // them.
        String name = buf.m_130136_(32767);
        long origin = buf.readLong();
        long source = buf.readLong();
        boolean compensateBarrierBlock = buf.readBoolean();
        return new S2CStartPBPreviewPacket(enable, owner, name, origin, source, compensateBarrierBlock);
    }

    private static boolean isPBBlueprintItem(Item item) {
        if (item == null) return false;
        try {
            Collection<Item> items = PBReflectionCache.getBlueprintItemsOrNull();
            return items != null && items.contains(item);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static ItemStack pickDockyardActiveSlotStackOrEmpty() {
        int slot = DockyardPreviewClientState.getReadySlotOrMinus1();
        // Only slots 0 and 1 exist; any other value, including -1 for not ready, gives the empty
        // stack.
        if (slot < 0 || slot > 1) return ItemStack.f_41583_;
        return DockyardBlueprintClientCache.getSlot(slot);
    }

    private static ItemStack pickShipRepairerStackOrEmpty() {
        return ShipRepairerBlueprintClientCache.getCopy();
    }

    private static void ensureOriginPos(ItemStack stack, long originLong) {
        if (stack == null || stack.m_41619_()) return;
        try {
            CompoundTag tag = stack.m_41784_();
            // originPos is overwritten with the packet's origin, so the preview uses the server's
            // anchor rather than any value the stack already holds.
            tag.m_128356_("originPos", originLong);
        } catch (Throwable ignored) {}
    }

    public static void handle(S2CStartPBPreviewPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // The work is queued to the client main thread, since the preview state and caches are
        // touched there.
        ctx.get().enqueueWork(() -> {
            if (!pkt.enable) {
                PBPreviewArbiterClient.onForcedStopFromPacket("packet_disable");
                return;
            }

            if (pkt.name == null || pkt.name.isBlank()) {
                PBPreviewArbiterClient.onForcedStopFromPacket("packet_name_blank");
                return;
            }

            BlockPos origin = pkt.originLong == 0L ? null : BlockPos.m_122022_(pkt.originLong);
            if (origin == null) {
                PBPreviewArbiterClient.onForcedStopFromPacket("packet_origin_null");
                return;
            }

            // The barrier-compensation flag also chooses the source: true means the dockyard slot,
            // false means the ship repairer cache.
            boolean dockyard = pkt.compensateBarrierBlock;

            // Start the forced preview before picking the blueprint stack.
            PBPreviewArbiterClient.onForcedStartFromPacket(dockyard, pkt.owner, pkt.name, pkt.originLong, pkt.compensateBarrierBlock);

            ItemStack chosen = dockyard ? pickDockyardActiveSlotStackOrEmpty() : pickShipRepairerStackOrEmpty();

            // The slot is checked before the stack validation, so a dockyard that is not ready
            // retries instead of being stopped as having no valid stack. The forced preview that
            // was already started stays active.
            if (dockyard) {
                int slot = DockyardPreviewClientState.getReadySlotOrMinus1();
                if (slot < 0 || slot > 1) {
                    PBPreviewArbiterClient.scheduleDockyardRetryOnce();
                    return;
                }
            }

            // The stack must be non-empty and one of PortableBlueprints' blueprint items; if the
            // item lookup fails, it counts as not a blueprint.
            if (chosen.m_41619_() || !isPBBlueprintItem(chosen.m_41720_())) {
                PBPreviewArbiterClient.onForcedStopFromPacket("packet_no_valid_stack");
                return;
            }

            ensureOriginPos(chosen, pkt.originLong);
            boolean ok = PBPreviewArbiterClient.applyForcedPreviewNow("packet_apply_now");
            // Only the dockyard path retries after a failed apply; the ship repairer path does
            // not.
            if (!ok && dockyard) PBPreviewArbiterClient.scheduleDockyardRetryOnce();
        });
        // The packet is marked handled right away, before the queued work runs.
        ctx.get().setPacketHandled(true);
    }
}
