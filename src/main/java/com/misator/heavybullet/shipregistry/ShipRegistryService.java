/*
 * Reads and edits each owner's per-player dockyard CompoundTag held in DockyardSavedData, which
 * has two ship slots, 0 and 1. A slot's ship id comes from the vs_ship_id inside "ship<slot>" when
 * that is nonzero, and otherwise from "slot_binding_<slot>"; a result of 0 means no ship. Slot
 * metadata (slug, file_rl, registered_name) lives in "slot_meta_<slot>". The lookups by ship id or
 * name scan every owner's data. Writers fetch the owner's tag, change it and hand it back through
 * setDockyardData.
 */
package com.misator.heavybullet.shipregistry;

import com.misator.heavybullet.backpack.dockyard.DockyardSavedData;

import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.Nullable;

public final class ShipRegistryService {

    private ShipRegistryService() {}

    /**
     * These three builders define the key layout that every reader and writer here shares;
     * changing one orphans data already saved under the old key.
     */
    private static String shipKey(int slotId) { return "ship" + slotId; }
    private static String bindingKey(int slotId) { return "slot_binding_" + slotId; }
    private static String metaKey(int slotId) { return "slot_meta_" + slotId; }

    /**
     * Returns 0 for bad input, for a slot outside 0..1, for an unbound slot, or when the lookup
     * throws.
     */
    public static long resolveShipIdForSlot(ServerLevel level, UUID ownerUuid, int slotId) {
        if (level == null || ownerUuid == null) return 0L;
        if (slotId < 0 || slotId > 1) return 0L;

        try {
            CompoundTag d = DockyardSavedData.get(level).getDockyardData(ownerUuid);
            return resolveShipIdForSlotFromDockyardData(d, slotId);
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /**
     * Best-effort lookup: find the owner whose slot matches shipId.
     */
    @Nullable
    public static UUID resolveOwnerByShipId(ServerLevel level, long shipId) {
        // Returns the first owner whose slot 0 or 1 resolves to shipId, in the iteration order of
        // the dockyard view; if two owners resolve to the same id, the one met first is returned.
        if (level == null || shipId == 0L) return null;

        Map<?, ?> all = DockyardSavedData.get(level).getAllDockyardsView();
        for (Map.Entry<?, ?> e : all.entrySet()) {
            if (!(e.getKey() instanceof UUID owner) || !(e.getValue() instanceof CompoundTag d)) continue;

            // slot 0..1
            for (int slot = 0; slot <= 1; slot++) {
                long sid = resolveShipIdFromDockyardEntry(d, slot);
                if (sid == shipId) return owner;
            }
        }
        return null;
    }

    /**
     * Like resolveOwnerByShipId but skips the caller's own entry, so a ship bound only to
     * selfOwnerUuid gives false.
     */
    public static boolean isShipIdOwnedByOther(ServerLevel level, long shipId, UUID selfOwnerUuid) {
        if (level == null || shipId == 0L || selfOwnerUuid == null) return false;

        Map<?, ?> all = DockyardSavedData.get(level).getAllDockyardsView();
        for (Map.Entry<?, ?> e : all.entrySet()) {
            if (!(e.getKey() instanceof UUID owner) || !(e.getValue() instanceof CompoundTag d)) continue;

            if (selfOwnerUuid.equals(owner)) continue;

            for (int slot = 0; slot <= 1; slot++) {
                long sid = resolveShipIdFromDockyardEntry(d, slot);
                if (sid == shipId) return true;
            }
        }
        return false;
    }

    public static boolean isNameTaken(ServerLevel level, UUID selfOwnerUuid, int selfSlotId, String name) {
        if (level == null || selfOwnerUuid == null) return false;
        // A blank name or the placeholder "SET SHIP NAME" (in any case) never counts as taken.
        if (name == null || name.isBlank() || "SET SHIP NAME".equalsIgnoreCase(name)) return false;

        Map<?, ?> all = DockyardSavedData.get(level).getAllDockyardsView();
        for (Map.Entry<?, ?> e : all.entrySet()) {
            if (!(e.getKey() instanceof UUID owner) || !(e.getValue() instanceof CompoundTag d)) continue;

            for (int slot = 0; slot <= 1; slot++) {
                String mk = metaKey(slot);
                if (!d.m_128441_(mk)) continue;
                CompoundTag meta = d.m_128469_(mk);
                String rn = meta.m_128461_("registered_name");
                if (rn == null || rn.isBlank()) continue;
                // Names are compared without regard to case, so "Ark" and "ark" clash.
                if (!rn.equalsIgnoreCase(name)) continue;

                // Only the caller's own slot is exempt; if owner A's slot 0 is registered as
                // "Ark", then A asking for "ark" on slot 1 gets true.
                if (selfOwnerUuid.equals(owner) && slot == selfSlotId) continue;
                return true;
            }
        }
        return false;
    }

    public static String getSlotRegisteredName(ServerLevel level, UUID ownerUuid, int slotId) {
        if (level == null || ownerUuid == null) return "";
        if (slotId < 0 || slotId > 1) return "";
        try {
            CompoundTag d = DockyardSavedData.get(level).getDockyardData(ownerUuid);
            String mk = metaKey(slotId);
            if (!d.m_128441_(mk)) return "";
            CompoundTag meta = d.m_128469_(mk);
            String rn = meta.m_128461_("registered_name");
            return rn == null ? "" : rn;
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Returns the registered_name of the first slot, across all owners, that resolves to shipId,
     * or "" when none matches.
     */
    public static String resolveRegisteredNameByShipId(ServerLevel level, long shipId) {
        if (level == null || shipId == 0L) return "";

        Map<?, ?> all = DockyardSavedData.get(level).getAllDockyardsView();
        for (Map.Entry<?, ?> e : all.entrySet()) {
            if (!(e.getValue() instanceof CompoundTag d)) continue;

            for (int slot = 0; slot <= 1; slot++) {
                long sid = resolveShipIdFromDockyardEntry(d, slot);
                if (sid != shipId) continue;

                String mk = metaKey(slot);
                // The search stops at the first matching slot even when it has no metadata, so a
                // later slot with the same id and a name is not reached.
                if (!d.m_128441_(mk)) return "";
                CompoundTag meta = d.m_128469_(mk);
                String rn = meta.m_128461_("registered_name");
                return rn == null ? "" : rn;
            }
        }
        return "";
    }

    /**
     * A zero ship id is ignored; the binding is read only when the "ship<slot>" tag gives no
     * nonzero vs_ship_id, so it never overrides that id.
     */
    public static void bindSlotToShipId(ServerLevel level, UUID ownerUuid, int slotId, long shipId) {
        if (level == null || ownerUuid == null) return;
        if (slotId < 0 || slotId > 1) return;
        if (shipId == 0L) return;

        CompoundTag d = DockyardSavedData.get(level).getDockyardData(ownerUuid);
        d.m_128356_(bindingKey(slotId), shipId);
        // The changed tag is handed back through setDockyardData so that it is stored for the
        // owner.
        DockyardSavedData.get(level).setDockyardData(ownerUuid, d);
    }

    /**
     * Clears only the binding key; a vs_ship_id inside "ship<slot>" still resolves after this.
     */
    public static void unbindSlot(ServerLevel level, UUID ownerUuid, int slotId) {
        if (level == null || ownerUuid == null) return;
        if (slotId < 0 || slotId > 1) return;

        CompoundTag d = DockyardSavedData.get(level).getDockyardData(ownerUuid);
        d.m_128473_(bindingKey(slotId));
        DockyardSavedData.get(level).setDockyardData(ownerUuid, d);
    }

    /**
     * Merges into any existing slot metadata: a null slug or fileRl is stored as "", and a null
     * registeredName leaves the stored name unchanged.
     */
    public static void setSlotMeta(ServerLevel level, UUID ownerUuid, int slotId, String slug, String fileRl, @Nullable String registeredName) {
        if (level == null || ownerUuid == null) return;
        if (slotId < 0 || slotId > 1) return;

        CompoundTag d = DockyardSavedData.get(level).getDockyardData(ownerUuid);
        CompoundTag meta = d.m_128441_(metaKey(slotId)) ? d.m_128469_(metaKey(slotId)) : new CompoundTag();
        meta.m_128359_("slug", slug == null ? "" : slug);
        meta.m_128359_("file_rl", fileRl == null ? "" : fileRl);
        if (registeredName != null) meta.m_128359_("registered_name", registeredName);
        d.m_128365_(metaKey(slotId), meta);

        DockyardSavedData.get(level).setDockyardData(ownerUuid, d);
    }

    /**
     * Resolution order, for example: with ship0 holding vs_ship_id 0 and slot_binding_0 set to 42,
     * the zero id is passed over and 42 is returned; missing keys or any exception give 0.
     */
    private static long resolveShipIdForSlotFromDockyardData(CompoundTag d, int slotId) {
        try {
            String sk = shipKey(slotId);
            if (d.m_128441_(sk)) {
                CompoundTag shipTag = d.m_128469_(sk);
                if (shipTag.m_128441_("vs_ship_id")) {
                    long id = shipTag.m_128454_("vs_ship_id");
                    if (id != 0L) return id;
                }
            }

            String bk = bindingKey(slotId);
            if (!d.m_128441_(bk)) return 0L;

            long id = d.m_128454_(bk);
            return (id == 0L) ? 0L : id;
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /**
     * Same lookup as resolveShipIdForSlotFromDockyardData; the scans over all owners use this one.
     */
    private static long resolveShipIdFromDockyardEntry(CompoundTag d, int slotId) {
        try {
            String sk = shipKey(slotId);
            if (d.m_128441_(sk)) {
                CompoundTag shipTag = d.m_128469_(sk);
                if (shipTag.m_128441_("vs_ship_id")) {
                    long id = shipTag.m_128454_("vs_ship_id");
                    if (id != 0L) return id;
                }
            }

            String bk = bindingKey(slotId);
            if (!d.m_128441_(bk)) return 0L;

            long id = d.m_128454_(bk);
            return (id == 0L) ? 0L : id;
        } catch (Throwable ignored) {
            return 0L;
        }
    }
}
