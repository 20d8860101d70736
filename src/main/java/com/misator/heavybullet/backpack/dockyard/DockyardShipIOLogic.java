/*
 * Handles the dockyard's pack and unpack actions and keeps the player's dockyard screen in sync. A
 * click first passes debounce and shared-cooldown gates. It then goes to a block-backed dockyard
 * when the open screen names a block entity, and to the player's own dockyard otherwise. Packing
 * in player mode saves the ship as a structure template and records it in the player's saved
 * dockyard tag. Packing in block mode only starts a process on the block entity. Unpacking places
 * the slot's template back into the world as a ship and records the new ship id as the slot
 * binding. Nearly every exit path ends by sending a full snapshot to the client through
 * syncDockyardToClient.
 */
package com.misator.heavybullet.backpack.dockyard;

import com.misator.heavybullet.config.ModConfigHandler;
import com.misator.heavybullet.network.NetworkHandler;
import com.misator.heavybullet.network.S2CSyncDockyardClientPacket;
import com.misator.heavybullet.shipregistry.ShipRegistryService;

import g_mungus.vlib.api.VLibGameUtils;
import g_mungus.vlib.v2.api.VLibAPI;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

import nimble.portable_blueprints.altro.Blueprint;

import org.jetbrains.annotations.Nullable;
import org.valkyrienskies.core.api.ships.ServerShip;

final class DockyardShipIOLogic {

    private DockyardShipIOLogic() {}

    /**
     * Key in the per-player dockyard tag that holds a wall-clock time in milliseconds. It is one
     * stamp for the whole dockyard, not one per slot, so releasing from any slot blocks packing
     * into every slot until it passes.
     */
    private static final String KEY_COOLDOWN_UNTIL = "dockyard_cooldown_until";

    /**
     * Reads the config value again on every call, so a config change takes effect without caching.
     */
    static int getPackingTimeTicks() {
        return ModConfigHandler.COMMON.blockDockyardPackTime.get();
    }

    /**
     * Bottle clicks always act on slot 0 in item mode: blockMode is false and the position is 0,
     * so no block entity is ever looked up.
     */
    static void handleBottleShipClick(ServerPlayer player, boolean release) {
        handleDockyardShipClick(player, 0, release, false, 0L);
    }

    /**
     * A blockPosLong of 0 is the "no block" value that every caller tests for.
     */
    private record ResolvedOpenState(boolean blockMode, long blockPosLong) {}

    /**
     * Gets the open dockyard's mode and block position, and falls back to item mode with position
     * 0 when neither source gives an answer.
     */
    private static ResolvedOpenState resolveOpenDockyardState(ServerPlayer player) {
        boolean blockMode = false;
        long blockPosLong = 0L;

        // The state tracked by DockyardUpgradeLogic wins when present, and then the open menu is
        // not inspected.
        DockyardUpgradeLogic.OpenDockyardState st = DockyardUpgradeLogic.getOpenDockyardState(player);
        if (st != null) {

            blockMode = st.blockMode;
            blockPosLong = st.blockPos;
            return new ResolvedOpenState(blockMode, blockPosLong);
        }

        // Fallback path: looks up a public getUpgradeContainer method on the player's open menu by
        // reflection. A missing method, an invocation error or any other container type leaves the
        // defaults in place, because every Throwable is swallowed.
        if (player != null && player.f_36096_ != null) {
            try {
                java.lang.reflect.Method m = player.f_36096_.getClass().getMethod("getUpgradeContainer");
                Object cont = m.invoke(player.f_36096_);
                if (cont instanceof DockyardUpgradeContainer duc) {
                    blockMode = duc.isBlockMode();
                    BlockPos pos = duc.getOpenedBlockPos();
                    // The position is kept only in block mode. An item-mode container therefore
                    // reports 0 even when it also holds a position.
                    if (blockMode && pos != null) {
                        blockPosLong = pos.m_121878_();
                    }
                }
            } catch (Throwable ignored) {}
        }

        return new ResolvedOpenState(blockMode, blockPosLong);
    }

    /**
     * Entry point for slot clicks that carry no mode. It gets the mode from the currently open
     * screen before dispatching.
     */
    static void handleDockyardShipClick(ServerPlayer player, int slotIndex, boolean release) {
        ResolvedOpenState st = resolveOpenDockyardState(player);
        handleDockyardShipClick(player, slotIndex, release, st.blockMode, st.blockPosLong);
    }

    /**
     * The gates run in a fixed order: the any-click debounce, then the debounce for this action
     * ("pack" or "unpack"), then the shared cooldown. The shared cooldown is applied before any
     * real work starts, so an attempt that fails later still uses it up.
     */
    static void handleDockyardShipClick(ServerPlayer player, int slotIndex, boolean release, boolean blockMode, long blockPosLong) {
        if (player == null) return;

        if (!DockyardUiCooldowns.tryBeginAnyClick(player, "")) return;

        String actionId = release ? "unpack" : "pack";
        if (!DockyardUiCooldowns.tryBeginActionClick(player, actionId, "")) return;

        ServerLevel sl = player.m_284548_();
        UUID owner = player.m_20148_();
        // While the shared cooldown is running, the click only refreshes the client view, so the
        // UI shows the current timers instead of silently doing nothing.
        if (DockyardUiCooldowns.isSharedCooldownActive(sl, owner)) {
            DockyardUpgradeLogic.syncDockyardToClient(player);
            return;
        }
        DockyardUiCooldowns.applySharedCooldown(sl, owner);

        BlockEntity blockEntity = null;
        Level level = player.m_9236_();
        // A block entity is looked up only in block mode with a nonzero position. If no block
        // entity is found, the click falls through to the player-dockyard path and keeps the
        // blockMode flag, which lets it pass the item-mode config gate there.
        if (blockMode && blockPosLong != 0L && level instanceof ServerLevel serverLevel) {
            BlockPos blockPos = BlockPos.m_122022_(blockPosLong);
            blockEntity = serverLevel.m_7702_(blockPos);
        }

        if (blockEntity != null) {
            if (release) {
                handleReleaseFromBlock(player, slotIndex, blockEntity);
            } else {
                handleStoreToBlock(player, slotIndex, blockEntity);
            }
        } else {
            handlePlayerDockyard(player, slotIndex, release, blockMode);
        }
    }

    /**
     * Unpacks a slot in front of the player while a dockyard block is open. The slot entry and the
     * cooldown stamp are written to saved data before the spawn point is computed and the ship is
     * placed, so a "Restore failed" after that point returns with those writes already saved.
     */
    private static void handleReleaseFromBlock(ServerPlayer player, int slotIndex, BlockEntity blockEntity) {
        ServerLevel serverLevel = (ServerLevel) player.m_9236_();
        UUID playerUUID = player.m_20148_();
        CompoundTag dockyardData = DockyardSavedData.get(serverLevel).getDockyardData(playerUUID);
        String slug = DockyardUpgradeLogic.getSlotSlug(serverLevel, playerUUID, slotIndex, dockyardData);
        // An empty slug means no template name can be built for the slot, so nothing is changed.
        if (slug.isEmpty()) {
            DockyardUiCooldowns.setStatus(serverLevel, playerUUID, "Restore failed", 5000L);
            DockyardUpgradeLogic.syncDockyardToClient(player);
            return;
        }

        String key = "ship" + slotIndex;
        dockyardData.m_128473_(key);
        setCooldown(dockyardData);
        DockyardSavedData.get(serverLevel).setDockyardData(playerUUID, dockyardData);

        String rnRaw = DockyardUpgradeLogic.getSlotMetaRegisteredName(serverLevel, playerUUID, slotIndex);
        // A blank name, or the placeholder shown by syncDockyardToClient, counts as unregistered.
        String registeredName = (rnRaw == null || rnRaw.isBlank() || "SET SHIP NAME".equalsIgnoreCase(rnRaw)) ? "" : rnRaw;

        // Template id in the form "heavybullet:ships/<uuid>_slot<N>_<slug>". For slot 1 and slug
        // "ship" it ends in "_slot1_ship".
        String fullPath = "heavybullet:ships/" + playerUUID + "_slot" + slotIndex + "_" + slug;

        // Despite the variable name, this point is used directly as the placement origin and is
        // not lowered by any half-height.
        Vec3 bottomPos = computePlayerSpawnCenterFromBlock(player, blockEntity);
        if (bottomPos == null) {
            DockyardUiCooldowns.setStatus(serverLevel, playerUUID, "Restore failed", 5000L);
            DockyardUpgradeLogic.syncDockyardToClient(player);
            return;
        }

        BlockPos origin = BlockPos.m_274561_(bottomPos.f_82479_, bottomPos.f_82480_, bottomPos.f_82481_);

        ServerShip placedShip = placeVLibTemplateAsShip(serverLevel, fullPath, origin, false);

        if (placedShip == null) {
            DockyardUiCooldowns.setStatus(serverLevel, playerUUID, "Restore failed", 5000L);
            DockyardUpgradeLogic.syncDockyardToClient(player);
            return;
        }

        // The saved data is read again rather than reusing dockyardData, so the binding is written
        // on top of the state saved a few lines above. An id of 0 is not stored as a binding.
        long newId = placedShip.getId();
        if (newId != 0L) {
            CompoundTag d = DockyardSavedData.get(serverLevel).getDockyardData(playerUUID);
            d.m_128356_("slot_binding_" + slotIndex, newId);
            DockyardSavedData.get(serverLevel).setDockyardData(playerUUID, d);
        }

        // Ships without a registered name keep no stored template versions once they are released.
        if (registeredName.isBlank()) {
            DockyardUpgradeLogic.deleteAllVersionsForSlot(serverLevel, playerUUID, slotIndex);
        }
        DockyardUiCooldowns.setStatus(serverLevel, playerUUID, "Ship released", 5000L);
        syncDockyardToClient(player);
    }

    /**
     * Starts packing a ship that sits above the open dockyard block. Only checks run here; the
     * template save and the slot write are left to the process started on the block entity.
     */
    private static void handleStoreToBlock(ServerPlayer player, int clickedSlotIndex, BlockEntity blockEntity) {
        ServerLevel serverLevel = (ServerLevel) player.m_9236_();
        UUID owner = player.m_20148_();
        CompoundTag dockyardData = DockyardSavedData.get(serverLevel).getDockyardData(owner);
        if (isAnySlotOnCooldown(dockyardData)) {
            long secondsLeft = getCooldownSecondsLeft(dockyardData);
            DockyardUiCooldowns.setStatus(serverLevel, owner, "Pack unavailable: " + secondsLeft + "s", 3000L);
            syncDockyardToClient(player);
            return;
        }
        // The search is centred on the block's position with a range argument of 20.0.
        DockyardUpgradeLogic.ServerShipHandle ship = DockyardUpgradeLogic.findShipAboveBlock(serverLevel, blockEntity.m_58899_(), 20.0);

        if (ship == null) {
            DockyardUiCooldowns.setStatus(serverLevel, owner, "No ship found", 5000L);
            syncDockyardToClient(player);
            return;
        }
        long shipId = ship.getId();
        // Ships bound to another player are refused before any slot is chosen.
        if (DockyardUpgradeLogic.isShipIdOwnedByOther(serverLevel, shipId, owner)) {
            DockyardUiCooldowns.setStatus(serverLevel, owner, "Cannot pack this ship: it is bound to another player.", 5000L);
            syncDockyardToClient(player);
            return;
        }
        String shipSlugSafe = DockyardShipQueryLogic.getShipSlugSafe(serverLevel, shipId);
        String slug = DockyardUpgradeLogic.sanitizeSlug(shipSlugSafe);
        if (slug.isEmpty()) slug = "ship";
        // A ship whose slug is already registered to one of the owner's slots goes back to that
        // slot, whichever slot was clicked. Otherwise it goes to the clicked slot.
        int targetSlot = DockyardTemplatesAndMetaLogic.findRegisteredSlotBySlug(serverLevel, owner, slug);
        if (targetSlot < 0) targetSlot = clickedSlotIndex;

        String key = "ship" + targetSlot;
        // An occupied target slot is refused, so a stored ship is never overwritten.
        if (dockyardData.m_128441_(key)) {
            DockyardUiCooldowns.setStatus(serverLevel, owner, "Already has ship", 5000L);
            syncDockyardToClient(player);
            return;
        }

        DockyardUpgradeWrapper.startInsertShipProcess(blockEntity, targetSlot, shipId, owner);
        DockyardUiCooldowns.setStatus(serverLevel, owner, "Process started", 5000L);
        syncDockyardToClient(player);
    }

    /**
     * Pack and unpack for the player's own dockyard, where no block entity is involved. The
     * item-mode config gate applies only when blockMode is false.
     */
    private static void handlePlayerDockyard(ServerPlayer player, int clickedSlotIndex, boolean release, boolean blockMode) {
        if (!blockMode && !ModConfigHandler.COMMON.dockyardAllowItemMode.get()) {
            DockyardUiCooldowns.setStatus(player.m_284548_(), player.m_20148_(), "Item mode is disabled by server", 5000L);
            syncDockyardToClient(player);
            return;
        }
        ServerLevel serverLevel = player.m_284548_();
        UUID owner = player.m_20148_();
        CompoundTag dockyardData = DockyardSavedData.get(serverLevel).getDockyardData(owner);
        String key = "ship" + clickedSlotIndex;

        if (release) {
            String slug = DockyardUpgradeLogic.getSlotSlug(serverLevel, owner, clickedSlotIndex, dockyardData);
            if (slug.isEmpty()) {
                DockyardUiCooldowns.setStatus(serverLevel, owner, "Restore failed", 5000L);
                syncDockyardToClient(player);
                return;
            }

            // The slot's tag is copied so its size data can be read after the slot entry is
            // changed below. An empty tag makes the spawn maths fall back to 8-block defaults.
            net.minecraft.nbt.CompoundTag slotShipNbt = dockyardData.m_128441_(key)
                    ? dockyardData.m_128469_(key).m_6426_()
                    : new net.minecraft.nbt.CompoundTag();
            String fullPath = "heavybullet:ships/" + owner + "_slot" + clickedSlotIndex + "_" + slug;

            Vec3 center = computePlayerSpawnCenter(player, slotShipNbt);
            if (center == null) {
                Vec3 eyePos = player.m_20299_(1.0f);
                Vec3 look = player.m_20154_().m_82541_();
                double dist = 12.0;
                center = new Vec3(eyePos.f_82479_ + look.f_82479_ * dist, eyePos.f_82480_ + 1.0, eyePos.f_82481_ + look.f_82481_ * dist);
            }
            // Converts the centre to a bottom origin. With aabb_height 10 and a centre y of 70.0,
            // the origin is at y 65. Without the key, 4.0 matches the default half-height used in
            // computePlayerSpawnCenter.
            double halfH0 = slotShipNbt.m_128441_("aabb_height") ? (slotShipNbt.m_128459_("aabb_height") / 2.0) : 4.0;
            BlockPos origin = BlockPos.m_274561_(center.f_82479_, center.f_82480_ - halfH0, center.f_82481_);

            String rnRaw = DockyardUpgradeLogic.getSlotMetaRegisteredName(serverLevel, owner, clickedSlotIndex);
            String registeredName = (rnRaw == null || rnRaw.isBlank() || "SET SHIP NAME".equalsIgnoreCase(rnRaw)) ? "" : rnRaw;

            // As in the block path, the slot entry and the cooldown stamp are saved before
            // placement is tried.
            dockyardData.m_128473_(key);
            setCooldown(dockyardData);
            DockyardSavedData.get(serverLevel).setDockyardData(owner, dockyardData);
            ServerShip placedShip = placeVLibTemplateAsShip(serverLevel, fullPath, origin, false);

            if (placedShip == null) {
                DockyardUiCooldowns.setStatus(serverLevel, owner, "Restore failed", 5000L);
                syncDockyardToClient(player);
                return;
            }
            long newId = placedShip.getId();
            if (newId != 0L) {
                CompoundTag d = DockyardSavedData.get(serverLevel).getDockyardData(owner);
                d.m_128356_("slot_binding_" + clickedSlotIndex, newId);
                DockyardSavedData.get(serverLevel).setDockyardData(owner, d);
            }

            if (registeredName.isBlank()) {
                DockyardUpgradeLogic.deleteAllVersionsForSlot(serverLevel, owner, clickedSlotIndex);
            }
            DockyardUiCooldowns.setStatus(serverLevel, owner, "Ship released", 5000L);
            syncDockyardToClient(player);
            return;
        }
        // Only packing is blocked by the slot cooldown. Unpacking above never checks it.
        if (isAnySlotOnCooldown(dockyardData)) {
            long secondsLeft = getCooldownSecondsLeft(dockyardData);
            DockyardUiCooldowns.setStatus(serverLevel, owner, "Pack unavailable: " + secondsLeft + "s", 3000L);
            syncDockyardToClient(player);
            return;
        }
        // Packing by hand needs the player to be looking at the ship, using a range argument of
        // 4.0.
        DockyardUpgradeLogic.ServerShipHandle ship = DockyardShipQueryLogic.findShipPlayerIsLookingAt(player, 4.0);

        if (ship == null) {
            DockyardUiCooldowns.setStatus(serverLevel, owner, "No ship found", 5000L);
            syncDockyardToClient(player);
            return;
        }
        long shipId = ship.getId();
        if (DockyardUpgradeLogic.isShipIdOwnedByOther(serverLevel, shipId, owner)) {
            DockyardUiCooldowns.setStatus(serverLevel, owner, "Cannot pack this ship: it is bound to another player.", 5000L);
            syncDockyardToClient(player);
            return;
        }
        String shipSlugSafe = DockyardShipQueryLogic.getShipSlugSafe(serverLevel, shipId);
        String slug = DockyardUpgradeLogic.sanitizeSlug(shipSlugSafe);
        if (slug.isEmpty()) slug = "ship";
        int targetSlot = DockyardTemplatesAndMetaLogic.findRegisteredSlotBySlug(serverLevel, owner, slug);
        if (targetSlot < 0) targetSlot = clickedSlotIndex;
        String targetKey = "ship" + targetSlot;
        if (dockyardData.m_128441_(targetKey)) {
            DockyardUiCooldowns.setStatus(serverLevel, owner, "Already has ship", 5000L);
            syncDockyardToClient(player);
            return;
        }

        // The save goes to a path keyed by ship id, while the recorded vlib_path uses the slug
        // form. normalizeAndBackupLatestTemplateForSlot is called between the two with the slot
        // and the slug.
        String basePath = makeVLibBasePath(owner, targetSlot, shipId);
        try {
            // Any failure during the save aborts before the slot is written, so no slot entry
            // points at a template that was never saved.
            VLibGameUtils.INSTANCE.saveShipToTemplate(basePath, serverLevel, shipId, true, true);
        } catch (Throwable ignored) {
            DockyardUiCooldowns.setStatus(serverLevel, owner, "Save failed", 5000L);
            syncDockyardToClient(player);
            return;
        }

        DockyardUpgradeLogic.normalizeAndBackupLatestTemplateForSlot(serverLevel, owner, targetSlot, slug);

        String fullPath = "heavybullet:ships/" + owner + "_slot" + targetSlot + "_" + slug;

        // The slot record holds the original ship id, the slug, the template path and the size
        // data. displayName is written only for registered names, so the placeholder never reaches
        // the slot record.
        net.minecraft.nbt.CompoundTag shipNbt = new net.minecraft.nbt.CompoundTag();
        shipNbt.m_128356_("vs_ship_id", shipId);
        String rnRaw = DockyardUpgradeLogic.getSlotMetaRegisteredName(serverLevel, owner, targetSlot);
        String registeredName = (rnRaw == null || rnRaw.isBlank() || "SET SHIP NAME".equalsIgnoreCase(rnRaw)) ? "" : rnRaw;
        if (!registeredName.isBlank()) shipNbt.m_128359_("displayName", registeredName);
        shipNbt.m_128359_("vs_ship_name", slug);
        shipNbt.m_128359_("vlib_path", fullPath);
        DockyardShipQueryLogic.fillAabbFromHandle(ship.getServerShip(), shipNbt);

        dockyardData.m_128365_(targetKey, shipNbt);
        // The ship now lives in the slot, so the slot_binding_N entry for a live ship is dropped.
        dockyardData.m_128473_("slot_binding_" + targetSlot);
        DockyardUpgradeLogic.setSlotMeta(serverLevel, owner, targetSlot, slug, registeredName);

        DockyardSavedData.get(serverLevel).setDockyardData(owner, dockyardData);
        DockyardUiCooldowns.setStatus(serverLevel, owner, "Ship stored", 5000L);
        syncDockyardToClient(player);
    }

    /**
     * Produces "heavybullet:ships/<uuid>_slot<N>_<shipId>", the id-keyed sibling of the slug path
     * used for placement.
     */
    private static String makeVLibBasePath(UUID owner, int slotIndex, long shipId) {
        return "heavybullet:ships/" + owner + "_slot" + slotIndex + "_" + shipId;
    }

    /**
     * Loads a structure template by id and places it as a ship. It returns null when the id does
     * not parse, when the template cannot be found even after the relocation retry, or when
     * anything throws.
     */
    @Nullable
    private static ServerShip placeVLibTemplateAsShip(ServerLevel level, String structurePath, BlockPos origin, boolean makeStatic) {
        try {
            ResourceLocation rl = ResourceLocation.m_135820_(structurePath);
            if (rl == null) return null;
            StructureTemplateManager mgr = level.m_7654_().m_236738_();
            Optional<StructureTemplate> opt = mgr.m_230407_(rl);
            if (opt.isEmpty()) {
                // Template may have been saved outside the data folder; move it where the manager looks and retry
                try {
                    Path worldGenRoot = level.m_7654_().m_129843_(new LevelResource("generated"));
                    String ns = rl.m_135827_();
                    String subPath = rl.m_135815_();
                    // Both paths sit under the world's "generated" folder: the source is
                    // <ns>/structures/<path>.nbt and the destination is
                    // data/<ns>/structures/<path>.nbt.
                    Path src = worldGenRoot.resolve(ns).resolve("structures").resolve(subPath + ".nbt");
                    Path dst = worldGenRoot.resolve("data").resolve(ns).resolve("structures").resolve(subPath + ".nbt");
                    if (Files.exists(src)) {
                        Files.createDirectories(dst.getParent());
                        Files.move(src, dst, StandardCopyOption.REPLACE_EXISTING);
                        opt = mgr.m_230407_(rl);
                    }
                } catch (Throwable ignored) {}
            }
            if (opt.isEmpty()) return null;
            StructureTemplate template = opt.get();
            Vec3i size = template.m_163801_();
            // Integer division: a 7×5×9 template gives dx 3 and dz 4, so placement starts at the
            // origin offset by (-3, 0, -4). Y is not shifted, so the origin is the bottom layer.
            int dx = size.m_123341_() / 2;
            int dz = size.m_123343_() / 2;
            // Center the template horizontally on the origin
            BlockPos placePos = origin.m_7918_(-dx, 0, -dz);
            return VLibAPI.placeTemplateAsShip(template, level, placePos, makeStatic);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean isAnySlotOnCooldown(CompoundTag dockyardData) {
        // When the key is absent there is no cooldown. Otherwise the check compares the stamp with
        // the current wall-clock time.
        return dockyardData.m_128441_(KEY_COOLDOWN_UNTIL) && System.currentTimeMillis() < dockyardData.m_128454_(KEY_COOLDOWN_UNTIL);
    }

    private static long getCooldownSecondsLeft(CompoundTag dockyardData) {
        if (!dockyardData.m_128441_(KEY_COOLDOWN_UNTIL)) return 0L;
        long cooldownUntil = dockyardData.m_128454_(KEY_COOLDOWN_UNTIL);
        // Rounds up by adding one whole second. 2500 ms left gives 2 + 1 = 3, and exactly 2000 ms
        // also gives 3. Callers use it only after isAnySlotOnCooldown is true, so the result is at
        // least 1 there.
        return ((cooldownUntil - System.currentTimeMillis()) / 1000L) + 1L;
    }

    private static void setCooldown(CompoundTag dockyardData) {
        int cooldownSec = ModConfigHandler.COMMON.dockyardSlotCooldownSeconds.get();
        // The multiplication by 1000L is done in long, so large second values do not overflow int.
        // With 30 seconds the stamp is now + 30000.
        long cooldownUntil = System.currentTimeMillis() + cooldownSec * 1000L;
        dockyardData.m_128356_(KEY_COOLDOWN_UNTIL, cooldownUntil);
    }

    /**
     * Builds one snapshot of the dockyard and sends it only to this player. slots holds copies of
     * the stored ship tags. displayNames holds a name for every slot. slotBindings holds one info
     * tag per slot with timers, status, and either the process flag or live data for a bound ship.
     */
    static void syncDockyardToClient(ServerPlayer player) {
        ServerLevel serverLevel = player.m_284548_();
        UUID playerUUID = player.m_20148_();
        CompoundTag dockyard = DockyardSavedData.get(serverLevel).getDockyardData(playerUUID);
        Map<Integer, CompoundTag> slots = new HashMap<>();
        Map<Integer, String> displayNames = new HashMap<>();
        Map<Integer, CompoundTag> slotBindings = new HashMap<>();
        long cooldownUntil = dockyard.m_128441_(KEY_COOLDOWN_UNTIL) ? dockyard.m_128454_(KEY_COOLDOWN_UNTIL) : 0L;
        // The open-screen state decides both the mode flags in the packet and whether the block's
        // process status is read.
        ResolvedOpenState st = resolveOpenDockyardState(player);
        boolean procActive = false;
        if (st.blockMode && st.blockPosLong != 0L) {
            try {
                // Block lookup errors are swallowed, so the sync always goes out and shows the
                // process as inactive.
                BlockEntity be = serverLevel.m_7702_(BlockPos.m_122022_(st.blockPosLong));
                procActive = DockyardDataHelper.isProcessActive(be);
            } catch (Throwable ignored) {
                procActive = false;
            }
        }
        long uiLockUntil = DockyardUiCooldowns.getUiLockUntil(serverLevel, playerUUID);
        long uiSharedUntil = DockyardUiCooldowns.getSharedCooldownUntil(serverLevel, playerUUID);

        long actionBuildUntil = DockyardUiCooldowns.getActionCooldownUntil(serverLevel, playerUUID, "build");
        long actionStopUntil = DockyardUiCooldowns.getActionCooldownUntil(serverLevel, playerUUID, "stop");
        long actionPackUntil = DockyardUiCooldowns.getActionCooldownUntil(serverLevel, playerUUID, "pack");
        long actionUnpackUntil = DockyardUiCooldowns.getActionCooldownUntil(serverLevel, playerUUID, "unpack");
        long actionBackpackPickUntil = DockyardUiCooldowns.getActionCooldownUntil(serverLevel, playerUUID, "backpack_pick");
        long actionBackpackPlaceUntil = DockyardUiCooldowns.getActionCooldownUntil(serverLevel, playerUUID, "backpack_place");

        String statusText = DockyardUiCooldowns.getStatusText(serverLevel, playerUUID);
        long statusUntil = DockyardUiCooldowns.getStatusUntil(serverLevel, playerUUID);
        // Status text is sent only while it is non-blank and not yet expired.
        boolean hasStatus = statusText != null && !statusText.isBlank() && statusUntil > System.currentTimeMillis();

        // Exactly two slots, 0 and 1, are sent. Each info tag repeats the same dockyard-wide
        // timers.
        for (int i = 0; i < 2; i++) {
            String key = "ship" + i;
            String bindingKey = "slot_binding_" + i;
            String registeredName = DockyardUpgradeLogic.getSlotMetaRegisteredName(serverLevel, playerUUID, i);
            // The placeholder shown for unnamed slots is the same string the pack and unpack paths
            // treat as "no registered name".
            String disp = (registeredName != null && !registeredName.isBlank()) ? registeredName : "SET SHIP NAME";
            CompoundTag infoTag = new CompoundTag();
            infoTag.m_128356_("cooldownUntil", cooldownUntil);
            infoTag.m_128356_("uiLockUntil", uiLockUntil);
            infoTag.m_128356_("uiSharedUntil", uiSharedUntil);
            infoTag.m_128356_("action_build_until", actionBuildUntil);
            infoTag.m_128356_("action_stop_until", actionStopUntil);
            infoTag.m_128356_("action_pack_until", actionPackUntil);
            infoTag.m_128356_("action_unpack_until", actionUnpackUntil);
            infoTag.m_128356_("action_backpack_pick_until", actionBackpackPickUntil);
            infoTag.m_128356_("action_backpack_place_until", actionBackpackPlaceUntil);
            if (hasStatus) {
                infoTag.m_128359_("statusText", statusText);
                infoTag.m_128356_("statusUntil", statusUntil);
            }
            if (procActive) infoTag.m_128379_("processActive", true);
            // Occupied slots send the stored ship tag. Empty slots send details of the live ship
            // bound to them instead.
            if (dockyard.m_128441_(key)) {
                slots.put(i, dockyard.m_128469_(key).m_6426_());
                displayNames.put(i, disp);
                slotBindings.put(i, infoTag);
            } else {
                displayNames.put(i, disp);
                boolean building = DockyardPreviewLogic.isBuildingSlot(playerUUID, i);

                // A binding of 0 is skipped. A nonzero binding adds the ship's name, position,
                // mass and noticeability, queried from the running ship.
                if (dockyard.m_128441_(bindingKey)) {
                    long boundId = dockyard.m_128454_(bindingKey);
                    if (boundId != 0L) {
                        infoTag.m_128356_("id", boundId);
                        infoTag.m_128359_("displayName", disp);
                        String signame = DockyardShipQueryLogic.getShipSlugSafe(serverLevel, boundId);
                        double[] coords = DockyardShipQueryLogic.getShipCoords(serverLevel, boundId);
                        double mass = DockyardShipQueryLogic.getShipMass(serverLevel, boundId);
                        double noticeability = DockyardShipQueryLogic.getShipNoticeability(serverLevel, boundId);
                        infoTag.m_128359_("signame", signame);
                        infoTag.m_128347_("x", coords[0]);
                        infoTag.m_128347_("y", coords[1]);
                        infoTag.m_128347_("z", coords[2]);
                        infoTag.m_128347_("mass", mass);
                        infoTag.m_128347_("noticeability", noticeability);
                    }
                }
                if (building) {
                    infoTag.m_128379_("building", true);
                }
                slotBindings.put(i, infoTag);
            }
        }
        NetworkHandler.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new S2CSyncDockyardClientPacket(
                        slots,
                        displayNames,
                        st.blockMode,
                        st.blockPosLong,
                        slotBindings
                )
        );
    }

    /**
     * Casts a 12-block ray from the eyes along the look direction. On a miss it returns the ray's
     * end point. On any block hit it ignores the hit point and returns a spot above the dockyard
     * block: a block at (10, 64, -3) gives (10.5, 69.0, -2.5).
     */
    private static Vec3 computePlayerSpawnCenterFromBlock(ServerPlayer player, BlockEntity be) {
        double dist = 12.0;
        Vec3 eye = player.m_20299_(1.0f);
        Vec3 dir = player.m_20154_().m_82541_();
        Vec3 target = eye.m_82520_(dir.f_82479_ * dist, dir.f_82480_ * dist, dir.f_82481_ * dist);
        ClipContext ctx = new ClipContext(eye, target, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player);
        HitResult hit = player.m_9236_().m_45547_(ctx);
        if (hit == null || hit.m_6662_() == HitResult.Type.MISS)
            return new Vec3(target.f_82479_, target.f_82480_, target.f_82481_);
        BlockPos bp = be.m_58899_();
        return new Vec3(bp.m_123341_() + 0.5, bp.m_123342_() + 5.0, bp.m_123343_() + 0.5);
    }

    /**
     * Picks the ship's centre in front of the player so its largest side fits. Length 20, width 6
     * and height 10 give a ray of 20/2 + 2 = 12 blocks and a half-height of 5. The result is the
     * hit point, or the ray's end on a miss, raised by that half-height so the ship's bottom rests
     * there.
     */
    private static Vec3 computePlayerSpawnCenter(ServerPlayer player, net.minecraft.nbt.CompoundTag shipNbt) {
        double length = shipNbt.m_128441_("aabb_length") ? shipNbt.m_128459_("aabb_length") : 8.0;
        double width = shipNbt.m_128441_("aabb_width") ? shipNbt.m_128459_("aabb_width") : 8.0;
        double height = shipNbt.m_128441_("aabb_height") ? shipNbt.m_128459_("aabb_height") : 8.0;
        double maxSide = Math.max(Math.max(length, height), width);
        double spawnDist = maxSide / 2.0 + 2.0;
        Vec3 eyePos = player.m_20299_(1.0f);
        Vec3 look = player.m_20154_().m_82541_();
        Vec3 targetPos = eyePos.m_82520_(look.f_82479_ * spawnDist, look.f_82480_ * spawnDist, look.f_82481_ * spawnDist);
        ClipContext context = new ClipContext(eyePos, targetPos, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player);
        HitResult hit = player.m_9236_().m_45547_(context);
        double halfH = height / 2.0;
        if (hit == null || hit.m_6662_() == HitResult.Type.MISS)
            return new Vec3(targetPos.f_82479_, targetPos.f_82480_ + halfH, targetPos.f_82481_);
        Vec3 hitPos = hit.m_82450_();
        return new Vec3(hitPos.f_82479_, hitPos.f_82480_ + halfH, hitPos.f_82481_);
    }

    /**
     * Trims the blueprint name, uses "Ship" when it is blank, and then makes the name unique.
     */
    static String resolveRegisteredNameForBlueprintBuild(ServerLevel level, UUID owner, int slotIndex, String blueprintName) {
        String base = blueprintName == null ? "" : blueprintName.trim();
        if (base.isBlank()) base = "Ship";
        return makeUniqueRegisteredName(level, owner, slotIndex, base);
    }

    /**
     * Tries the base name, then "base 2", "base 3" and so on. With "Ship" and "Ship 2" taken, it
     * returns "Ship 3". The last numbered name it checks is "base 9999". After that it returns
     * base plus the current milliseconds without checking whether that name is taken.
     */
    static String makeUniqueRegisteredName(ServerLevel level, UUID owner, int slotIndex, String baseName) {
        String base = baseName == null ? "" : baseName.trim();
        if (base.isBlank()) base = "Ship";
        String candidate = base;
        int n = 2;
        while (true) {
            boolean takenRegistry;
            try {
                // A registry error counts as "not taken", so only the blueprint-file check can
                // then reject the name.
                takenRegistry = ShipRegistryService.isNameTaken(level, owner, slotIndex, candidate);
            } catch (Throwable ignored) {
                takenRegistry = false;
            }
            boolean takenServerBlueprint = isNameTakenByServerBlueprint(level, candidate);
            if (!takenRegistry && !takenServerBlueprint) return candidate;
            candidate = base + " " + n;
            n++;
            if (n > 10000) return base + " " + System.currentTimeMillis();
        }
    }

    /**
     * Compares the name, ignoring case, with each ".bp" file in the server blueprint folder after
     * stripping the extension. "Ship 2.BP" matches "ship 2". A null level, a blank name, a missing
     * folder or any error gives false.
     */
    static boolean isNameTakenByServerBlueprint(ServerLevel level, String candidateName) {
        if (level == null) return false;
        String cand = candidateName == null ? "" : candidateName.trim();
        if (cand.isEmpty()) return false;
        try {
            java.io.File dir = Blueprint.getServerBlueprintFile(level);
            if (dir == null || !dir.isDirectory()) return false;
            java.io.File[] files = dir.listFiles();
            if (files == null || files.length == 0) return false;
            for (java.io.File f : files) {
                if (f == null || !f.isFile()) continue;
                String n = f.getName();
                if (n == null) continue;
                // The extension test ignores case, and the substring removes the last three
                // characters, which is always ".bp" in some casing.
                if (!n.toLowerCase(java.util.Locale.ROOT).endsWith(".bp")) continue;
                String base = n.substring(0, n.length() - 3);
                if (base.equalsIgnoreCase(cand)) return true;
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
