/*
 * Moves every non-air block of a pseudo ship back into the level at anchor-relative positions,
 * carrying block-entity tags along, and reports whether each placement succeeded. Inside a drops
 * guard, with splitting disabled for both ships, it pins the pseudo ship to the lock pose and
 * collects copy entries inside the ship AABB. It then places them in three phases: occluding
 * blocks first, then up to eight passes over blocks that can survive, then a forced pass. Each
 * successful placement is followed by clearing its source through removeFromPseudo, and both ships
 * are marked dirty at the end.
 */
package com.misator.heavybullet.slewingdrive.move;

import com.misator.heavybullet.config.ModConfigHandler;
import com.misator.heavybullet.slewingdrive.SlewingDriveAttachment;
import com.misator.heavybullet.slewingdrive.SlewingDriveRegistry;
import com.misator.heavybullet.slewingdrive.util.VSSplittingDisabler;
import com.misator.heavybullet.util.RelocationDropsGuard;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.primitives.AABBic;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.valkyrienskies.core.api.ships.ServerShip;

/**
 * Moves actual blocks from pseudoShip back into destination ship/world.
 */
public final class PseudoRestorer {
    private static final Logger logger = LoggerFactory.getLogger(PseudoRestorer.class);

    private PseudoRestorer() {
    }

    /**
     * "Anchor-based" restore from pseudo-ship.
     *
     * Requirements:
     * 1) Use ship local AABB from getShipAABB() and copy every block in it.
     * 2) Anchor-based offset: dst = ship.worldAnchor + (localPos - ship.localAnchor).
     * 3) BE tags preserved.
     * 4) Remaining blocks are placed once canSurvive() becomes true (repeated passes); leftovers are force-placed.
     */
    public static boolean moveAllBlocksFromPseudoUsingAnchors(
            ServerLevel level,
            ServerShip pseudo,
            ServerShip parentOrNull,
            BlockPos drivePos,
            Direction face,
            Quaterniond lockRotationWorld,
            Vector3d lockCenterWorld,
            BlockPos originalWorldAnchor,
            BlockPos originalLocalAnchor
    ) {
        // VS-core splitting safety: disable parent/pseudo splitting around restore.
        VSSplittingDisabler.Token tokParent = null;
        // Both tokens are declared outside the try so the finally block can reach them; they are
        // still null if the method returns at the argument check before any disable call.
        VSSplittingDisabler.Token tokPseudo = null;

        try {
            // Drops safety for the whole restore operation.
            try (RelocationDropsGuard.Scope __guard = RelocationDropsGuard.scope()) {
                // parentOrNull and the two lock-pose arguments may be null; every other argument
                // is required, and a missing one returns false before any splitting state is
                // touched.
                if (level == null || pseudo == null || drivePos == null || face == null
                        || originalWorldAnchor == null || originalLocalAnchor == null) {
                    return false;
                }

                long pseudoId = pseudo.getId();
                // With no parent ship, id 0 is passed to the disabler in place of a real id.
                long parentId = parentOrNull == null ? 0L : parentOrNull.getId();

                // Disable splitting checks
                tokParent = VSSplittingDisabler.disable(parentId, "slewingdrive_disassemble_parent");
                tokPseudo = VSSplittingDisabler.disable(pseudoId, "slewingdrive_disassemble_pseudo");

                // Max blocks protection (same config as assemble)
                final int maxBlocks = getBlockLimit();

                // Ship local AABB
                AABBic aabb = safeShipAabb(pseudo);
                // A missing AABB, including one whose lookup threw inside safeShipAabb, cancels
                // the restore before any block is read.
                if (aabb == null) {
                    logger.info("PseudoRestorer: cancelled (ship AABB is null) pseudoId={} drivePos={}", pseudoId, drivePos);
                    return false;
                }

                // Ensure anchor contract is valid inside AABB
                if (!isPosInsideAabb(originalLocalAnchor, aabb)) {
                    // The anchor must lie inside the AABB bounds, inclusive on both ends, or the
                    // restore is cancelled.
                    logger.info("PseudoRestorer: cancelled (originalLocalAnchor outside ship AABB) pseudoId={} drivePos={} anchorLocal={} aabb=({}, {}, {})..({}, {}, {})",
                            pseudoId, drivePos, originalLocalAnchor,
                            aabb.minX(), aabb.minY(), aabb.minZ(),
                            aabb.maxX(), aabb.maxY(), aabb.maxZ());
                    return false;
                }

                // Force pseudo transform to the captured lock pose for correct world->anchor mapping
                try {
                    SlewingDriveAttachment att = SlewingDriveAttachment.getOrCreate(pseudo, level, drivePos, face);
                    // When no lock rotation or centre was captured, the pseudo ship's current
                    // transform is used instead, so the forced pose at least keeps it where it is.
                    Quaterniond q = (lockRotationWorld != null) ? new Quaterniond(lockRotationWorld)
                            : new Quaterniond(pseudo.getTransform().getShipToWorldRotation());
                    Vector3d c = (lockCenterWorld != null) ? new Vector3d(lockCenterWorld)
                            : new Vector3d(pseudo.getTransform().getPositionInWorld());
                    att.setForcedPose(true, q, c);
                } catch (Throwable ignored) {
                }

                // Destination world anchor
                BlockPos dstWorldAnchor = originalWorldAnchor.m_7949_();

                // Collect all entries in AABB (hard cap)
                List<BlockCopyEntry> entries = new ArrayList<>();
                // Single-element arrays let the lambda below change these values, because a
                // captured local cannot be reassigned.
                int[] scanned = {0};
                boolean[] limitHit = {false};

                ShipBlockEnumerator.forEachShipBlockStateInAabb(level, pseudo, aabb, (pos, st) -> {
                    if (pos == null || st == null) return;
                    if (st.m_60795_()) return;

                    scanned[0]++;
                    if (entries.size() >= maxBlocks) {
                        limitHit[0] = true;
                        return;
                    }

                    // Copy BE tag at source
                    CompoundTag tag = null;
                    BlockEntity beSrc = level.m_7702_(pos);
                    if (beSrc != null) {
                        try {
                            tag = beSrc.m_187480_();
                        } catch (Throwable ignored) {
                        }
                    }

                    // Offset from the local anchor, reapplied at the world anchor. Example:
                    // localAnchor (100,64,200), pos (102,63,200) and world anchor (10,70,-5) give
                    // dx=2, dy=-1, dz=0 and a destination of (12,69,-5).
                    int dx = pos.m_123341_() - originalLocalAnchor.m_123341_();
                    int dy = pos.m_123342_() - originalLocalAnchor.m_123342_();
                    int dz = pos.m_123343_() - originalLocalAnchor.m_123343_();

                    BlockPos worldDst = dstWorldAnchor.m_7918_(dx, dy, dz);
                    entries.add(new BlockCopyEntry(pos.m_7949_(), worldDst.m_7949_(), st, tag));
                });

                // An AABB with no non-air blocks gives false, and nothing is placed or removed.
                if (entries.isEmpty()) {
                    return false;
                }

                if (limitHit[0]) {
                    return false;
                }

                // Phase 1: place occluding blocks immediately
                final int placeFlags = 34; // UPDATE_CLIENTS + UPDATE_SUPPRESS_DROPS
                Iterator<BlockCopyEntry> it = entries.iterator();
                while (it.hasNext()) {
                    BlockCopyEntry e = it.next();
                    // A failed placement keeps the source block and the entry for the later passes.
                    if (e.state.m_60815_() && placeOne(level, e.dst, e.state, e.tag, placeFlags)) {
                        // The source is cleared only after its destination placement succeeded, so
                        // a block is never lost from both places.
                        removeFromPseudo(level, e.src, placeFlags);
                        it.remove();
                    }
                }

                // Phase 2: repeated passes, placing blocks once canSurvive becomes true
                int pass = 0;
                // Eight passes bound the retry loop. A block whose support is placed later in the
                // same pass fails canSurvive in that pass and succeeds in the next one.
                int maxPasses = 8;
                while (!entries.isEmpty() && pass < maxPasses) {
                    pass++;
                    int placedThisPass = 0;

                    Iterator<BlockCopyEntry> it2 = entries.iterator();
                    while (it2.hasNext()) {
                        BlockCopyEntry e = it2.next();
                        try {
                            // canSurvive is checked at the destination against blocks already
                            // placed in earlier phases and passes.
                            if (e.state.m_60710_(level, e.dst) && placeOne(level, e.dst, e.state, e.tag, placeFlags)) {
                                removeFromPseudo(level, e.src, placeFlags);
                                it2.remove();
                                placedThisPass++;
                            }
                        } catch (Throwable ignored) {
                        }
                    }

                    // A pass that places nothing leaves the remaining entries for Phase 3, because
                    // further passes would see the same level.
                    if (placedThisPass == 0) {
                        break;
                    }
                }

                // Phase 3: force-place remaining as a safety net
                boolean allPlaced = true;
                if (!entries.isEmpty()) {
                    for (BlockCopyEntry e : entries) {
                        // Here canSurvive is not checked, so blocks still lacking support are
                        // placed anyway; only a throwing placement leaves its source block behind.
                        if (placeOne(level, e.dst, e.state, e.tag, placeFlags)) removeFromPseudo(level, e.src, placeFlags);
                        else allPlaced = false;
                    }
                    // Clearing the list is safe because every entry has been handled by this
                    // point: it was either placed or counted as a failure.
                    entries.clear();
                }

                // Mark dirty (final sync pass)
                try {
                    // The parent is marked only when one exists; the pseudo ship is always marked
                    // on this path.
                    if (parentOrNull != null) SlewingDriveRegistry.get().markShipDirty(parentOrNull.getId());
                    SlewingDriveRegistry.get().markShipDirty(pseudoId);
                } catch (Throwable ignored) {
                }

                // Force-placed entries count as placed; a placement that threw keeps its source
                // block and makes the result false.
                return allPlaced;
            }
        } catch (Throwable t) {
            // A throw anywhere in the restore lands here; blocks already placed and removed before
            // the throw stay where they are.
            logger.info("PseudoRestorer: ex: {}", t.toString());
            return false;
        } finally {
            // Restore splitting checks
            VSSplittingDisabler.restore(tokPseudo, "slewingdrive_disassemble_pseudo");
            VSSplittingDisabler.restore(tokParent, "slewingdrive_disassemble_parent");
        }
    }

    /**
     * Falls back to 250 when the config value cannot be read, and clamps to at least 1, so a
     * configured 0 or a negative value still allows one block.
     */
    private static int getBlockLimit() {
        int limit = 250;
        try {
            limit = ModConfigHandler.COMMON.slewingDriveAssemblyMaxBlocks.get();
        } catch (Throwable ignored) {
        }
        return Math.max(1, limit);
    }

    private static AABBic safeShipAabb(ServerShip ship) {
        if (ship == null) return null;
        try {
            return ship.getShipAABB();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Bounds are inclusive, which matches the AABB filter in ShipBlockEnumerator.
     */
    private static boolean isPosInsideAabb(BlockPos p, AABBic aabb) {
        if (p == null || aabb == null) return false;
        int x = p.m_123341_();
        int y = p.m_123342_();
        int z = p.m_123343_();
        return x >= aabb.minX() && x <= aabb.maxX()
                && y >= aabb.minY() && y <= aabb.maxY()
                && z >= aabb.minZ() && z <= aabb.maxZ();
    }

    /**
     * False when placement throws, so the caller keeps the source block.
     */
    private static boolean placeOne(ServerLevel level, BlockPos dst, BlockState toPlace, int flags) {
        // Only the level call is guarded here, so a true result means the call returned, not that
        // the block is still there afterwards.
        try {
            level.m_7731_(dst, toPlace, flags);
            return true;
        } catch (Throwable t) {
            logger.info("PseudoRestorer: place failed dst={} err={}", dst, t.toString());
            return false;
        }
    }

    /**
     * A placement that threw returns false before any tag work; a failure while applying the tag
     * is swallowed and still counts as placed.
     */
    private static boolean placeOne(ServerLevel level, BlockPos dst, BlockState toPlace, CompoundTag tag, int flags) {
        if (!placeOne(level, dst, toPlace, flags)) return false;

        if (tag == null) return true;
        try {
            CompoundTag copy = tag.m_6426_();
            // The destination coordinates are written into the tag so that the loaded block entity
            // takes the new position and not the one from the pseudo ship.
            copy.m_128405_("x", dst.m_123341_());
            copy.m_128405_("y", dst.m_123342_());
            copy.m_128405_("z", dst.m_123343_());

            // If no block entity exists at the destination after placement, the saved tag is
            // dropped without notice.
            BlockEntity beDst = level.m_7702_(dst);
            if (beDst != null) {
                beDst.m_142466_(copy);
            }
        } catch (Throwable ignored) {
        }
        return true;
    }

    /**
     * Only removes; any exception is swallowed, so a source that could not be cleared stays in the
     * pseudo ship without being reported.
     */
    private static void removeFromPseudo(ServerLevel level, BlockPos src, int flags) {
        try {
            BlockEntity beSrc = level.m_7702_(src);
            if (beSrc != null) {
                // Protection runs before the block entity is removed and the block is set to air,
                // so its contents are neutralized before anything could drop them.
                BlockRelocator.protectBEFromDrops(beSrc);
                try {
                    level.m_46747_(src);
                } catch (Throwable ignored) {
                }
            }

            level.m_7731_(src, Blocks.f_50016_.m_49966_(), flags);
        } catch (Throwable ignored) {
        }
    }

    /**
     * One pending move. src and dst are fixed when the entry is collected, and the entry leaves
     * the list once it is placed.
     */
    private static final class BlockCopyEntry {
        final BlockPos src;
        final BlockPos dst;
        final BlockState state;
        final CompoundTag tag;

        BlockCopyEntry(BlockPos src, BlockPos dst, BlockState state, CompoundTag tag) {
            this.src = src;
            this.dst = dst;
            this.state = state;
            this.tag = (tag == null) ? null : tag.m_6426_();
        }
    }
}
