/*
 * Pours a ship's blocks out into the world at the cells their centres occupy under the ship's
 * current transform, with the rotation snapped to quarter turns. With drops guarded and splitting
 * disabled, it makes the ship static and relocates each non-air block in its active chunks without
 * updates, recording every move. It then broadcasts block updates for all recorded moves and marks
 * the ship dirty.
 */
package com.misator.heavybullet.slewingdrive.move;

import com.misator.heavybullet.slewingdrive.SlewingDriveRegistry;
import com.misator.heavybullet.slewingdrive.util.VSSplittingDisabler;
import com.misator.heavybullet.util.RelocationDropsGuard;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.joml.Matrix4d;
import org.joml.Vector3d;
import org.valkyrienskies.core.api.ships.ServerShip;
import org.valkyrienskies.core.api.ships.properties.ShipTransform;

/**
 * Utility: move blocks inside a ship into the world physically, at their world-space positions.
 */
public final class UnfillShipUtil {
    private UnfillShipUtil() {
    }

    /**
     * Returns false only for null arguments or an exception that escapes the per-chunk handling;
     * blocks skipped because their chunk threw still give true.
     */
    public static boolean unfillShip(ServerLevel level, ServerShip ship) {
        if (level == null || ship == null) return false;

        // Safety: disable splitting for this ship id during physical pack-out.
        VSSplittingDisabler.Token tok = null;
        try (RelocationDropsGuard.Scope __guard = RelocationDropsGuard.scope()) {
            // tok is declared before the try so that the finally block can restore it even if this
            // call throws.
            tok = VSSplittingDisabler.disable(ship.getId(), "slewingdrive_unfill_ship");

            // Freeze the ship while its blocks are moved out.
            try {
                // The ship is left static; this method never clears the flag.
                ship.setStatic(true);
            } catch (Throwable ignored) {
            }

            ShipTransform tr = ship.getTransform();

            // The transform is captured once, before any block moves, so every block uses the same
            // pose. Its rotation is snapped to whole quarter turns: at any other angle two block
            // centres can floor into one world cell, and one block would overwrite the other.
            Vector3d euler = tr.getShipToWorldRotation().getEulerAnglesXYZ(new Vector3d());
            // Example of the snap: euler.y = 1.52 gives 1.52/1.5708 ≈ 0.97, which rounds to 1, so
            // the y rotation becomes exactly π/2.
            double quarter = Math.PI / 2;
            // Applied to a point right to left: subtract positionInShip, scale, rotate, then move
            // to the ship's world position.
            Matrix4d shipToWorld = new Matrix4d().translate(tr.getPositionInWorld())
                    .rotateXYZ(Math.round(euler.x / quarter) * quarter, Math.round(euler.y / quarter) * quarter, Math.round(euler.z / quarter) * quarter)
                    .scale(tr.getShipToWorldScaling()).translate(new Vector3d(tr.getPositionInShip()).negate());

            // One scratch vector serves every block; transformPosition writes into tmp, so
            // worldPos must be read before the next iteration overwrites it.
            Vector3d tmp = new Vector3d();
            List<Move> moves = new ArrayList<>();

            // Each chunk has its own try, so a failure stops only the rest of that chunk; moves
            // already made stay in place.
            ship.getActiveChunksSet().forEach((chunkX, chunkZ) -> {
                try {
                    LevelChunk chunk = level.m_6325_(chunkX, chunkZ);
                    var sections = chunk.m_7103_();
                    if (sections == null) return;

                    for (int si = 0; si < sections.length; si++) {
                        LevelChunkSection section = sections[si];
                        if (section == null || section.m_188008_()) continue;

                        int bottomY = si << 4;
                        for (int x = 0; x < 16; x++) {
                            for (int y = 0; y < 16; y++) {
                                for (int z = 0; z < 16; z++) {
                                    BlockState state = section.m_62982_(x, y, z);
                                    if (state == null || state.m_60795_()) continue;

                                    int realX = (chunkX << 4) + x;
                                    int realY = bottomY + y + level.m_141937_();
                                    int realZ = (chunkZ << 4) + z;

                                    // The cell centre is transformed, not its corner, so that
                                    // after rotation the point lands inside one target cell and
                                    // not on a shared edge.
                                    Vector3d worldPos = shipToWorld.transformPosition(tmp.set(realX + 0.5, realY + 0.5, realZ + 0.5));

                                    // Math.floor and not a cast: a centre at x = -0.5 must map to
                                    // cell -1, while (int) would truncate it to 0.
                                    int wx = (int) Math.floor(worldPos.x);
                                    int wy = (int) Math.floor(worldPos.y);
                                    int wz = (int) Math.floor(worldPos.z);

                                    BlockPos from = new BlockPos(realX, realY, realZ);
                                    BlockPos to = new BlockPos(wx, wy, wz);

                                    // No updates here: neighbours are notified only in the loop
                                    // below, once the block list is complete.
                                    BlockRelocator.relocateBlock(level, from, to, /*doUpdate*/ false);
                                    // The state recorded is the one read before relocation,
                                    // because the source cell is air afterwards.
                                    moves.add(new Move(from, to, state));
                                }
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
            });

            // Updates run only after every block has been relocated, so each neighbour
            // notification sees the finished layout and not a half-moved ship.
            for (Move mv : moves) {
                try {
                    BlockUpdateBroadcaster.updateBlock(level, mv.from, mv.to, mv.state);
                } catch (Throwable ignored) {
                }
            }

            try {
                SlewingDriveRegistry.get().markShipDirty(ship.getId());
            } catch (Throwable ignored) {
            }

            return true;
        } catch (Throwable t) {
            // Blocks moved before the exception stay in the world, and the update pass below is
            // skipped.
            return false;
        } finally {
            // Splitting is restored on every path, success or failure.
            VSSplittingDisabler.restore(tok, "slewingdrive_unfill_ship");
        }
    }

    /**
     * One completed move, kept until the update pass runs.
     */
    private record Move(BlockPos from, BlockPos to, BlockState state) {
    }
}
