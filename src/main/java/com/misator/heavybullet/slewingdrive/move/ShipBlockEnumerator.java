/*
 * Walks the sections of a ship's active chunks cell by cell and passes each non-air block's
 * position and state to a callback. The public methods are thin wrappers: one adds an inclusive
 * AABB filter, and the others collect the positions into a list. Nothing is cached, so each call
 * rescans every active chunk of the ship.
 */
package com.misator.heavybullet.slewingdrive.move;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.joml.primitives.AABBic;
import org.valkyrienskies.core.api.ships.ServerShip;

/**
 * Fast non-air enumeration of ship blocks using VS active chunks + LevelChunkSection.
 */
public final class ShipBlockEnumerator {
    private ShipBlockEnumerator() {
    }

    /**
     * Raw enumeration of all non-air blocks in all active chunks of the provided ship.
     * This method intentionally does NOT use ship AABB.
     */
    private static void forEachShipBlockRaw(ServerLevel level, ServerShip ship, BiConsumer<BlockPos, BlockState> consumer) {
        if (level == null || ship == null || consumer == null) return;

        try {
            // Chunks are visited in the order of the ship's active set; within a chunk, sections
            // run upward and cells go x, then y, then z.
            ship.getActiveChunksSet().forEach((cx, cz) -> {
                try {
                    LevelChunk chunk = level.m_6325_(cx, cz);
                    var sections = chunk.m_7103_();
                    if (sections == null) return;

                    for (int si = 0; si < sections.length; si++) {
                        LevelChunkSection section = sections[si];
                        // A section is skipped whole when it is null or when m_188008_ holds for
                        // it.
                        if (section == null || section.m_188008_()) continue;

                        // Section si spans 16 rows, starting 16*si rows above the base that
                        // m_141937_ returns. Example: si=4, y=3 and a base of -64 give realY =
                        // 64+3-64 = 3.
                        int bottomY = si << 4;
                        for (int x = 0; x < 16; x++) {
                            for (int y = 0; y < 16; y++) {
                                for (int z = 0; z < 16; z++) {
                                    BlockState st = section.m_62982_(x, y, z);
                                    if (st == null || st.m_60795_()) continue;

                                    // The shift gives chunk-origin coordinates for negative chunks
                                    // too: cx=3, x=5 gives 53, and cx=-2, x=0 gives -32.
                                    int realX = (cx << 4) + x;
                                    int realY = bottomY + y + level.m_141937_();
                                    int realZ = (cz << 4) + z;

                                    // Each position is a new BlockPos, so consumers may keep it.
                                    consumer.accept(new BlockPos(realX, realY, realZ), st);
                                }
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
            });
        } catch (Throwable ignored) {
        }
    }

    /**
     * Appends to the caller's list without clearing it, so repeated calls accumulate positions,
     * duplicates included.
     */
    public static void collectShipBlockPositions(ServerLevel level, ServerShip ship, List<BlockPos> out) {
        if (out == null) return;
        forEachShipBlockRaw(level, ship, (pos, st) -> out.add(pos));
    }

    public static void forEachShipBlockState(ServerLevel level, ServerShip ship, BiConsumer<BlockPos, BlockState> consumer) {
        forEachShipBlockRaw(level, ship, consumer);
    }

    /**
     * Enumerates all non-air blocks inside the ship local AABB.
     */
    public static void forEachShipBlockStateInAabb(ServerLevel level, ServerShip ship, AABBic aabb, BiConsumer<BlockPos, BlockState> consumer) {
        // The AABB only filters the results; every active chunk is still scanned in full.
        if (level == null || ship == null || aabb == null || consumer == null) return;

        final int minX = aabb.minX();
        final int minY = aabb.minY();
        final int minZ = aabb.minZ();
        final int maxX = aabb.maxX();
        final int maxY = aabb.maxY();
        final int maxZ = aabb.maxZ();

        forEachShipBlockRaw(level, ship, (pos, st) -> {
            int x = pos.m_123341_();
            int y = pos.m_123342_();
            int z = pos.m_123343_();
            // All three bounds are inclusive, so a block at maxX passes and one at maxX+1 is
            // dropped.
            if (x < minX || x > maxX) return;
            if (y < minY || y > maxY) return;
            if (z < minZ || z > maxZ) return;
            consumer.accept(pos, st);
        });
    }

    /**
     * Collects positions of all non-air blocks in the ship's active chunks.
     */
    public static List<BlockPos> collectShipBlockPositions(ServerLevel level, ServerShip ship) {
        // Returns a fresh list that holds every non-air position, with no AABB applied.
        List<BlockPos> out = new ArrayList<>();
        collectShipBlockPositions(level, ship, out);
        return out;
    }
}
