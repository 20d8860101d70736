/*
 * Static facade for dockyard upgrade operations that forwards almost every call unchanged to
 * DockyardPreviewLogic, DockyardShipIOLogic, DockyardShipQueryLogic, DockyardTemplatesAndMetaLogic
 * or ShipRegistryService. It keeps no state of its own; open-dockyard state, templates and slot
 * metadata all live behind those helpers. setSlotMeta is the one method with logic of its own,
 * building a template resource id from a sanitized slug. The two nested types carry data between
 * this facade and its callers.
 */
package com.misator.heavybullet.backpack.dockyard;

import com.misator.heavybullet.shipregistry.ShipRegistryService;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

public class DockyardUpgradeLogic {

    /**
     * Ship handle returned by findShipAboveBlock. It pairs an untyped server-side ship object with
     * its numeric id.
     */
    public interface ServerShipHandle {
        Object getServerShip();

        long getId();
    }

    /**
     * Immutable snapshot recording whether a player's dockyard was opened in block mode, and the
     * block position held as a long.
     */
    public static class OpenDockyardState {
        public final boolean blockMode;
        public final long blockPos;

        public OpenDockyardState(boolean blockMode, long blockPos) {
            this.blockMode = blockMode;
            this.blockPos = blockPos;
        }
    }

    /**
     * The set, get and clear methods share one per-player store kept in DockyardPreviewLogic, so
     * clearing there also affects what getOpenDockyardState returns.
     */
    public static void setOpenDockyardState(ServerPlayer player, boolean blockMode, long blockPos) {
        DockyardPreviewLogic.setOpenDockyardState(player, blockMode, blockPos);
    }

    public static void clearOpenDockyardState(ServerPlayer player) {
        DockyardPreviewLogic.clearOpenDockyardState(player);
    }

    public static OpenDockyardState getOpenDockyardState(ServerPlayer player) {
        return DockyardPreviewLogic.getOpenDockyardState(player);
    }

    public static int getPackingTimeTicks() {
        return DockyardShipIOLogic.getPackingTimeTicks();
    }

    public static void handleBottleShipClick(ServerPlayer player, boolean release) {
        DockyardShipIOLogic.handleBottleShipClick(player, release);
    }

    /**
     * Overload that carries block mode and a long-encoded block position, for interactions started
     * from a block rather than the backpack.
     */
    public static void handleDockyardShipClick(ServerPlayer player, int slotIndex, boolean release, boolean blockMode,
            long blockPosLong) {
        DockyardShipIOLogic.handleDockyardShipClick(player, slotIndex, release, blockMode, blockPosLong);
    }

    public static void handleDockyardShipClick(ServerPlayer player, int slotIndex, boolean release) {
        DockyardShipIOLogic.handleDockyardShipClick(player, slotIndex, release);
    }

    public static void syncDockyardToClient(ServerPlayer player) {
        DockyardShipIOLogic.syncDockyardToClient(player);
    }

    public static void handlePreviewOrBuildClick(ServerPlayer player, int slotIndex) {
        DockyardPreviewLogic.handlePreviewOrBuildClick(player, slotIndex);
    }

    @Nullable
    public static DockyardUpgradeWrapper findOpenDockyardWrapper(ServerPlayer player) {
        return DockyardPreviewLogic.findOpenDockyardWrapper(player);
    }

    /**
     * Returns null when no ship is found, so callers must check the result before use.
     */
    public static @Nullable ServerShipHandle findShipAboveBlock(
            net.minecraft.server.level.ServerLevel level,
            BlockPos gearBlockPos,
            double maxDistance) {
        return DockyardShipQueryLogic.findShipAboveBlock(level, gearBlockPos, maxDistance);
    }

    public static long findMatchingShipIdBySlugGlobal(ServerLevel level, String expectedSlugRaw) {
        return DockyardShipQueryLogic.findMatchingShipIdBySlugGlobal(level, expectedSlugRaw);
    }

    public static void normalizeAndBackupLatestTemplateForSlot(ServerLevel level, UUID owner, int slotIndex,
            String slug) {
        DockyardTemplatesAndMetaLogic.normalizeAndBackupLatestTemplateForSlot(level, owner, slotIndex, slug);
    }

    public static void deleteAllVersionsForSlot(ServerLevel level, UUID owner, int slot) {
        DockyardTemplatesAndMetaLogic.deleteAllVersionsForSlot(level, owner, slot);
    }

    /**
     * Returns a raw List, so callers get no element type from this signature.
     */
    public static List listVersionsForSlot(ServerLevel level, UUID owner, int slot, String slug) {
        return DockyardTemplatesAndMetaLogic.listVersionsForSlot(level, owner, slot, slug);
    }

    /**
     * The slug is sanitized once and that single result is used both inside the resource id and as
     * the stored slug, so the two always agree.
     */
    public static void setSlotMeta(ServerLevel level, UUID owner, int slot, String slug, String registeredName) {
        String safeSlug = sanitizeSlug(slug);
        // Worked case: for slot 2, if sanitizeSlug returns "abc", the id is "heavybullet:ships/" +
        // the owner UUID string + "_slot2_abc".
        String fileRl = "heavybullet:ships/" + owner + "_slot" + slot + "_" + safeSlug;
        ShipRegistryService.setSlotMeta(level, owner, slot, safeSlug, fileRl, registeredName);
    }

    public static String getSlotMetaRegisteredName(ServerLevel level, UUID owner, int slot) {
        return ShipRegistryService.getSlotRegisteredName(level, owner, slot);
    }

    public static String getSlotSlug(ServerLevel level, UUID owner, int slot, CompoundTag dockyardData) {
        return DockyardTemplatesAndMetaLogic.getSlotSlug(level, owner, slot, dockyardData);
    }

    public static void cleanupTemplatesForSlot(ServerLevel level, UUID owner, int slotIndex) {
        DockyardTemplatesAndMetaLogic.cleanupTemplatesForSlot(level, owner, slotIndex);
    }

    public static void normalizeLatestTemplateForSlot(ServerLevel level, UUID owner, int slotIndex, String slug) {
        DockyardTemplatesAndMetaLogic.normalizeLatestTemplateForSlot(level, owner, slotIndex, slug);
    }

    public static void cleanupOwnerTemplatesForUnregisteredShips(ServerLevel level, UUID owner) {
        DockyardTemplatesAndMetaLogic.cleanupOwnerTemplatesForUnregisteredShips(level, owner);
    }

    public static void cleanupOwnerTemplatesForUnboundShips(ServerLevel level, UUID owner) {
        DockyardTemplatesAndMetaLogic.cleanupOwnerTemplatesForUnboundShips(level, owner);
    }

    public static String sanitizeSlug(String raw) {
        return DockyardTemplatesAndMetaLogic.sanitizeSlug(raw);
    }

    /**
     * The caller's own owner and slot are passed alongside the candidate name, and the result
     * comes straight from ShipRegistryService.
     */
    public static boolean isNameTaken(ServerLevel level, UUID selfOwner, int selfSlot, String candidate) {
        return ShipRegistryService.isNameTaken(level, selfOwner, selfSlot, candidate);
    }

    public static boolean isShipIdOwnedByOther(ServerLevel level, long shipId, UUID selfOwner) {
        return ShipRegistryService.isShipIdOwnedByOther(level, shipId, selfOwner);
    }

    public static void startBlockShipInsert(ServerLevel level, BlockPos gearBlockPos, int slotIndex) {
        // Intentionally a no-op
    }

    /**
     * Package-private, so only code in this package can schedule this validation; initialId and
     * attemptsLeft are passed through unchanged.
     */
    static void scheduleValidateBindingAfterAssemble(ServerLevel level, String expectedSlug, UUID playerUUID,
            int slotIndex, long initialId, int attemptsLeft) {
        DockyardShipQueryLogic.scheduleValidateBindingAfterAssemble(level, expectedSlug, playerUUID, slotIndex,
                initialId, attemptsLeft);
    }
}
