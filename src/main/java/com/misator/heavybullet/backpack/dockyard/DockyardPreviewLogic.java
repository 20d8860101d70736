/*
 * Runs the server side of the two-slot dockyard flow, from blueprint preview to built ship, for
 * each player. Slot clicks go through handlePreviewOrBuildClick. A first click stores a
 * short-lived preview state and sends the client a preview packet. A second matching click spawns
 * a stub ship, holds it, starts PB placement into its region and switches the state to building.
 * Two static maps hold each player's open-dockyard state and at most one preview or build state,
 * and PreviewWatchdog polls them on server ticks to remove the barrier, finish builds or cancel
 * them. Stopping goes through stopPreview or the same steps written inline: unregister the build
 * region, then finalizeBuildOrCleanup releases the hold, cancels PB work and deletes the ship if
 * it stayed empty.
 */
package com.misator.heavybullet.backpack.dockyard;

import com.misator.heavybullet.ModBlocks;
import com.misator.heavybullet.network.NetworkHandler;
import com.misator.heavybullet.network.S2CSyncDockyardPreviewStatePacket;
import com.misator.heavybullet.portableblueprints.PBBlueprintDimsReader;
import com.misator.heavybullet.portableblueprints.PBKillSwitch;
import com.misator.heavybullet.portableblueprints.PBReflectionCache;
import com.misator.heavybullet.shiprepairer.PBPreviewBridge;
import com.misator.heavybullet.shiprepairer.S2CStartPBPreviewPacket;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.network.PacketDistributor;
import net.p3pp3rf1y.sophisticatedcore.common.gui.StorageContainerMenuBase;

import nimble.portable_blueprints.items.Blueprint;

import org.jetbrains.annotations.Nullable;
import org.valkyrienskies.core.api.ships.ServerShip;

final class DockyardPreviewLogic {
    /**
     * Keyed by player UUID; holds whether the open dockyard is in block mode and the packed
     * backpack position, where 0 means none. setOpenDockyardState fills it, and the watchdog drops
     * a player's preview when the entry is missing, not in block mode or has position 0.
     */
    private static final Map<UUID, DockyardUpgradeLogic.OpenDockyardState> openDockyardStates = new HashMap<>();
    /**
     * Holds at most one preview or build per player, keyed by player UUID; the state's slotIndex
     * says which of the two blueprint slots it belongs to. PreviewState is immutable, so every
     * change puts a new instance here.
     */
    private static final Map<UUID, PreviewState> previewStates = new HashMap<>();
    /**
     * Window during which a started preview is "ready" for a confirming second click on the same
     * slot; after it, the watchdog or the next click stops the preview.
     */
    private static final long PREVIEW_READY_DURATION_MS = 30000L;
    /**
     * Deadline given to a state when a build starts; once it passes, the watchdog stops the build
     * through the same expiry path as a preview.
     */
    private static final long BUILD_MAX_DURATION_MS = 600000L;  //default 10min
    /**
     * The real-block count must stay unchanged for this long, with no PB queue entry in the
     * region, before a build counts as finished.
     */
    private static final long BUILD_FINISH_STABLE_MS = 3000L; // default 3s stable block data
    /**
     * After a finish, the state is kept with building false for this long; the watchdog's expiry
     * check then stops it and frees the slot.
     */
    private static final long BUILD_FINISH_KEEP_STATE_MS = 5000L; // default 5s before make slot free
    /**
     * A build is cancelled when the PB queue has no entry in its region and the real-block count
     * has not changed for this long.
     */
    private static final long BUILD_IDLE_TIMEOUT_MS = 600000L;    //default 10min => time before announce/stop build for no-idle
    private static final long BUILD_WAIT_STATUS_INTERVAL_MS = 15000L;
    /**
     * Vertical lift of the preview anchor above the backpack block; see
     * computePreviewAnchorFromDims.
     */
    private static final int PREVIEW_RISE_BLOCKS = 5;
    /**
     * Compared with string "id" entries anywhere in the backpack block entity's tag to decide
     * whether the upgrade is still installed.
     */
    private static final ResourceLocation DOCKYARD_UPGRADE_ID =
            new ResourceLocation("heavybullet", "dockyard_upgrade");

    private DockyardPreviewLogic(){}


    /**
     * Stores the open state for the player and replaces any earlier one; a null player is ignored.
     * blockPos is a packed BlockPos long.
     */
    static void setOpenDockyardState(ServerPlayer player, boolean blockMode, long blockPos) {
        if (player == null) return;
        openDockyardStates.put(player.m_20148_(), new DockyardUpgradeLogic.OpenDockyardState(blockMode, blockPos));
    }

    /**
     * Removes both the open state and any preview state of this player. The build region is
     * unregistered before cleanup, and the backpack position is decoded only when a non-zero
     * packed position was stored. The client is always reset to "nothing ready", even when no
     * preview existed.
     */
    static void clearOpenDockyardState(ServerPlayer player) {
        if (player == null) return;
        DockyardUpgradeLogic.OpenDockyardState st = openDockyardStates.remove(player.m_20148_());
        PreviewState ps = previewStates.remove(player.m_20148_());
        if (ps != null) {
            BlockPos backpackPos = (st != null && st.blockPos != 0L) ? BlockPos.m_122022_(st.blockPos) : null;
            try { DockyardActiveBuildRegions.unregister(player.m_284548_(), player.m_20148_(), ps.slotIndex); } catch (Throwable ignored) {}
            finalizeBuildOrCleanup(player.m_284548_(), backpackPos, ps, "clearOpenDockyardState");
        }
        syncPreviewReadyState(player, -1, 0L, false);
        DockyardUpgradeLogic.syncDockyardToClient(player);
    }

    static DockyardUpgradeLogic.OpenDockyardState getOpenDockyardState(ServerPlayer player) {
        if (player == null) return null;
        return openDockyardStates.get(player.m_20148_());
    }

    /**
     * True only for slot 0 or 1 while the player's state is building for that slot and its
     * deadline has not passed. A finished build held for BUILD_FINISH_KEEP_STATE_MS has building
     * false, so it reports false.
     */
    static boolean isBuildingSlot(UUID playerId, int slotIndex) {
        if (playerId == null) return false;
        if (slotIndex < 0 || slotIndex > 1) return false;
        PreviewState ps = previewStates.get(playerId);
        return ps != null && ps.building && ps.isActiveForSlot(slotIndex);
    }

    /**
     * Immutable snapshot of one player's preview or build, replaced as a whole on each change. A
     * preview-only state has null ship anchors, a null region and shipId 0. A build state started
     * by a click has all of them set.
     */
    private static final class PreviewState {
        final int slotIndex;
        /**
         * Wall-clock deadline in milliseconds; isActiveForSlot and the watchdog compare it with
         * System.currentTimeMillis().
         */
        final long untilMs;
        final String blueprintName;
        final UUID blueprintOwner; // owner used for build

        /**
         * World-space anchor from computePreviewAnchorFromDims; it is also the fallback cancel
         * anchor when no ship anchor exists.
         */
        final BlockPos previewAnchorWorld;
        /**
         * Ship-space build anchor: the spawned stub's anchor offset by one block. It is also the
         * fallback barrier position.
         */
        final BlockPos buildAnchorShip;
        final BlockPos barrierPosShip;
        /**
         * 0 means no ship was spawned; cleanup and the hold release skip ship work in that case.
         */
        final long shipId;

        final boolean building;
        /**
         * Inclusive corners from computeCancelRegionFromDims on buildAnchorShip; used for
         * real-block counts, the PB queue check, cancelling and region registration.
         */
        final BlockPos buildRegionMin;
        final BlockPos buildRegionMax;
        /**
         * Set once the watchdog has removed the barrier after the first real block appeared, so
         * that removal runs only once.
         */
        final boolean barrierRemoved;
        /**
         * Last real-block count seen by the watchdog; with lastRealBlockChangeMs it drives both
         * the stability finish and the idle timeout.
         */
        final int lastRealBlockCount;
        /**
         * Time the count last changed; at build start it is the start time, so the idle clock runs
         * from there.
         */
        final long lastRealBlockChangeMs;
        /**
         * Last time the "Waiting for materials" status was pushed; used to limit it to once per
         * second.
         */
        final long lastWaitStatusMs;

        PreviewState(
                int slotIndex,
                long untilMs,
                String blueprintName,
                UUID blueprintOwner,
                BlockPos previewAnchorWorld,
                BlockPos buildAnchorShip,
                BlockPos barrierPosShip,
                long shipId,
                boolean building,
                BlockPos buildRegionMin,
                BlockPos buildRegionMax,
                boolean barrierRemoved,
                int lastRealBlockCount,
                long lastRealBlockChangeMs,
                long lastWaitStatusMs
        ) {
            this.slotIndex = slotIndex;
            this.untilMs = untilMs;
            this.blueprintName = blueprintName;
            this.blueprintOwner = blueprintOwner;

            this.previewAnchorWorld = previewAnchorWorld;
            this.buildAnchorShip = buildAnchorShip;
            this.barrierPosShip = barrierPosShip;
            this.shipId = shipId;

            this.building = building;
            this.buildRegionMin = buildRegionMin;
            this.buildRegionMax = buildRegionMax;
            this.barrierRemoved = barrierRemoved;
            this.lastRealBlockCount = lastRealBlockCount;
            this.lastRealBlockChangeMs = lastRealBlockChangeMs;
            this.lastWaitStatusMs = lastWaitStatusMs;
        }

        /**
         * Needs both a matching slot and an unexpired deadline, so an expired state is inactive
         * even before the watchdog removes it.
         */
        boolean isActiveForSlot(int slot) {
            return slot == slotIndex && this.untilMs > System.currentTimeMillis();
        }
    }

    /**
     * Block mode plus the packed backpack position; a position of 0 means unknown, and the click
     * handler rejects it.
     */
    private record ResolvedOpenState(boolean blockMode, long blockPosLong) {}

    /**
     * Returns the stored open state if there is one. Otherwise it looks up a public no-argument
     * getUpgradeContainer method on the player's current menu by reflection and reads the mode and
     * position from a DockyardUpgradeContainer. The position is packed only in block mode with a
     * non-null position, so any failure or non-block mode gives position 0.
     */
    private static ResolvedOpenState resolveOpenDockyardState(ServerPlayer player) {
        // 1) Prefer the stored open state.
        DockyardUpgradeLogic.OpenDockyardState state = getOpenDockyardState(player);
        if (state != null) {
            return new ResolvedOpenState(state.blockMode, state.blockPos);
        }

        // 2) Fallback: ask the open menu's upgrade container (via reflection) for block mode and position.
        boolean blockMode = false;
        long blockPosLong = 0L;
        if (player != null && player.f_36096_ != null) {
            try {
                Method getUpgradeContainer = player.f_36096_.getClass().getMethod("getUpgradeContainer");
                Object cont = getUpgradeContainer.invoke(player.f_36096_);
                if (cont instanceof DockyardUpgradeContainer duc) {
                    blockMode = duc.isBlockMode();
                    BlockPos pos = duc.getOpenedBlockPos();
                    if (blockMode && pos != null) {
                        blockPosLong = pos.m_121878_();
                    }
                }
            } catch (Throwable ignored) {
                // ignore reflection failures
            }
        }
        return new ResolvedOpenState(blockMode, blockPosLong);
    }

    /**
     * First asks PBBlueprintDimsReader for the blueprint's size and accepts it only if all three
     * sides are positive. Otherwise each side comes from the item tag and defaults to 1, so the
     * result is never smaller than 1x1x1. A read failure counts the same as an unusable size.
     */
    private static PBBlueprintDimsReader.Dims resolveBlueprintDims(ServerLevel level, UUID blueprintOwner,
                                                                   String blueprintName, CompoundTag stackTag) {
        PBBlueprintDimsReader.Dims dims = null;
        try {
            dims = PBBlueprintDimsReader.readDimsBestEffort(level, blueprintOwner, blueprintName);
        } catch (Throwable ignored) {
            dims = null;
        }

        if (dims != null && dims.lunghezzaX() > 0 && dims.altezza() > 0 && dims.lunghezzaZ() > 0) {
            return dims;
        }

        // Fallback to blueprint item tag if the NBT is not readable
        int sx = readPositiveInt(stackTag, "lunghezzaX", 1);
        int sy = readPositiveInt(stackTag, "altezza", 1);
        int sz = readPositiveInt(stackTag, "lunghezzaZ", 1);
        // The constructor order is altezza, lunghezzaX, lunghezzaZ, so height comes first here.
        return new PBBlueprintDimsReader.Dims(sy, sx, sz);
    }

    /**
     * Returns the tag's int when the key is present and the value is positive. A missing key,
     * zero, a negative value or a read failure gives def, raised to at least 1. Example: a stored
     * -3 with def 1 returns 1.
     */
    private static int readPositiveInt(CompoundTag tag, String key, int def) {
        try {
            if (tag != null && tag.m_128441_(key)) {
                int v = tag.m_128451_(key);
                if (v > 0) return v;
            }
        } catch (Throwable ignored) {}
        return Math.max(1, def);
    }

    /**
     * Centres the footprint on the backpack and raises it by PREVIEW_RISE_BLOCKS. With even sizes,
     * integer division places the origin half a block toward positive, and X is then shifted one
     * more block negative. Example: backpack (10,64,20) with X 5 and Z 4 gives originX 10-2-1=7,
     * originZ 20-1=19, Y 69.
     */
    private static BlockPos computePreviewAnchorFromDims(BlockPos backpackPos, int sizeX, int sizeZ) {
        if (backpackPos == null) return null;
        int sx = Math.max(1, sizeX);
        int sz = Math.max(1, sizeZ);
        int originX = backpackPos.m_123341_() - (sx - 1) / 2;
        int originZ = backpackPos.m_123343_() - (sz - 1) / 2;
        int originY = backpackPos.m_123342_() + PREVIEW_RISE_BLOCKS;
        originX = originX - 1;
        return new BlockPos(originX, originY, originZ);
    }

    /**
     * Returns {min, max} of an inclusive box that starts at the anchor; each size is clamped to at
     * least 1, so max is never below min. Example: anchor (7,69,19) with sizes 5,3,4 gives max
     * (11,71,22). A null anchor returns null, and callers turn that into null corners.
     */
    private static BlockPos[] computeCancelRegionFromDims(BlockPos anchor, int sizeX, int sizeY, int sizeZ) {
        if (anchor == null) return null;
        int sx = Math.max(1, sizeX);
        int sy = Math.max(1, sizeY);
        int sz = Math.max(1, sizeZ);
        BlockPos min = anchor;
        BlockPos max = new BlockPos(anchor.m_123341_() + Math.max(0, sx - 1), anchor.m_123342_() + Math.max(0, sy - 1), anchor.m_123343_() + Math.max(0, sz - 1));
        return new BlockPos[]{min, max};
    }

    /**
     * Readiness is sent only to this player. Slot -1, time 0 and building false is the "nothing
     * ready" form used by every stop path.
     */
    private static void syncPreviewReadyState(ServerPlayer player, int readySlot, long readyUntilMs, boolean building) {
        if (player == null) return;
        NetworkHandler.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new S2CSyncDockyardPreviewStatePacket(readySlot, readyUntilMs, building));
    }

    /**
     * Removes the player's state if one exists, unregisters its build region and runs cleanup with
     * the given reason. It then always resets the client's ready state and re-syncs the dockyard
     * UI. Last, it sends a preview packet with the player's id as owner, previewAnchorWorld in
     * both positions and both flags false; errors from that send are swallowed.
     */
    private static void stopPreview(ServerPlayer player, BlockPos previewAnchorWorld, String blueprintName, @Nullable BlockPos backpackPosOrNull, String reason) {
        if (player == null) return;
        PreviewState ps = previewStates.remove(player.m_20148_());
        if (ps != null) {
            try { DockyardActiveBuildRegions.unregister(player.m_284548_(), player.m_20148_(), ps.slotIndex); } catch (Throwable ignored) {}
            finalizeBuildOrCleanup(player.m_284548_(), backpackPosOrNull, ps, reason);
        }
        syncPreviewReadyState(player, -1, 0L, false);
        DockyardUpgradeLogic.syncDockyardToClient(player);
        try {
            S2CStartPBPreviewPacket.send(
                    player,
                    player.m_20148_(),
                    blueprintName == null ? "" : blueprintName,
                    previewAnchorWorld,
                    previewAnchorWorld,
                    false,
                    false
            );
        } catch (Throwable ignored) {}
    }

    /**
     * Depth-first search of nested compounds and lists for a string "id" equal to targetId. A
     * compound's own id is checked before its children, any other tag type yields false, and the
     * search returns at the first hit.
     */
    private static boolean containsUpgradeIdRecursively(
            Tag tag,
            ResourceLocation targetId
    ) {
        if (tag == null || targetId == null) return false;

        if (tag instanceof CompoundTag compound) {
            // Tag type 8 is the string tag, so a numeric "id" is never compared.
            if (compound.m_128425_("id", 8) &&
                    targetId.toString().equals(compound.m_128461_("id"))) {
                return true;
            }

            for (String key : compound.m_128431_()) {
                if (containsUpgradeIdRecursively(compound.m_128423_(key), targetId)) {
                    return true;
                }
            }

            return false;
        }

        if (tag instanceof ListTag list) {
            for (int i = 0; i < list.size(); i++) {
                if (containsUpgradeIdRecursively(list.get(i), targetId)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Scans the block entity's whole tag. If reading it throws, the answer is true, so a read
     * failure alone never stops a preview or build.
     */
    private static boolean hasDockyardUpgradeInstalled(BlockEntity be) {
        if (be == null) return false;
        try {
            CompoundTag tag = be.m_187480_();
            return containsUpgradeIdRecursively(tag, DOCKYARD_UPGRADE_ID);
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Only an exact "server" owner string counts; a read failure counts as not server.
     */
    private static boolean isServerBlueprintTag(CompoundTag nbt) {
        if (nbt == null) return false;
        try {
            return "server".equals(nbt.m_128461_("owner"));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Owner used for the client preview. A missing, blank, "worn" or unparsable owner tag falls
     * back to the given id, while "server" maps to null. Example: "server" gives null and "worn"
     * gives the fallback. A null fallback returns null before the tag is read.
     */
    private static UUID parseBlueprintOwnerForPreview(CompoundTag nbt, UUID fallback) {
        if (fallback == null) return null;
        if (nbt == null) return fallback;
        String ownerTag = "";
        try { ownerTag = nbt.m_128461_("owner"); } catch (Throwable ignored) {}
        if (ownerTag == null || ownerTag.isBlank()) return fallback;
        if ("server".equals(ownerTag)) return null;
        if ("worn".equals(ownerTag)) return fallback;
        try {
            return UUID.fromString(ownerTag);
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Same as the preview variant, except that "server" also gives the fallback, so the result is
     * never null when the fallback is non-null. This value is stored as
     * PreviewState.blueprintOwner, and slot matching compares against it.
     */
    private static UUID parseBlueprintOwnerForBuild(CompoundTag nbt, UUID fallback) {
        if (fallback == null) return null;
        if (nbt == null) return fallback;
        String ownerTag = "";
        try { ownerTag = nbt.m_128461_("owner"); } catch (Throwable ignored) {}
        if (ownerTag == null || ownerTag.isBlank()) return fallback;
        if ("server".equals(ownerTag) || "worn".equals(ownerTag)) return fallback;
        try {
            return UUID.fromString(ownerTag);
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Requires a non-empty stack whose item is a Blueprint.
     */
    private static boolean isValidBlueprintStack(ItemStack stack) {
        return stack != null && !stack.m_41619_() && (stack.m_41720_() instanceof Blueprint);
    }

    /**
     * True only if the slot still holds a Blueprint whose "nome" is non-blank and equal to the
     * state's name, and whose build owner, resolved as at click time, equals the stored owner. The
     * watchdog uses it to stop previews whose slot was emptied or swapped.
     */
    private static boolean doesStackMatchPreviewState(ServerPlayer player, ItemStack stack, PreviewState ps) {
        if (player == null || ps == null) return false;
        if (!isValidBlueprintStack(stack)) return false;
        CompoundTag nbt = stack.m_41783_();
        if (nbt == null) return false;
        String nome;
        try {
            nome = nbt.m_128461_("nome");
        } catch (Throwable ignored) {
            nome = "";
        }
        if (nome == null || nome.isBlank()) return false;
        if (!Objects.equals(nome, ps.blueprintName)) return false;
        UUID owner = parseBlueprintOwnerForBuild(nbt, player.m_20148_());
        return Objects.equals(owner, ps.blueprintOwner);
    }

    /**
     * Cleanup order: release the ship hold, cancel the PB build, remove the barrier, then delete
     * the ship only if nothing real was placed. Callers first unregister the build region, which
     * is kept under the building player's id. A state that never built has shipId 0 and null
     * region and anchors, so nothing here acts on it.
     */
    private static void finalizeBuildOrCleanup(ServerLevel level, @Nullable BlockPos backpackPos, PreviewState ps, String reason) {
        if (level == null || ps == null) return;

        ServerShip ship = null;
        // The ship is looked up only when one was spawned, and its hold is released first.
        if (ps.shipId != 0L) {
            try {
                ship = DockyardShipSpawnLogic.findServerShipById(level, ps.shipId);
            } catch (Throwable ignored) { ship = null; }
            if (ship != null) {
                try { DockyardShipSpawnLogic.releaseHoldAfterBuild(level, ship); } catch (Throwable ignored) {}
            }
        }

        try {
            if (ps.blueprintOwner != null
                && ps.blueprintName != null && !ps.blueprintName.isBlank()
                && ps.buildRegionMin != null && ps.buildRegionMax != null) {
                // Click-started builds always set buildAnchorShip; the world preview anchor is
                // only a fallback.
                BlockPos cancelAnchor = (ps.buildAnchorShip != null) ? ps.buildAnchorShip : ps.previewAnchorWorld;
                PBKillSwitch.cancelBuildFor(level, ps.blueprintOwner, ps.blueprintName, cancelAnchor, ps.buildRegionMin, ps.buildRegionMax, "dockyard_" + reason);
            }
        } catch (Throwable ignored) {}

        // Falls back to the build anchor when the spawn supplied no barrier position; a
        // preview-only state has neither, so nothing is removed.
        BlockPos barrierPos = (ps.barrierPosShip != null) ? ps.barrierPosShip : ps.buildAnchorShip;
        if (barrierPos != null) {
            DockyardShipSpawnLogic.removeBarrierAndNotifyVs(level, barrierPos);
        }

        // The count runs after the barrier step and skips barrier blocks. A ship with no real
        // block in its region is deleted, and one with any real block is kept; this is how a
        // finished build survives its later expiry cleanup.
        boolean hasRealBlocks = (ps.buildRegionMin != null && ps.buildRegionMax != null)
                && countRealBlocks(level, ps.buildRegionMin, ps.buildRegionMax) > 0;
        if (!hasRealBlocks && ship != null) {
            DockyardShipSpawnLogic.deleteShip(level, ship);
        }
    }

    /**
     * Counts both the mod's timed barrier block and one vanilla block constant as barriers. The
     * mod-block check is guarded, so a failure there still allows the vanilla comparison.
     */
    private static boolean isBarrierBlock(BlockState st) {
        if (st == null) return false;
        try {
            if (st.m_60734_() == ModBlocks.TIMED_BARRIER.get()) return true;
        } catch (Throwable ignored) {}
        return st.m_60734_() == Blocks.f_50375_;
    }

    /**
     * Normalises the corners, so min and max may come in either order, then visits every position
     * of the inclusive box. States where m_60795_ is true and barrier blocks are skipped. The cost
     * is the box volume: a 5x3x4 region reads 60 states per call.
     */
    private static int countRealBlocks(ServerLevel level, BlockPos min, BlockPos max) {
        if (level == null || min == null || max == null) return 0;
        int minX = Math.min(min.m_123341_(), max.m_123341_());
        int minY = Math.min(min.m_123342_(), max.m_123342_());
        int minZ = Math.min(min.m_123343_(), max.m_123343_());
        int maxX = Math.max(min.m_123341_(), max.m_123341_());
        int maxY = Math.max(min.m_123342_(), max.m_123342_());
        int maxZ = Math.max(min.m_123343_(), max.m_123343_());
        int c = 0;
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    BlockState st = level.m_8055_(new BlockPos(x, y, z));
                    if (st == null) continue;
                    if (st.m_60795_()) continue;
                    if (isBarrierBlock(st)) continue;
                    c++;
                }
            }
        }
        return c;
    }

    /**
     * Same scan order as countRealBlocks (x, then y, then z) but returns the first matching
     * position, or null when there is none.
     */
    @Nullable
    private static BlockPos findFirstRealBlock(ServerLevel level, BlockPos min, BlockPos max) {
        if (level == null || min == null || max == null) return null;
        int minX = Math.min(min.m_123341_(), max.m_123341_());
        int minY = Math.min(min.m_123342_(), max.m_123342_());
        int minZ = Math.min(min.m_123343_(), max.m_123343_());
        int maxX = Math.max(min.m_123341_(), max.m_123341_());
        int maxY = Math.max(min.m_123342_(), max.m_123342_());
        int maxZ = Math.max(min.m_123343_(), max.m_123343_());
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    BlockState st = level.m_8055_(p);
                    if (st == null) continue;
                    if (st.m_60795_()) continue;
                    if (isBarrierBlock(st)) continue;
                    return p;
                }
            }
        }
        return null;
    }

    /**
     * Writes the ship id under "slot_binding_<slot>" in the owner's dockyard saved data. A null
     * level or owner, or ship id 0, writes nothing, and errors are swallowed.
     */
    private static void bindShipToSlot(ServerLevel level, UUID owner, int slotIndex, long shipId) {
        if (level == null || owner == null || shipId == 0L) return;
        try {
            CompoundTag d = DockyardSavedData.get(level).getDockyardData(owner);
            d.m_128356_("slot_binding_" + slotIndex, shipId);
            DockyardSavedData.get(level).setDockyardData(owner, d);
        } catch (Throwable ignored) {}
    }

    /**
     * If the shared cooldown is running, sets an empty status for 3 s, syncs the UI and answers
     * false; otherwise starts the cooldown and answers true. The build path calls it before the
     * space check, so a click refused for blocked space has already started the cooldown.
     */
    private static boolean tryConsumeSharedCooldownOrNotify(ServerPlayer player, ServerLevel level, BlockPos backpackPos) {
        if (player == null || level == null) return false;
        UUID owner = player.m_20148_();
        if (owner == null) return false;
        if (DockyardUiCooldowns.isSharedCooldownActive(level, owner)) {
            DockyardUiCooldowns.setStatus(level, owner, "", 3000L);
            DockyardUpgradeLogic.syncDockyardToClient(player);
            return false;
        }
        DockyardUiCooldowns.applySharedCooldown(level, owner);
        return true;
    }

    /**
     * NONE means the area is free. BLOCKS covers real blocks in the area and invalid input. SHIP
     * means a ship was found above the area.
     */
    private enum BuildSpaceFail { NONE, BLOCKS, SHIP }

    /**
     * Predicts the build region by applying to the world preview anchor the same one-block offset
     * that the build path applies to the spawned ship's anchor. Real blocks are checked before
     * ships, so an area with both reports BLOCKS.
     */
    private static BuildSpaceFail checkBuildSpace(ServerLevel level, BlockPos previewAnchorWorld, int sizeX, int sizeY, int sizeZ) {
        if (level == null || previewAnchorWorld == null) return BuildSpaceFail.BLOCKS;
        int sx = Math.max(1, sizeX);
        int sy = Math.max(1, sizeY);
        int sz = Math.max(1, sizeZ);
        BlockPos buildAnchorShipPredicted = previewAnchorWorld.m_122025_(1);
        BlockPos[] region = computeCancelRegionFromDims(buildAnchorShipPredicted, sx, sy, sz);
        BlockPos min = (region != null) ? region[0] : null;
        BlockPos max = (region != null) ? region[1] : null;
        if (min == null || max == null) return BuildSpaceFail.BLOCKS;
        if (countRealBlocks(level, min, max) > 0) return BuildSpaceFail.BLOCKS;
        if (hasAnyShipInRegion(level, min, max)) return BuildSpaceFail.SHIP;
        return BuildSpaceFail.NONE;
    }

    /**
     * Probes one column per (x, z) of the box, starting at its lowest Y, with a search distance of
     * the box height plus five. Example: Y 69..71 gives 2 + 5 = 7. A handle with id 0 does not
     * count.
     */
    private static boolean hasAnyShipInRegion(ServerLevel level, BlockPos min, BlockPos max) {
        if (level == null || min == null || max == null) return false;
        int minX = Math.min(min.m_123341_(), max.m_123341_());
        int minY = Math.min(min.m_123342_(), max.m_123342_());
        int minZ = Math.min(min.m_123343_(), max.m_123343_());
        int maxX = Math.max(min.m_123341_(), max.m_123341_());
        int maxY = Math.max(min.m_123342_(), max.m_123342_());
        int maxZ = Math.max(min.m_123343_(), max.m_123343_());
        double maxDistance = Math.max(1.0d, (maxY - minY) + 5.0d);
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                BlockPos col = new BlockPos(x, minY, z);
                DockyardUpgradeLogic.ServerShipHandle ship = DockyardUpgradeLogic.findShipAboveBlock(level, col, maxDistance);
                if (ship != null && ship.getId() != 0L) return true;
            }
        }
        return false;
    }

    /**
     * Handles a click on slot 0 or 1. A first click starts a preview. A second click on the same
     * ready slot with the same blueprint name and owner starts a build. A click on a building slot
     * cancels it, and a click with another blueprint or slot replaces the preview. Each refusal is
     * reported to the client as a status text.
     */
    static void handlePreviewOrBuildClick(ServerPlayer player, int slotIndex) {
        if (player == null) return;
        if (slotIndex < 0 || slotIndex > 1) return;

        ResolvedOpenState stResolved = resolveOpenDockyardState(player);
        // Requires block mode and a known backpack position, because every later step works from
        // that position.
        if (!stResolved.blockMode || stResolved.blockPosLong == 0L) {
            DockyardUiCooldowns.setStatus(player.m_284548_(), player.m_20148_(), "Dockyard not in block mode", 3000L);
            DockyardUpgradeLogic.syncDockyardToClient(player);
            return;
        }

        // General click gate; a refused click returns without a status message.
        if (!DockyardUiCooldowns.tryBeginAnyClick(player, "")) return;
        ServerLevel level = player.m_284548_();
        BlockPos backpackPos = BlockPos.m_122022_(stResolved.blockPosLong);
        PreviewState current = previewStates.get(player.m_20148_());
        // Stops an expired state first, so the checks below treat this click as a fresh start.
        if (current != null && current.untilMs <= System.currentTimeMillis()) {
            stopPreview(player, current.previewAnchorWorld, current.blueprintName, backpackPos, "expired_before_click");
            current = null;
        }

        // Cancel an active build on this slot
        if (current != null && current.isActiveForSlot(slotIndex) && current.building) {
            // Both the shared cooldown and the "stop" action gate must pass. PB is cancelled with
            // the ship-space anchor when one exists, then stopPreview runs the full cleanup.
            if (!tryConsumeSharedCooldownOrNotify(player, level, backpackPos)) return;
            if (!DockyardUiCooldowns.tryBeginActionClick(player, "stop", "")) return;

            UUID bpOwner = current.blueprintOwner;
            String bpName = current.blueprintName;
            BlockPos anchorShip = current.buildAnchorShip;
            BlockPos min = current.buildRegionMin;
            BlockPos max = current.buildRegionMax;
            if (anchorShip != null) {
                PBKillSwitch.cancelBuildFor(level, bpOwner, bpName, anchorShip, min, max,"dockyard_cancel_click");
            } else {
                PBKillSwitch.cancelBuildFor(level, bpOwner, bpName, current.previewAnchorWorld, min, max,"dockyard_cancel_click");
            }
            stopPreview(player, current.previewAnchorWorld, bpName, backpackPos, "cancel_click");
            return;
        }

        // The wrapper comes from the menu currently open; without it there is no blueprint
        // inventory to read.
        DockyardUpgradeWrapper wrapper = findDockyardWrapperFromOpenContainer(player);
        if (wrapper == null) {
            DockyardUiCooldowns.setStatus(level, player.m_20148_(), "Dockyard wrapper not found", 3000L);
            DockyardUpgradeLogic.syncDockyardToClient(player);
            return;
        }
        IItemHandler inv = wrapper.getBlueprintInv();
        if (!(inv instanceof ItemStackHandler)) {
            DockyardUiCooldowns.setStatus(level, player.m_20148_(), "Blueprint inventory not available", 3000L);
            DockyardUpgradeLogic.syncDockyardToClient(player);
            return;
        }

        // slotIndex has been range-checked to 0..1, and the handler must have at least two slots.
        ItemStack stack = ((ItemStackHandler) inv).getStackInSlot(slotIndex);
        if (stack.m_41619_() || !(stack.m_41720_() instanceof Blueprint)) {
            DockyardUiCooldowns.setStatus(level, player.m_20148_(), "No blueprint in slot", 3000L);
            DockyardUpgradeLogic.syncDockyardToClient(player);
            return;
        }

        // The blueprint is identified by its "nome" key, and a blank name stops here.
        CompoundTag nbt = stack.m_41784_();
        String nome = nbt.m_128461_("nome");
        if (nome == null || nome.isBlank()) {
            DockyardUiCooldowns.setStatus(level, player.m_20148_(), "Invalid blueprint", 3000L);
            DockyardUpgradeLogic.syncDockyardToClient(player);
            return;
        }

        // Build owner never resolves to "server"; it falls back to the clicking player
        UUID clickedOwnerForBuild = parseBlueprintOwnerForBuild(nbt, player.m_20148_());
        // Size and anchor are computed before branching, so the build and the new-preview paths
        // both use this anchor.
        PBBlueprintDimsReader.Dims dims = resolveBlueprintDims(level, clickedOwnerForBuild, nome, nbt);
        BlockPos previewAnchorWorld = computePreviewAnchorFromDims(backpackPos, dims.lunghezzaX(), dims.lunghezzaZ());
        if (previewAnchorWorld == null) return;

        // Building states on this slot returned above, so a state here is a ready preview or a
        // finished build that is still being held.
        if (current != null && current.isActiveForSlot(slotIndex)) {
            // Build on slot (PreviewReady click)
            boolean sameNome = Objects.equals(current.blueprintName, nome);
            boolean sameOwner = Objects.equals(current.blueprintOwner, clickedOwnerForBuild);

            // Any mismatch in name or owner skips the build and replaces the old preview with a
            // new one.
            if (sameNome && sameOwner) {
                // Players with the creative flag skip the material check on the backpack block
                // entity.
                boolean creative = (player.f_8941_ != null && player.f_8941_.m_9295_());
                if (!creative) {
                    BlockEntity be = level.m_7702_(backpackPos);
                    boolean ok = DockyardBlueprintCostChecker.hasAllItemsForBlueprint(level, be, clickedOwnerForBuild, nome);
                    if (!ok) {
                        DockyardUiCooldowns.setStatus(level, player.m_20148_(), "NOT ENOUGH BLOCKS" , 5000L);
                        DockyardUpgradeLogic.syncDockyardToClient(player);
                        return;
                    }
                }

                if (!tryConsumeSharedCooldownOrNotify(player, level, backpackPos)) return;
                // Sizes are clamped to at least 1 again, so the space check, the spawn and the
                // cancel region all use the same box.
                int sizeX = Math.max(1, dims.lunghezzaX());
                int sizeY = Math.max(1, dims.altezza());
                int sizeZ = Math.max(1, dims.lunghezzaZ());

                // The area must hold no real blocks and no ship; a refusal shows for 5 s and
                // spawns nothing.
                BuildSpaceFail fail = checkBuildSpace(level, previewAnchorWorld, sizeX, sizeY, sizeZ);
                if (fail != BuildSpaceFail.NONE) {
                    String msg = (fail == BuildSpaceFail.SHIP) ? "Blocked: ship in area" : "Blocked: blocks in area";
                    DockyardUiCooldowns.setStatus(level, player.m_20148_(), msg, 5000L);
                    DockyardUpgradeLogic.syncDockyardToClient(player);
                    return;
                }

                // Only now create the ship, so blocked attempts never spawn one
                UUID bpOwner = clickedOwnerForBuild;
                // PB placement receives freeBuild true and an empty container list.
                boolean freeBuild = true;
                List<BlockPos> containers = Collections.emptyList();

                // From here on we consider the click as "used"
                if (!DockyardUiCooldowns.tryBeginActionClick(player, "build", "")) return;

                // A null spawn or ship id 0 returns with no state recorded; by then the shared
                // cooldown and the "build" action click are already used.
                DockyardShipSpawnLogic.SpawnedStub spawned =
                        DockyardShipSpawnLogic.spawnStubShip(level, previewAnchorWorld, sizeX, sizeY, sizeZ);
                if (spawned == null) return;

                long shipId;
                try {
                    shipId = spawned.ship().getId();
                } catch (Throwable ignored) {
                    shipId = 0L;
                }
                if (shipId == 0L) return;

                BlockPos shipAnchor = spawned.anchorShipSpace();
                // The build anchor is the ship anchor offset by one block, the same offset that
                // checkBuildSpace predicted.
                BlockPos buildAnchorShip = shipAnchor.m_122025_(1);
                BlockPos barrierPosShip = spawned.barrierPosShipSpace();

                // cancel region must match builder bounds (enclosure region)
                BlockPos[] region = computeCancelRegionFromDims(buildAnchorShip, sizeX, sizeY, sizeZ);
                BlockPos min = (region != null) ? region[0] : null;
                BlockPos max = (region != null) ? region[1] : null;

                // The slot binding is saved, the ship is held at the preview anchor, and only then
                // does PB placement start with the blueprint stack.
                bindShipToSlot(level, player.m_20148_(), slotIndex, shipId);
                DockyardShipSpawnLogic.applyHoldDuringBuild(level, spawned.ship(), previewAnchorWorld);

                PBPreviewBridge.startPlacement(level, bpOwner, nome, buildAnchorShip, freeBuild, containers, stack);

                UUID slotOwner = player.m_20148_();
                // The slug falls back to "ship" when sanitizing the name leaves nothing.
                String slug = DockyardUpgradeLogic.sanitizeSlug(nome);
                if (slug.isBlank()) slug = "ship";
                String uniqueRegisteredName = DockyardShipIOLogic.resolveRegisteredNameForBlueprintBuild(level, slotOwner, slotIndex, nome);
                DockyardUpgradeLogic.setSlotMeta(level, slotOwner, slotIndex, slug, uniqueRegisteredName);

                long nowMs = System.currentTimeMillis();
                // A deadline of now plus BUILD_MAX_DURATION_MS. The new state starts with count 0
                // and change time now, which starts the idle clock, and barrierRemoved false, so
                // the watchdog removes the barrier after the first real block.
                long until = nowMs + BUILD_MAX_DURATION_MS;
                previewStates.put(player.m_20148_(), new PreviewState(slotIndex, until, nome, bpOwner, previewAnchorWorld, buildAnchorShip, barrierPosShip, shipId, true, min, max, false, 0, nowMs, 0L));
                // Registered under the player's id and slot, which is the same key every cleanup
                // path unregisters.
                DockyardActiveBuildRegions.register(level, player.m_20148_(), slotIndex, min, max, backpackPos);

                syncPreviewReadyState(player, slotIndex, until, true);
                DockyardUpgradeLogic.syncDockyardToClient(player);

                try {
                    // Uses the same packet form as stopPreview (both flags false and the anchor
                    // twice), but with the preview owner, which is null for "server" blueprints.
                    UUID ownerForPreview = parseBlueprintOwnerForPreview(nbt, player.m_20148_());
                    S2CStartPBPreviewPacket.send(player, ownerForPreview, nome, previewAnchorWorld, previewAnchorWorld, false, false);
                } catch (Throwable ignored) {}
                return;
            }

            // Switch blueprint in a Preview Ready slot
            stopPreview(player, current.previewAnchorWorld, current.blueprintName, backpackPos, "switch_blueprint");
        }

        // Start preview (no ship spawn yet).
        long until = System.currentTimeMillis() + PREVIEW_READY_DURATION_MS;
        // The new state holds only the name, the build owner and the world anchor. Its ship fields
        // are null or 0, so cleanup does nothing for it, and it expires PREVIEW_READY_DURATION_MS
        // later.
        previewStates.put(player.m_20148_(), new PreviewState(slotIndex, until, nome, clickedOwnerForBuild, previewAnchorWorld, null, null, 0L, false, null, null, false, 0, System.currentTimeMillis(), 0L));
        syncPreviewReadyState(player, slotIndex, until, false);
        DockyardUpgradeLogic.syncDockyardToClient(player);

        try {
            UUID ownerForPreview = parseBlueprintOwnerForPreview(nbt, player.m_20148_());
            // Unlike the build and stop packets, this one sets both flags true and passes the
            // backpack position as the second position.
            S2CStartPBPreviewPacket.send(player, ownerForPreview, nome, previewAnchorWorld, backpackPos, true, true);
        } catch (Throwable ignored) {}
    }

    /**
     * Returns the wrapper of the first DockyardUpgradeContainer in the open storage menu that has
     * a DockyardUpgradeWrapper. Returns null when the menu is not a StorageContainerMenuBase or
     * has no such container.
     */
    @Nullable
    private static DockyardUpgradeWrapper findDockyardWrapperFromOpenContainer(ServerPlayer player) {
        if (player == null) return null;
        if (!(player.f_36096_ instanceof StorageContainerMenuBase<?> storageMenu)) return null;

        DockyardUpgradeWrapper wrapper = null;
        for (Object entry : storageMenu.getUpgradeContainers().values()) {
            if (!(entry instanceof DockyardUpgradeContainer duc)) continue;
            Object w = duc.getUpgradeWrapper();
            if (!(w instanceof DockyardUpgradeWrapper dw)) continue;
            wrapper = dw;
            break;
        }
        return wrapper;
    }

    @Nullable
    static DockyardUpgradeWrapper findOpenDockyardWrapper(ServerPlayer player) {
        return findDockyardWrapperFromOpenContainer(player);
    }

    /**
     * True if PB's place-block list has an entry in this same level whose position lies inside the
     * inclusive box. A missing or empty list gives false. The list is copied before the scan, so
     * changes to it during the loop do not disturb it.
     */
    private static boolean pbHasPendingWorkInRegion(ServerLevel level, BlockPos min, BlockPos max) {
        if (level == null || min == null || max == null) return false;

        // If PB internals are missing, we prefer NOT to trust the queue.
        // Returning false here allows the idle watchdog to work as a safe fallback.
        List list = PBReflectionCache.getPlaceBlocksListOrNull();
        if (list == null || list.isEmpty()) return false;

        int minX = Math.min(min.m_123341_(), max.m_123341_());
        int minY = Math.min(min.m_123342_(), max.m_123342_());
        int minZ = Math.min(min.m_123343_(), max.m_123343_());
        int maxX = Math.max(min.m_123341_(), max.m_123341_());
        int maxY = Math.max(min.m_123342_(), max.m_123342_());
        int maxZ = Math.max(min.m_123343_(), max.m_123343_());

        List snapshot = new ArrayList<>(list);
        for (Object pb : snapshot) {
            if (pb == null) continue;

            Object lvlObj = PBReflectionCache.getPlaceBlockServerLevelOrNull(pb);
            // Levels are compared by identity, so entries in other dimensions are skipped.
            if (!(lvlObj instanceof ServerLevel sl) || sl != level) continue;

            BlockPos p = PBReflectionCache.getPlaceBlockPosOrNull(pb);
            if (p == null) continue;

            int x = p.m_123341_();
            int y = p.m_123342_();
            int z = p.m_123343_();
            if (x < minX || x > maxX || y < minY || y > maxY || z < minZ || z > maxZ) continue;

            // Presence of an entry in PlaceBlocks is enough to consider the region "busy".
            return true;
        }

        return false;
    }

    /**
     * Releases the ship's hold when a ship was spawned, with errors swallowed. The watchdog calls
     * it before stopPreview, whose cleanup also tries to release the hold.
     */
    private static void tryReleaseHoldFailSafe(ServerLevel level, PreviewState ps) {
        if (level == null || ps == null) return;
        if (ps.shipId == 0L) return;
        try {
            ServerShip ship = DockyardShipSpawnLogic.findServerShipById(level, ps.shipId);
            if (ship != null) {
                DockyardShipSpawnLogic.releaseHoldAfterBuild(level, ship);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Server-tick watchdog on the Forge bus. Every CHECK_INTERVAL_TICKS ticks it walks all preview
     * states. States of offline players are dropped. It stops previews whose open state is
     * missing, whose deadline has passed, whose block entity, upgrade or item handler is gone,
     * whose blueprint slot changed, or that have a foreign ship above. For building states it then
     * tracks real-block counts, removes the barrier, updates the waiting status, and ends the
     * build by idle timeout or by a stable finish.
     */
    @Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class PreviewWatchdog {

        private PreviewWatchdog() {}

        /**
         * Tick count of the last pass; static, so it carries over between ticks and starts at 0.
         */
        private static long lastCheckGameTime = 0L;
        private static final int CHECK_INTERVAL_TICKS = 10;

        @SubscribeEvent
        public static void onServerTick(TickEvent.ServerTickEvent event) {
            // Acts only in the END phase, so each tick is counted once.
            if (event.phase != TickEvent.Phase.END) return;
            MinecraftServer server = event.getServer();
            if (server == null) return;

            long gt = server.m_129921_();
            // Example: a pass at tick 100 skips ticks 101 to 109 and runs again at 110.
            if (gt < lastCheckGameTime + CHECK_INTERVAL_TICKS) return;
            lastCheckGameTime = gt;

            if (previewStates.isEmpty()) return;

            long nowMs = System.currentTimeMillis();
            // Iterates over a copy of the keys, because stopPreview and the removals below change
            // the map inside the loop.
            List<UUID> uuids = new ArrayList<>(previewStates.keySet());
            for (UUID playerId : uuids) {
                PreviewState ps = previewStates.get(playerId);
                if (ps == null) continue;

                ServerPlayer sp = server.m_6846_().m_11259_(playerId);
                // For an offline player the state is removed without region unregistering or ship
                // cleanup.
                if (sp == null) {
                    previewStates.remove(playerId);
                    continue;
                }

                DockyardUpgradeLogic.OpenDockyardState st = openDockyardStates.get(playerId);
                // Cleanup runs with no backpack position here because the open state is not
                // usable.
                if (st == null || !st.blockMode || st.blockPos == 0L) {
                    previewStates.remove(playerId);
                    try { DockyardActiveBuildRegions.unregister(sp.m_284548_(), playerId, ps.slotIndex); } catch (Throwable ignored) {}
                    finalizeBuildOrCleanup(sp.m_284548_(), null, ps, "watchdog_missing_openState");
                    syncPreviewReadyState(sp, -1, 0L, false);
                    DockyardUpgradeLogic.syncDockyardToClient(sp);
                    continue;
                }

                BlockPos backpackPos = BlockPos.m_122022_(st.blockPos);
                ServerLevel level = sp.m_284548_();

                // Covers a ready preview past its window, a build past its maximum duration and a
                // finished build past its keep time. stopPreview's cleanup keeps a ship that has
                // real blocks.
                if (ps.untilMs <= nowMs) {
                    stopPreview(sp, ps.previewAnchorWorld, ps.blueprintName, backpackPos, "watchdog_preview_expired");
                    continue;
                }

                BlockEntity be = level.m_7702_(backpackPos);
                if (be == null) {
                    tryReleaseHoldFailSafe(level, ps);
                    stopPreview(sp, ps.previewAnchorWorld, ps.blueprintName, backpackPos, "watchdog_backpack_be_null");
                    continue;
                }

                // A failure to read the tag counts as installed.
                if (!hasDockyardUpgradeInstalled(be)) {
                    tryReleaseHoldFailSafe(level, ps);
                    stopPreview(sp, ps.previewAnchorWorld, ps.blueprintName, backpackPos, "watchdog_upgrade_missing");
                    continue;
                }

                IItemHandler itemHandler;
                try {
                    itemHandler = be.getCapability(ForgeCapabilities.ITEM_HANDLER).orElse(null);
                } catch (Throwable ignored) {
                    itemHandler = null;
                }
                if (itemHandler == null) {
                    tryReleaseHoldFailSafe(level, ps);
                    stopPreview(sp, ps.previewAnchorWorld, ps.blueprintName, backpackPos, "watchdog_backpack_itemhandler_missing");
                    continue;
                }

                // The slot contents are checked only while the dockyard menu is open; with it
                // closed, this check is skipped.
                DockyardUpgradeWrapper wrapper = findDockyardWrapperFromOpenContainer(sp);
                if (wrapper != null) {
                    IItemHandler inv = wrapper.getBlueprintInv();
                    if (inv instanceof ItemStackHandler) {
                        int slot = ps.slotIndex;
                        if (slot < 0 || slot > 1) {
                            stopPreview(sp, ps.previewAnchorWorld, ps.blueprintName, backpackPos, "watchdog_bad_slot");
                            continue;
                        }
                        ItemStack inSlot = ((ItemStackHandler) inv).getStackInSlot(slot);
                        if (!doesStackMatchPreviewState(sp, inSlot, ps)) {
                            stopPreview(sp, ps.previewAnchorWorld, ps.blueprintName, backpackPos, "watchdog_slot_changed_or_empty");
                            continue;
                        }
                    }
                }

                // Looks up to 20 blocks above the backpack. A ready preview ignores any ship found
                // there. A build stops when the ship above is not its own ship, or when either id
                // is 0.
                DockyardUpgradeLogic.ServerShipHandle shipAbove = DockyardUpgradeLogic.findShipAboveBlock(level, backpackPos, 20.0D);
                if (shipAbove != null) {
                    if (!ps.building) {
                        // Preview Ready: ownership is decided by the click logic, keep minimal here
                    } else {
                        long aboveId = 0L;
                        try { aboveId = shipAbove.getId(); } catch (Throwable ignored) { aboveId = 0L; }
                        if (ps.shipId == 0L || aboveId == 0L || aboveId != ps.shipId) {
                            tryReleaseHoldFailSafe(level, ps);
                            stopPreview(sp, ps.previewAnchorWorld, ps.blueprintName, backpackPos, "watchdog_ship_above_other_ship(aboveId=" + aboveId + ")");
                            continue;
                        }
                    }
                }

                // Only building states with a ship and a region are tracked; other states wait for
                // their deadline.
                if (ps.building && ps.shipId != 0L && ps.buildRegionMin != null && ps.buildRegionMax != null) {
                    int realCount = countRealBlocks(level, ps.buildRegionMin, ps.buildRegionMax);

                    boolean barrierRemoved = ps.barrierRemoved;
                    // On the first real block, the VS side is notified at that block and the
                    // barrier is removed once. The flag is carried into the next state.
                    if (!barrierRemoved && realCount > 0) {
                        BlockPos firstReal = findFirstRealBlock(level, ps.buildRegionMin, ps.buildRegionMax);
                        if (firstReal != null) {
                            DockyardShipSpawnLogic.notifyVsBlockChange(level, firstReal);
                        }
                        BlockPos barrierPos = (ps.barrierPosShip != null) ? ps.barrierPosShip : ps.buildAnchorShip;
                        if (barrierPos != null) {
                            DockyardShipSpawnLogic.removeBarrierAndNotifyVs(level, barrierPos);
                            barrierRemoved = true;
                        }
                    }

                    int lastCount = ps.lastRealBlockCount;
                    long lastChange = ps.lastRealBlockChangeMs;
                    // Any change in the count, up or down, restarts both the stability clock and
                    // the idle clock.
                    if (realCount != lastCount) {
                        lastCount = realCount;
                        lastChange = nowMs;
                    }

                    long lastWaitStatus = ps.lastWaitStatusMs;
                    // The waiting status is pushed at most once per second. When waiting ends, the
                    // status is cleared only if it still shows this message.
                    boolean waiting = DockyardBuildWaitTracker.isWaitingRecent(level, backpackPos, nowMs);
                    if (waiting) {
                        if (nowMs - lastWaitStatus >= 1000L) {
                            DockyardUiCooldowns.setStatus(level, playerId, "Waiting for materials", 3000L);
                            DockyardUpgradeLogic.syncDockyardToClient(sp);
                            lastWaitStatus = nowMs;
                        }
                    } else {
                        String cur = DockyardUiCooldowns.getStatusText(level, playerId);
                        if ("Waiting for materials".equals(cur)) {
                            DockyardUiCooldowns.setStatus(level, playerId, "", 1000L);
                            DockyardUpgradeLogic.syncDockyardToClient(sp);
                        }
                    }

                    // Idle fail-safe: if no PB task is active and no block change for a long time, stop the build and cleanup.
                    boolean pbBusy = pbHasPendingWorkInRegion(level, ps.buildRegionMin, ps.buildRegionMax);
                    // Example: with no queue entries and a last change 600000 ms ago, the build is
                    // cancelled and cleaned up.
                    if (!pbBusy && (nowMs - lastChange) >= BUILD_IDLE_TIMEOUT_MS) {
                        DockyardUiCooldowns.setStatus(level, playerId, "Build cancelled (idle)", 5000L);
                        DockyardUpgradeLogic.syncDockyardToClient(sp);
                        tryReleaseHoldFailSafe(level, ps);
                        stopPreview(sp, ps.previewAnchorWorld, ps.blueprintName, backpackPos, "watchdog_idle_timeout");
                        continue;
                    }

                    // Finish build once blocks are stable and PB has no pending work
                    boolean shouldFinish = false;
                    // Example: the count stays at 42 from t=1000 to t=4000 ms, the barrier is gone
                    // and the queue has no entry, so the build finishes.
                    if (barrierRemoved && realCount > 0) {
                        boolean stable = (nowMs - lastChange) >= BUILD_FINISH_STABLE_MS;
                        if (!pbBusy && stable) shouldFinish = true;
                    }

                    // On finish the hold is released, the region is unregistered and the wait
                    // tracker is cleared. The state stays, not building, for
                    // BUILD_FINISH_KEEP_STATE_MS; the later expiry cleanup keeps the ship because
                    // it has real blocks.
                    if (shouldFinish) {
                        ServerShip ship = DockyardShipSpawnLogic.findServerShipById(level, ps.shipId);
                        if (ship != null) {
                            DockyardShipSpawnLogic.releaseHoldAfterBuild(level, ship);
                        }
                        DockyardActiveBuildRegions.unregister(level, playerId, ps.slotIndex);
                        DockyardBuildWaitTracker.clear(level, backpackPos);

                        long keepUntil = nowMs + BUILD_FINISH_KEEP_STATE_MS;
                        previewStates.put(playerId, new PreviewState(ps.slotIndex, keepUntil, ps.blueprintName, ps.blueprintOwner, ps.previewAnchorWorld, ps.buildAnchorShip, ps.barrierPosShip, ps.shipId, false, ps.buildRegionMin, ps.buildRegionMax, barrierRemoved, lastCount, lastChange, lastWaitStatus));
                        syncPreviewReadyState(sp, ps.slotIndex, keepUntil, false);
                        DockyardUpgradeLogic.syncDockyardToClient(sp);
                        continue;
                    }

                    // Otherwise writes back a copy with the updated tracking fields; the deadline
                    // and the building flag stay unchanged.
                    previewStates.put(playerId, new PreviewState(ps.slotIndex, ps.untilMs, ps.blueprintName, ps.blueprintOwner, ps.previewAnchorWorld, ps.buildAnchorShip, ps.barrierPosShip, ps.shipId, ps.building, ps.buildRegionMin, ps.buildRegionMax, barrierRemoved, lastCount, lastChange, lastWaitStatus));
                }
            }
        }
    }
}
