package com.misator.heavybullet.slewingdrive.assembly;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Pure block-area selector for Slewing Drive:
 * - Builds a planar area (crossRadius) starting at forwardOffset for length steps in a facing direction.
 * - Returns a deduplicated "forwardBlocks" set of non-air blocks.
 */
public final class BlockAreaSelector {

    private BlockAreaSelector() {}

    /**
     * Set.copyOf in the constructor makes forwardBlocks unmodifiable with unspecified iteration
     * order, so the scan order kept by the LinkedHashSet does not survive into the result.
     */
    public static final class Result {
        public final boolean ok;
        public final boolean truncatedByLimit;
        public final int forwardCount;                  // number of blocks found in the scanned forward area
        public final Set<BlockPos> forwardBlocks;       // area blocks (non-air)

        private Result(boolean ok, boolean truncatedByLimit, int forwardCount, Set<BlockPos> forwardBlocks) {
            this.ok = ok;
            this.truncatedByLimit = truncatedByLimit;
            this.forwardCount = forwardCount;
            this.forwardBlocks = forwardBlocks == null ? Set.of() : Set.copyOf(forwardBlocks);
        }

        /**
         * ok is false both for a zero length and for an area where no position passed the checks.
         */
        public static Result empty() {
            return new Result(false, false, 0, Set.of());
        }
    }

    /**
     * Selects a 3x3 area: length=3 steps forward starting at offset=1, cross radius=1.
     * Base (SlewingDrive) position is excluded; selection starts in front by forwardOffset.
     */
    public static Result selectAreaFixed3(
            ServerLevel level,
            BlockPos basePos, // Slewing Drive position
            Direction face
    ) {
        // With radius 1 each step scans a 3 by 3 patch, so at most 27 positions are scanned over
        // the three steps.
        return selectArea(level, basePos, face, 3, 1, 1);
    }

    /**
     * Selects an area in front of the base:
     * - length: number of forward steps included starting from forwardOffset
     * - crossRadius: planar radius in the cross-axis around the forward ray (e.g., 1 = 3x3 patch)
     * - forwardOffset: first forward step to include (1 = directly in front of base)
     *
     * The base position is excluded by design. Only non-air blocks are added.
     */
    public static Result selectArea(
            ServerLevel level,
            BlockPos basePos,
            Direction face,
            int length,
            int crossRadius,
            int forwardOffset
    ) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(basePos, "basePos");
        Objects.requireNonNull(face, "face");

        // A negative length gives an empty result. A negative radius shrinks to the single forward
        // ray. An offset below 1 is raised to 1, so the base position is never scanned.
        int len = Math.max(0, length);
        int rad = Math.max(0, crossRadius);
        int fwd = Math.max(1, forwardOffset);
        if (len == 0) return Result.empty();

        // Precompute axis and orientation
        final Direction.Axis axis = face.m_122434_();
        final boolean isPositiveFace = switch (face) {
            case UP, SOUTH, EAST -> true;
            case DOWN, NORTH, WEST -> false;
        };

        final int bx = basePos.m_123341_();
        final int by = basePos.m_123342_();
        final int bz = basePos.m_123343_();

        final LinkedHashSet<BlockPos> found = new LinkedHashSet<>();

        // Позиция S смещения по главной оси:
        // - для +оси: bx + S (или по Y/Z аналогично)
        // - для -оси: bx - S
        for (int s = fwd; s < fwd + len; s++) {
            int dx = 0, dy = 0, dz = 0;
            // Example: face WEST with offset 1 and length 3 gives steps -1, -2, -3 on X. fwd + len
            // is int arithmetic; near Integer.MAX_VALUE it overflows and no step is scanned.
            int step = isPositiveFace ? s : -s;

            switch (axis) {
                case X -> dx = step;
                case Y -> dy = step;
                case Z -> dz = step;
            }

            // Поперечные координаты u,v ∈ [-rad, rad] строятся на плоскости, перпендикулярной главной оси
            for (int u = -rad; u <= rad; u++) {
                for (int v = -rad; v <= rad; v++) {
                    int x = bx + dx;
                    int y = by + dy;
                    int zPos = bz + dz;

                    // The main-axis coordinate keeps base plus step; only the two cross axes are
                    // replaced by u and v.
                    switch (axis) {
                        case X -> { y = by + u; zPos = bz + v; } // поперечные оси: Y ,Z
                        case Y -> { x = bx + u; zPos = bz + v; } // поперечные оси: X ,Z
                        case Z -> { x = bx + u; y = by + v; }     // поперечные оси: X ,Y
                    }

                    BlockPos p = new BlockPos(x, y, zPos);
                    // Positions failing this check are skipped silently, not treated as a failed
                    // selection.
                    if (!level.m_46749_(p)) continue;
                    BlockState st = level.m_8055_(p);
                    if (st == null || st.m_60795_()) continue; // пропускаем воздух
                    found.add(p.m_7949_()); // mutable -> immutable
                }
            }
        }

        if (found.isEmpty()) return Result.empty();
        return new Result(true, false, found.size(), found);
    }
}
