/*
 * Turns the configurable box of blocks in front of a slewing drive into a new Valkyrien Skies ship
 * and reports where its anchor block ended up. assemble first validates the anchor and the
 * selection from buildSelection against the block limit, chunk loading and a Chebyshev spread from
 * the anchor. It then snapshots the parent ship's transform when the drive sits on one, assembles
 * the non-air blocks at scale 1 and places timed barriers at their old positions. It derives the
 * anchor's place inside the new ship from the chunk-claim center and the selection's bounding box.
 * On a parent, splitting is disabled around the assembly and restored in finally, the new ship is
 * posed so its anchor center meets the parent's anchor in world space, and
 * AnchorCorrectionCalculator supplies the fractional corrections. Every outcome, including
 * failures and caught exceptions, is returned as an already-completed CompletionStage holding a
 * Result.
 */
package com.misator.heavybullet.slewingdrive.assembly;

import com.misator.heavybullet.blocks.service.TimedBarrierService;
import com.misator.heavybullet.slewingdrive.SlewingDriveBlock;
import com.misator.heavybullet.slewingdrive.SlewingDriveBlockEntity;
import com.misator.heavybullet.slewingdrive.util.VSSplittingDisabler;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4d;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3i;
import org.slf4j.LoggerFactory;
import org.valkyrienskies.core.api.bodies.properties.BodyTransform;
import org.valkyrienskies.core.api.ships.ServerShip;
import org.valkyrienskies.core.api.ships.Ship;
import org.valkyrienskies.core.api.ships.properties.ShipTransform;
import org.valkyrienskies.mod.common.VSGameUtilsKt;
import org.valkyrienskies.mod.common.assembly.ShipAssembler;

/**
 * Assembly coordinator for Slewing Drive.
 * - Assembles the area configured on the drive block entity into a new ship at exact 1:1 scale,
 *   computing anchors via the ChunkClaim center.
 * - On a parent ship, places the new ship at the parent anchor with the parent rotation.
 * - Areas spreading more than MAX_AREA_SPREAD_FROM_ANCHOR from the first-layer anchor are rejected.
 * - Captures parent transform snapshot and returns parent-local correction.
 */
public final class DriveAssemblyCoordinator {

    /**
     * Lifetime in ticks passed to TimedBarrierService.place for every barrier set at an assembled
     * source position.
     */
    private static final int PARENT_GAP_BARRIER_TTL_TICKS = 40;

    /** Maximum allowed spread from the first-layer anchor (pivot) for selected area blocks. */
    private static final int MAX_AREA_SPREAD_FROM_ANCHOR = 96;

    private DriveAssemblyCoordinator() {}

    /**
     * Immutable outcome of assemble; success is true only on the path that builds a new ship,
     * while failure() leaves every ship and parent field null, 0 or false.
     */
    public static final class Result {
        public final boolean success;
        /**
         * Null on failure; otherwise the ServerShip returned by ShipAssembler.
         */
        public final Ship ship;                  // assembled ship (ServerShip)
        public final BlockPos basePos;           // drive base position
        public final Direction facing;           // drive facing
        public final boolean assembledOnParent;  // true if the drive was on a parent ship
        /**
         * Id of the parent ship when assembledOnParent is true, otherwise 0.
         */
        public final long parentShipId;
        // Parent-local fractional correction (built from worldCorr using a transform snapshot)
        public final Vector3d parentLocalCenterCorrection;

        // Parent snapshot
        public final Vector3d parentAnchorWorldCenterSnap; // parent's local anchor center -> world (snapshot)
        public final Quaterniond parentRotationWorldSnap;  // parent's shipToWorld rotation (snapshot)

        // Non-null only on parent assembly (snapshot of world-space correction)
        public final Vector3d parentCorrectionWorldSnap;

        public final Vector3d stagingAnchorWorldCenter;

        /**
         * Count of non-air blocks actually handed to the assembler, which can be smaller than the
         * selection because air is filtered again before assembly.
         */
        public final int forwardCount;
        public final BlockPos originalWorldAnchor; // block directly in front of the drive

        /**
         * Where the anchor block is placed inside the new ship.
         */
        public final BlockPos shipAnchorLocal;
        /**
         * Anchor offset from the selection's bounding-box minimum, so shipAnchorLocal equals the
         * new ship's corner plus this offset.
         */
        public final BlockPos templateAnchorLocal;

        /**
         * Holds only positions whose barrier placement did not throw; empty on failure.
         */
        public final Set<BlockPos> timedBarrierPositions;

        /**
         * Vectors, the quaternion and block positions are copied, the quaternion also normalized
         * and positions made immutable, so later changes to the caller's objects do not alter the
         * result.
         */
        private Result(boolean success,
                       Ship ship,
                       BlockPos basePos,
                       Direction facing,
                       boolean assembledOnParent,
                       long parentShipId,
                       Vector3d parentLocalCenterCorrection,
                       Vector3d parentAnchorWorldCenterSnap,
                       Quaterniond parentRotationWorldSnap,
                       Vector3d parentCorrectionWorldSnap,
                       Vector3d stagingAnchorWorldCenter,
                       int forwardCount,
                       BlockPos originalWorldAnchor,
                       BlockPos shipAnchorLocal,
                       BlockPos templateAnchorLocal,
                       Set<BlockPos> timedBarrierPositions) {
            this.success = success;
            this.ship = ship;
            this.basePos = basePos.m_7949_();
            this.facing = facing;
            this.assembledOnParent = assembledOnParent;
            this.parentShipId = parentShipId;
            this.parentLocalCenterCorrection = parentLocalCenterCorrection == null ? null : new Vector3d(parentLocalCenterCorrection);
            this.parentAnchorWorldCenterSnap = parentAnchorWorldCenterSnap == null ? null : new Vector3d(parentAnchorWorldCenterSnap);
            this.parentRotationWorldSnap = parentRotationWorldSnap == null ? null : new Quaterniond(parentRotationWorldSnap).normalize();
            this.parentCorrectionWorldSnap = parentCorrectionWorldSnap == null ? null : new Vector3d(parentCorrectionWorldSnap);
            this.stagingAnchorWorldCenter = stagingAnchorWorldCenter == null ? null : new Vector3d(stagingAnchorWorldCenter);
            this.forwardCount = forwardCount;
            this.originalWorldAnchor = originalWorldAnchor == null ? null : originalWorldAnchor.m_7949_();
            this.shipAnchorLocal = shipAnchorLocal == null ? null : shipAnchorLocal.m_7949_();
            this.templateAnchorLocal = templateAnchorLocal == null ? null : templateAnchorLocal.m_7949_();
            this.timedBarrierPositions = timedBarrierPositions == null ? Set.of() : Set.copyOf(timedBarrierPositions);
        }

        /**
         * Keeps base position and facing so callers can still identify the drive; ship is null,
         * parentShipId 0, corrections null and the barrier set empty.
         */
        public static Result failure(BlockPos basePos, Direction facing) {
            return new Result(false, null, basePos, facing, false, 0L,
                    null, null, null, null,
                    null,
                    0, null,
                    null, null,
                    Set.of());
        }
    }

    /**
     * Assemble the area configured on the drive in front of it into a new ship.
     */
    public static CompletionStage<Result> assemble(
            ServerLevel level,
            BlockPos basePos,
            Direction facing,
            int blockLimit
    ) {
        Objects.requireNonNull(level);
        Objects.requireNonNull(basePos);
        Objects.requireNonNull(facing);

        // A non-positive blockLimit is raised to 1, so the size check below never uses a limit of
        // zero or less.
        final int limit = Math.max(1, blockLimit);

        // Capture parent ship.
        final ServerShip parent = VSGameUtilsKt.getShipObjectManagingPos(level, basePos);
        // A non-null parent means basePos lies inside a ship's plot, so basePos and the anchor are
        // ship-local coordinates that need the parent transform to reach world space.
        final boolean onParent = (parent != null);

        // Anchor: first block in facing direction (first-layer pivot)
        final BlockPos originalWorldAnchor = basePos.m_121945_(facing);
        // The anchor is the block directly in front of the drive and acts as the pivot; if its
        // chunk is not loaded nothing is selected or assembled.
        if (!level.m_46749_(originalWorldAnchor)) {
            return CompletableFuture.completedStage(Result.failure(basePos, facing));
        }

        // Build selection of blocks
        final Selection sel = buildSelection(level, basePos, facing);

        // Covers a base that is not a slewing drive with its block entity (ok false) and a
        // configured area that yields zero positions.
        if (!sel.ok || sel.forwardBlocks.isEmpty()) {
            return CompletableFuture.completedStage(Result.failure(basePos, facing));
        }
        // The limit is checked against the raw selection, which may still contain air; e.g. with
        // limit 8, a 3x3x1 area of 9 positions fails even if only 4 of them are solid.
        if (sel.forwardBlocks.size() > limit) {
            return CompletableFuture.completedStage(Result.failure(basePos, facing));
        }
        // All selected positions must be loaded
        if (!areAllPositionsLoaded(level, sel.forwardBlocks)) {
            return CompletableFuture.completedStage(Result.failure(basePos, facing));
        }
        // Guard against excessive spread from the first-layer anchor.
        if (!isSelectionWithinSpread(originalWorldAnchor, sel.forwardBlocks, MAX_AREA_SPREAD_FROM_ANCHOR)) {
            // Example: with the anchor at (0,64,0), a selected block at (97,64,0) is 97 away on X,
            // which exceeds 96 and rejects the whole area.
            return CompletableFuture.completedStage(Result.failure(basePos, facing));
        }

        // Parent transform snapshot
        Matrix4d parentShipToWorldSnap = null;
        Quaterniond parentRotSnap = null;
        Vector3d pivotWorldCenterSnap; // Pivot world center
        // The parent transform is read once here so the pivot and the later corrections are all
        // computed from the same pose.
        if (onParent) {
            ShipTransform pt = parent.getTransform();
            parentShipToWorldSnap = new Matrix4d(pt.getShipToWorld());
            parentRotSnap = new Quaterniond(pt.getShipToWorldRotation()).normalize();
            final Vector3d anchorLocalParentCenter = new Vector3d(
                    originalWorldAnchor.m_123341_() + 0.5,
                    originalWorldAnchor.m_123342_() + 0.5,
                    originalWorldAnchor.m_123343_() + 0.5
            );
            // transformPosition applies rotation and translation, giving the world position of the
            // anchor block's center.
            pivotWorldCenterSnap = parentShipToWorldSnap.transformPosition(new Vector3d(anchorLocalParentCenter), new Vector3d());
        } else {
            // No parent: pivot is the first-row block.
            pivotWorldCenterSnap = new Vector3d(
                    originalWorldAnchor.m_123341_() + 0.5,
                    originalWorldAnchor.m_123342_() + 0.5,
                    originalWorldAnchor.m_123343_() + 0.5
            );
        }

        VSSplittingDisabler.Token tokParent = null;
        try {
            // Collect non-air blocks from selection
            final Set<BlockPos> blocksToAssemble = new HashSet<>();
            // Bounding box of the blocks that will actually be assembled; its size decides where
            // the new ship's corner lands.
            BlockPos minB = null, maxB = null;
            for (BlockPos src : sel.forwardBlocks) {
                if (src == null) continue;
                try {
                    // Air is skipped again because blocks may have changed since selection; a
                    // lookup that throws just drops that position.
                    BlockState st = level.m_8055_(src);
                    if (st == null || st.m_60795_()) continue; // skip air
                    final BlockPos p = src.m_7949_(); // normalize to immutable
                    blocksToAssemble.add(p);
                    if (minB == null) {
                        minB = p;
                        maxB = p;
                    } else {
                        // Component-wise min and max; e.g. (10,64,20) followed by (12,63,24) gives
                        // min (10,63,20) and max (12,64,24).
                        minB = new BlockPos(Math.min(minB.m_123341_(), p.m_123341_()),
                                Math.min(minB.m_123342_(), p.m_123342_()),
                                Math.min(minB.m_123343_(), p.m_123343_()));
                        maxB = new BlockPos(Math.max(maxB.m_123341_(), p.m_123341_()),
                                Math.max(maxB.m_123342_(), p.m_123342_()),
                                Math.max(maxB.m_123343_(), p.m_123343_()));
                    }
                } catch (Throwable ignored) {}
            }
            // Reached when every selected position turned out to be air.
            if (blocksToAssemble.isEmpty() || minB == null || maxB == null) {
                return CompletableFuture.completedStage(Result.failure(basePos, facing));
            }

            // Temporarily disable parent splitting during assembly.
            if (onParent) {
                // Taken only after all early checks, so failing selections never hold a token;
                // finally restores it on every later exit, including the null-ship return.
                tokParent = VSSplittingDisabler.disable(parent.getId(), "slewingdrive_assemble_parent");
            }

            // EXACT
            final double scale = 1.0;

            // Assemble to a brand-new ship
            final ShipAssembler assembler = ShipAssembler.INSTANCE;
            // A null ship is handled just below; an assembler that throws lands in the outer catch
            // instead.
            final ServerShip newShip = ShipAssembler.assembleToShip(level, blocksToAssemble, scale);
            if (newShip == null) {
                return CompletableFuture.completedStage(Result.failure(basePos, facing));
            }

            // Place timed barriers at original locations.
            final Set<BlockPos> barrierPositions = new HashSet<>();
            // Iterates the assembled positions rather than the selection, so air positions receive
            // no barrier.
            for (BlockPos src : blocksToAssemble) {
                if (src == null) continue;
                try {
                    TimedBarrierService.place(level, src, PARENT_GAP_BARRIER_TTL_TICKS);
                    barrierPositions.add(src.m_7949_()); // mutable src -> immutable
                } catch (Throwable ignored) {}
            }

            // ChunkClaim center corner and pivot-local anchor
            final Vector3i centerOfPlot = newShip.getChunkClaim().getCenterBlockCoordinates(VSGameUtilsKt.getYRange(level), new Vector3i());
            final Vector3d oldMin = new Vector3d(minB.m_123341_(), minB.m_123342_(), minB.m_123343_());
            final Vector3d oldMax = new Vector3d(maxB.m_123341_(), maxB.m_123342_(), maxB.m_123343_());
            // Half of the box size; e.g. min (10,64,20) and max (12,66,24) give size (3,3,5) and
            // offset (1.5,1.5,2.5), and with a plot center of (100,70,100) the corner is
            // ceil(98.5,68.5,97.5) = (99,69,98), centering the box on the plot.
            final Vector3d offset = new Vector3d(oldMax).sub(oldMin).add(1.0, 1.0, 1.0).div(2.0);
            final Vector3d cornerD = new Vector3d(centerOfPlot).sub(offset).ceil();
            final BlockPos cornerOfShip = new BlockPos((int)cornerD.x, (int)cornerD.y, (int)cornerD.z);

            // Anchor offset inside the bounding box; with anchor (11,64,20) and min (10,64,20) it
            // is (1,0,0), so in the example above shipAnchorLocal becomes (100,69,98).
            final int ax = originalWorldAnchor.m_123341_() - minB.m_123341_();
            final int ay = originalWorldAnchor.m_123342_() - minB.m_123342_();
            final int az = originalWorldAnchor.m_123343_() - minB.m_123343_();
            final BlockPos shipAnchorLocal = cornerOfShip.m_7918_(ax, ay, az).m_7949_();       // immutable
            final BlockPos templateAnchorLocal = new BlockPos(ax, ay, az).m_7949_();           // immutable

            // Center of the anchor block inside the new ship, the model-space point that gets
            // pinned to the pivot.
            final Vector3d shipAnchorLocalCenter = new Vector3d(
                    shipAnchorLocal.m_123341_() + 0.5,
                    shipAnchorLocal.m_123342_() + 0.5,
                    shipAnchorLocal.m_123343_() + 0.5
            );

            // On a parent, place the anchor at pivotWorldCenterSnap with the parent rotation
            if (onParent) {
                // The new ship's transform is rewritten only on a parent; off a parent the
                // assembler's own placement is kept.
                BodyTransform cur = newShip.getTransform();
                // position together with positionInModel maps the anchor's center in the ship onto
                // pivotWorldCenterSnap, and the rotation is the parent's, so the new ship starts
                // with the parent's world orientation.
                BodyTransform next = cur.toBuilder()
                        .position(new Vector3d(pivotWorldCenterSnap))
                        .positionInModel(new Vector3d(shipAnchorLocalCenter))
                        .rotation(new Quaterniond(parent.getTransform().getShipToWorldRotation()).normalize())
                        .scaling(new Vector3d(scale, scale, scale)) // EXACT
                        .build();
                newShip.unsafeSetTransform(next);
            }

            // Compute parent-local correction.
            Vector3d parentLocalCenterCorrection = null;
            // These stay null, and parentId stays 0, when the drive is not on a ship.
            Vector3d parentAnchorWorldCenterSnapMeta = null;
            Quaterniond parentRotationWorldSnapMeta = null;
            Vector3d parentCorrectionWorldSnapMeta = null;
            long parentId = 0L;
            if (onParent) {
                parentId = parent.getId();
                parentAnchorWorldCenterSnapMeta = new Vector3d(pivotWorldCenterSnap);
                parentRotationWorldSnapMeta = new Quaterniond(parentRotSnap).normalize();
                // Both calls return null when the anchor center lies within 1e-6 of a world block
                // center or when the math throws; the local variant rotates the world delta back
                // into parent space without translation.
                parentCorrectionWorldSnapMeta = AnchorCorrectionCalculator.computeFractionalCorrectionWorld(parentShipToWorldSnap, originalWorldAnchor);
                parentLocalCenterCorrection = AnchorCorrectionCalculator.computeFractionalCorrectionLocal(parentShipToWorldSnap, originalWorldAnchor);
            }

            return CompletableFuture.completedStage(new Result(
                    true, newShip, basePos, facing,
                    onParent, parentId,
                    parentLocalCenterCorrection,
                    parentAnchorWorldCenterSnapMeta,
                    parentRotationWorldSnapMeta,
                    parentCorrectionWorldSnapMeta,
                    null,
                    blocksToAssemble.size(), originalWorldAnchor,
                    shipAnchorLocal, templateAnchorLocal,
                    barrierPositions
            ));
        } catch (Throwable t) {
            // Any exception after the snapshot step, including one from assembleToShip or the
            // transform update, is logged at info level and reported as an ordinary failure.
            LoggerFactory.getLogger(DriveAssemblyCoordinator.class).info("DriveAssembly: exception at {}: {}", basePos, t.toString());
            return CompletableFuture.completedStage(Result.failure(basePos, facing));
        } finally {
            // Runs after every return inside the try; tokParent is still null when the drive is
            // not on a parent or when the method left before splitting was disabled.
            VSSplittingDisabler.restore(tokParent, "slewingdrive_assemble_parent");
        }
    }

    // --- Selection helpers ---

    /**
     * Builds the selection set for assembly from the drive block entity's
     * configured area size and offsets, in drive-local coordinates.
     */
    private static Selection buildSelection(ServerLevel level, BlockPos basePos, Direction face) {
        final BlockState st = level.m_8055_(basePos);
        // A base that is not a SlewingDriveBlock, or whose block entity is missing or of another
        // type, yields ok false and an empty set.
        if (!(st.m_60734_() instanceof SlewingDriveBlock)) {
            return new Selection(false, Set.of());
        }
        final BlockEntity be = level.m_7702_(basePos);
        if (be instanceof SlewingDriveBlockEntity sbe) {
            final BlockPos neighbor = basePos.m_121945_(face);
            final int sx = sbe.getAreaSizeX();
            final int sy = sbe.getAreaSizeY();
            final int sz = sbe.getAreaSizeZ();
            final int ox = sbe.getAreaOffX();
            final int oy = sbe.getAreaOffY();
            final int oz = Math.max(0, sbe.getAreaOffZ());

            // Lateral and vertical ranges are centered on the anchor and then shifted by the
            // offsets, while the forward range starts oz steps ahead; e.g. sx 3 with ox 0 gives lx
            // -1..1, and sx 4 gives -1..2, so even sizes reach one further on the positive side.
            final int startX = minStartForSize(sx) + ox;
            final int startY = minStartForSize(sy) + oy;
            final int startZ = oz;

            final Set<BlockPos> out = new HashSet<>();
            // Sizes of zero or below produce no iterations, leaving only the forward column, if
            // any, in the set.
            for (int ix = 0; ix < sx; ix++) {
                for (int iy = 0; iy < sy; iy++) {
                    for (int iz = 0; iz < sz; iz++) {
                        final int lx = startX + ix;
                        final int ly = startY + iy;
                        final int lz = startZ + iz;
                        // Local coordinates become world offsets according to the facing and are
                        // added to the block in front of the drive, so lz 0 is the anchor layer.
                        final BlockPos rel = toLocalRel(face, lx, ly, lz);
                        out.add(neighbor.m_121955_(rel));
                    }
                }
            }
            // Also include the column in front of the drive up to the forward offset oz.
            if (oz > 0) {
                // Adds the blocks between the drive and the shifted area; with oz 2 the anchor and
                // the next block forward are included.
                for (int lz = 0; lz < oz; lz++) {
                    final BlockPos rel = toLocalRel(face, 0, 0, lz);
                    out.add(neighbor.m_121955_(rel));
                }
            }
            return new Selection(true, out);
        }

        return new Selection(false, Set.of());
    }


    /**
     * Maps drive-local axes (lx sideways, ly the other cross axis, lz forward along face) to world
     * offsets; e.g. EAST with (1,0,2) gives (2,0,1) and NORTH gives (1,0,-2), while for UP and
     * DOWN ly runs along Z.
     */
    private static BlockPos toLocalRel(Direction face, int lx, int ly, int lz) {
        return switch (face) {
            case NORTH -> new BlockPos(lx, ly, -lz);
            case SOUTH -> new BlockPos(-lx, ly, lz);
            case EAST -> new BlockPos(lz, ly, lx);
            case WEST -> new BlockPos(-lz, ly, -lx);
            case UP -> new BlockPos(lx, lz, ly);
            case DOWN -> new BlockPos(lx, -lz, -ly);
        };
    }

    /**
     * First offset of a range of s cells around zero: s=5 gives -2, s=4 gives -1, s=1 gives 0;
     * Java division truncates toward zero, so s=0 also gives 0.
     */
    private static int minStartForSize(int s) {
        return -((s - 1) / 2);
    }

    /**
     * ok separates a usable drive from an invalid base; forwardBlocks holds world positions and
     * may still include air.
     */
    private record Selection(boolean ok, Set<BlockPos> forwardBlocks) {}

    /**
     * Ensure all blocks in area are currently loaded on the server.
     */
    private static boolean areAllPositionsLoaded(ServerLevel level, Set<BlockPos> positions) {
        // Null or empty input counts as not loaded, and a single null or unloaded position fails
        // the whole set.
        if (level == null || positions == null || positions.isEmpty()) return false;
        for (BlockPos p : positions) {
            if (p == null) return false;
            if (!level.m_46749_(p)) return false; // isLoaded -> m_46749_
        }
        return true;
    }

    /**
     * Checks that every selected block is within a Chebyshev distance <= maxSpread from the anchor.
     */
    private static boolean isSelectionWithinSpread(BlockPos anchor, Set<BlockPos> positions, int maxSpread) {
        // Limits below 1 are treated as 1; each axis is compared on its own, so the allowed region
        // is a cube of side 2*maxSpread+1 around the anchor.
        if (anchor == null || positions == null || positions.isEmpty()) return false;
        final int m = Math.max(1, maxSpread);
        final int ax = anchor.m_123341_();
        final int ay = anchor.m_123342_();
        final int az = anchor.m_123343_();
        for (BlockPos p : positions) {
            if (p == null) return false;
            int dx = Math.abs(p.m_123341_() - ax);
            int dy = Math.abs(p.m_123342_() - ay);
            int dz = Math.abs(p.m_123343_() - az);
            if (dx > m || dy > m || dz > m) return false;
        }
        return true;
    }

    private static final class VecUtil {
        /**
         * Rounds each component up before the int cast, e.g. (2.1,-0.5,3.0) becomes (3,0,3).
         */
        static BlockPos toBlockPosCeil(Vector3d v) {
            return new BlockPos((int)Math.ceil(v.x), (int)Math.ceil(v.y), (int)Math.ceil(v.z));
        }
    }
}
