/*
 * Connects the ship repairer to Portable Blueprints in two directions: broadcasting a preview
 * packet to players, or placing a stored blueprint on the server. Placement picks a folder, reads
 * name.bp as JSON into the class PBReflectionCache supplies, and applies any rotate and mirror
 * values from the stack's tag. It then sets the offset to the anchor, starts progress tracking for
 * the owner, and enqueues the placement through a player. Every failed step before the enqueue
 * logs at info level and returns; nothing is thrown to the caller.
 */
package com.misator.heavybullet.shiprepairer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.misator.heavybullet.portableblueprints.PBReflectionCache;

import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import nimble.portable_blueprints.altro.Blueprint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bridge to Portable Blueprints preview:
 * - Global preview: send S2CStartPBPreviewPacket to all online players.
 * - Build/repair placement: load the .bp file and enqueue a server-side placement.
 *
 * Uses PBReflectionCache to access internal APIs.
 */
public class PBPreviewBridge {

    private static final Logger logger = LoggerFactory.getLogger(PBPreviewBridge.class);
    /**
     * A Gson with default settings, shared by all placements to read .bp files.
     */
    private static final Gson GSON = new GsonBuilder().create();

    // Global preview toggle with the anchor used as source position
    public static void broadcastPreview(ServerLevel level, BlockPos anchor, UUID owner, String name, boolean enable) {
        // Uses the anchor as the source position too, with barrier compensation off.
        broadcastPreview(level, anchor, anchor, owner, name, enable, false);
    }

    public static void broadcastPreview(ServerLevel level, BlockPos anchor, BlockPos sourcePos, UUID owner, String name, boolean enable, boolean compensateBarrierBlock) {
        if (level == null || anchor == null) return;
        // Only enabling needs a name; a disable request goes out even when the name is null or
        // blank.
        if (enable && (name == null || name.isBlank())) return;

        for (ServerPlayer p : level.m_7654_().m_6846_().m_11314_()) {
            // One packet per player in the list; with an empty list nothing is sent.
            S2CStartPBPreviewPacket.send(p, owner, name, anchor, sourcePos, enable, compensateBarrierBlock);
        }
    }

    // Direct placement via PB: loads the blueprint file and enqueues its placement at the anchor.

    public static void startPlacement(ServerLevel level, UUID owner, String name, BlockPos anchor, boolean freeBuild, List<BlockPos> containers) {
        startPlacement(level, owner, name, anchor, freeBuild, containers, ItemStack.f_41583_);
    }

    public static void startPlacement(ServerLevel level, UUID owner, String name, BlockPos anchor, boolean freeBuild, List<BlockPos> containers, ItemStack blueprintStack) {
        if (level == null || anchor == null) return;
        if (name == null || name.isBlank()) return;

        // The stack decides the folder: a server blueprint stack uses the level's server folder,
        // otherwise the owner's folder is used.
        File dir = resolveBlueprintDirForPlacement(level, owner, blueprintStack);
        if (dir == null) {
            logger.info("PBPreviewBridge: blueprint dir unavailable (owner={}, name={})", owner, name);
            return;
        }

        // The file is the name plus ".bp" inside that folder; for example, name "frigate" gives
        // <dir>/frigate.bp.
        File f = new File(dir, name + ".bp");
        if (!f.exists()) {
            logger.info("PBPreviewBridge: blueprint file not found (file={})", f.getAbsolutePath());
            return;
        }

        Class<?> clsBD = PBReflectionCache.blueprintDatasClassOrNull();
        if (clsBD == null) {
            logger.info("PBPreviewBridge: BlueprintDatas class unavailable (owner={}, name={})", owner, name);
            return;
        }

        Object bd;
        // Catching Throwable also covers read errors and malformed JSON; any of these logs and
        // ends the placement.
        try (FileReader fr = new FileReader(f)) {
            bd = GSON.fromJson(fr, clsBD);
        } catch (Throwable t) {
            logger.info("PBPreviewBridge: failed to parse BlueprintDatas (name={}, err={})", name, String.valueOf(t));
            return;
        }
        if (bd == null) {
            logger.info("PBPreviewBridge: parsed BlueprintDatas is null (name={})", name);
            return;
        }

        // Apply rotation/mirror stored in the blueprint stack's tag.
        bd = applyRotateMirrorFromStack(bd, blueprintStack);

        // Without the offset set to the anchor, placement is abandoned; this happens before
        // progress tracking, so a failure here starts no tracker.
        if (!PBReflectionCache.setBlueprintOffset(bd, anchor)) {
            logger.info("PBPreviewBridge: failed to set BlueprintDatas.offset (name={}, anchor={})", name, anchor);
            return;
        }

        // Total block count, used for progress tracking.
        int totalBlocks = PBReflectionCache.getAllBlocksCount(bd);

        // Prefer the online owner as actor, fall back to any online player.
        ServerPlayer ownerPlayer = owner == null ? null : level.m_7654_().m_6846_().m_11259_(owner);
        // The owner is looked up only when known and is preferred; otherwise the first player from
        // pickAnyOnlinePlayer acts.
        ServerPlayer actor = ownerPlayer != null ? ownerPlayer : pickAnyOnlinePlayer(level);

        if (actor == null) {
            logger.info("PBPreviewBridge: no online player available to enqueue PB placement (name={})", name);
            return;
        }

        // Free build ignores containers entirely, and null containers become an empty list; for
        // example, freeBuild true with three containers passes an empty list.
        List<BlockPos> containerPos = freeBuild ? Collections.emptyList() : (containers == null ? Collections.emptyList() : containers);
        // Tracking needs a positive block count and a known owner; it starts before the enqueue,
        // and an enqueue failure below only logs.
        if (totalBlocks > 0 && owner != null) {
            PBProgressTracker.start(owner, anchor, totalBlocks, true);
        }

        // The short -1 and false are passed through unchanged to PBReflectionCache.
        boolean ok = PBReflectionCache.enqueuePlacement(level, bd, actor, containerPos, freeBuild, (short) -1, false);
        if (!ok) {
            logger.info("PBPreviewBridge: placement enqueue failed (name={}, anchor={})", name, anchor);
        }
    }

    /**
     * Returns the first entry of the player list; a null or empty list, or any exception, gives
     * null.
     */
    private static ServerPlayer pickAnyOnlinePlayer(ServerLevel level) {
        if (level == null || level.m_7654_() == null) {
            return null;
        }
        try {
            List<ServerPlayer> list = level.m_7654_().m_6846_().m_11314_();
            return (list == null || list.isEmpty()) ? null : list.get(0);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * True only when the tag's "owner" string equals "server"; an empty stack, a missing tag or a
     * failing read gives false.
     */
    private static boolean isServerBlueprintStack(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return false;
        }
        CompoundTag tag;
        try {
            tag = stack.m_41783_();
        } catch (Throwable ignored) {
            tag = null;
        }
        if (tag == null) {
            return false;
        }
        try {
            return "server".equals(tag.m_128461_("owner")); // server blueprints carry owner=server in the item tag
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * A returned folder is always an existing directory. Server blueprints ignore the owner, while
     * other stacks need a non-null owner.
     */
    private static File resolveBlueprintDirForPlacement(ServerLevel level, UUID owner, ItemStack blueprintStack) {
        if (level == null) {
            return null;
        }
        if (isServerBlueprintStack(blueprintStack)) {
            try {
                File dir = Blueprint.getServerBlueprintFile(level);
                return (dir != null && dir.isDirectory()) ? dir : null;
            } catch (Throwable ignored) {
                return null;
            }
        }

        if (owner == null) {
            return null;
        }
        File dir = PBReflectionCache.getBlueprintDir(level, owner);
        return (dir != null && dir.isDirectory()) ? dir : null;
    }

    /**
     * Each tag read has its own try, so one failing key keeps its default (rotation 0, mirror
     * false) without losing the others. Rotation is applied before mirroring, and each transform
     * is skipped when its values are the defaults.
     */
    private static Object applyRotateMirrorFromStack(Object bd, ItemStack blueprintStack) {
        if (bd == null) return null;

        CompoundTag tag;
        try {
            tag = blueprintStack == null ? null : blueprintStack.m_41783_();
        } catch (Throwable ignored) {
            tag = null;
        }
        if (tag == null) {
            return bd;
        }

        int rot = 0;
        boolean mx = false, my = false, mz = false;
        try { rot = tag.m_128451_("rotateValue"); } catch (Throwable ignored) {}
        try { mx = tag.m_128471_("mirrorX"); } catch (Throwable ignored) {}
        try { my = tag.m_128471_("mirrorY"); } catch (Throwable ignored) {}
        try { mz = tag.m_128471_("mirrorZ"); } catch (Throwable ignored) {}

        Object out = bd;
        if (rot != 0) {
            out = invokeRotate(out, rot);
        }
        if (mx || my || mz) {
            out = invokeMirror(out, mx, my, mz);
        }
        return out;
    }

    /**
     * Looks up a public rotate(int) on the object's class by reflection. A non-null return
     * replaces bd; a null return or any exception keeps bd.
     */
    private static Object invokeRotate(Object bd, int rot) {
        if (bd == null) return null;
        try {
            Method m = bd.getClass().getMethod("rotate", int.class);
            Object res = m.invoke(bd, rot);
            return res != null ? res : bd;
        } catch (Throwable ignored) {
            return bd;
        }
    }

    private static Object invokeMirror(Object bd, boolean mx, boolean my, boolean mz) {
        if (bd == null) return null;
        try {
            // The method name "Mirror" must match as written, with its capital M; a missing method
            // falls into the catch and bd is returned unchanged.
            Method m = bd.getClass().getMethod("Mirror", boolean.class, boolean.class, boolean.class);
            Object res = m.invoke(bd, mx, my, mz);
            return res != null ? res : bd;
        } catch (Throwable ignored) {
            return bd;
        }
    }
}
