/*
 * Sends the dockyard state to the client: stored slot tags, display names per slot, a block-mode
 * flag with a packed position, and slot binding tags. On the wire these are three count-prefixed
 * key/value sections, with the flag and the position between the second and third sections. The
 * client applies all of them in one DockyardClientCache.sync call.
 */
package com.misator.heavybullet.network;

import com.misator.heavybullet.backpack.dockyard.DockyardClientCache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * S2C: Sync dockyard slots, blueprint display names, block mode/position and slot bindings to client.
 */
public class S2CSyncDockyardClientPacket {
    public final Map<Integer, CompoundTag> slots;
    public final Map<Integer, String> displayNames;
    public final boolean blockMode;
    public final long blockPos;
    public final Map<Integer, CompoundTag> slotBindings;

    /**
     * Keeps the given maps without copying them, so changes made before encode runs are sent. All
     * three maps must be non-null, because encode calls size() on each one.
     */
    public S2CSyncDockyardClientPacket(Map<Integer, CompoundTag> slots, Map<Integer, String> displayNames, boolean blockMode, long blockPos, Map<Integer, CompoundTag> slotBindings) {
        this.slots = slots;
        this.displayNames = displayNames;
        this.blockMode = blockMode;
        this.blockPos = blockPos;
        this.slotBindings = slotBindings;
    }

    /**
     * Use this when there are no bindings; it supplies an empty HashMap.
     */
    public S2CSyncDockyardClientPacket(Map<Integer, CompoundTag> slots, Map<Integer, String> displayNames, boolean blockMode, long blockPos) {
        this(slots, displayNames, blockMode, blockPos, new HashMap<>());
    }

    public static void encode(S2CSyncDockyardClientPacket pkt, FriendlyByteBuf buf) {
        // Each section is a count followed by key/value pairs. For example, slots {0:A, 2:B} is
        // written as 2, 0, A, 2, B. Entries follow HashMap iteration order, which decode does not
        // depend on because it rebuilds the map by key.
        buf.m_130130_(pkt.slots.size());
        for (var e : pkt.slots.entrySet()) {
            buf.m_130130_(e.getKey());
            buf.m_130079_(e.getValue());
        }
        buf.m_130130_(pkt.displayNames.size());
        for (var e : pkt.displayNames.entrySet()) {
            buf.m_130130_(e.getKey());
            // The 32 argument matches the read in decode and must change with it.
            buf.m_130072_(e.getValue(), 32);
        }
        buf.writeBoolean(pkt.blockMode);
        // The position is sent as a raw long and passed to the cache unchanged.
        buf.writeLong(pkt.blockPos);
        buf.m_130130_(pkt.slotBindings.size());
        for (var e : pkt.slotBindings.entrySet()) {
            buf.m_130130_(e.getKey());
            buf.m_130079_(e.getValue());
        }
    }

    public static S2CSyncDockyardClientPacket decode(FriendlyByteBuf buf) {
        // The sections are read in the same order encode writes them. A duplicate key would
        // overwrite the earlier entry, but a map never produces one.
        int size = buf.m_130242_();
        Map<Integer, CompoundTag> slots = new HashMap<>();
        for (int i = 0; i < size; i++) {
            int key = buf.m_130242_();
            CompoundTag nbt = buf.m_130260_();
            slots.put(key, nbt);
        }
        int nameSize = buf.m_130242_();
        Map<Integer, String> displayNames = new HashMap<>();
        for (int i = 0; i < nameSize; i++) {
            int key = buf.m_130242_();
            String name = buf.m_130136_(32);
            displayNames.put(key, name);
        }
        boolean blockMode = buf.readBoolean();
        long blockPos = buf.readLong();
        int bindingSize = buf.m_130242_();
        Map<Integer, CompoundTag> slotBindings = new HashMap<>();
        for (int i = 0; i < bindingSize; i++) {
            int key = buf.m_130242_();
            CompoundTag infoTag = buf.m_130260_();
            slotBindings.put(key, infoTag);
        }
        return new S2CSyncDockyardClientPacket(slots, displayNames, blockMode, blockPos, slotBindings);
    }

    public static void handle(S2CSyncDockyardClientPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        // The sync only runs on the client dist.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                DockyardClientCache.sync(pkt.slots, pkt.displayNames, pkt.blockMode, pkt.blockPos, pkt.slotBindings)));
        ctx.get().setPacketHandled(true);
    }
}
