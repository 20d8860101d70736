package com.misator.heavybullet.slewingdrive.move;

import com.misator.heavybullet.util.RelocationDropsGuard;

import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Clearable;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Single-block relocation + block-entity tag preservation/protection.
 */
public final class BlockRelocator {
    private static final BlockState AIR = Blocks.f_50016_.m_49966_();

    private BlockRelocator() {
    }

    /**
     * Physically relocates a single block from one position to another, preserving NBT if BlockEntity.
     * @param level The level.
     * @param from Source position.
     * @param to Destination position.
     * @param doUpdate Whether to broadcast block updates for the move.
     */
    public static void relocateBlock(Level level, BlockPos from, BlockPos to, boolean doUpdate) {
        // Null arguments make this a silent no-op. Each later step has its own catch, so one
        // failing step does not stop the rest.
        if (level == null || from == null || to == null) return;

        // Safety: prevent accidental drops for the whole relocation operation
        try (RelocationDropsGuard.Scope __guard = RelocationDropsGuard.scope()) {
            LevelChunk fromChunk = level.m_46745_(from);
            LevelChunk toChunk = level.m_46745_(to);

            BlockState state = fromChunk.m_8055_(from);
            BlockEntity be = fromChunk.m_7702_(from);

            // Stays null when there is no block entity or the copy throws, and then the
            // destination load is skipped.
            CompoundTag tag = null;
            if (be != null) {
                try {
                    tag = be.m_187480_();
                    // The copy still carries the source coordinates. They are rewritten to the
                    // destination so the loaded tag matches its new position.
                    tag.m_128405_("x", to.m_123341_());
                    tag.m_128405_("y", to.m_123342_());
                    tag.m_128405_("z", to.m_123343_());
                } catch (Throwable ignored) {
                }

                // “Protect source” BE before clearing (prevents double-drop in third-party mods)
                try {
                    // This must run after the tag copy: protection empties the contents, which
                    // leaves the saved tag as the only copy of the inventory.
                    protectBEFromDrops(be);
                    level.m_46747_(from);
                } catch (Throwable ignored) {
                }
            }

            // Clear source directly (no updates).
            try {
                // The source is cleared before the destination is written, so when from equals to
                // the captured state ends up back in place.
                fromChunk.m_6978_(from, AIR, false);
            } catch (Throwable ignored) {
            }

            // Place destination directly via the destination chunk.
            try {
                toChunk.m_6978_(to, state, false);
            } catch (Throwable ignored) {
            }

            // Propagate controlled block updates (shape updates, neighbor notifications, light engine)
            if (doUpdate) {
                try {
                    BlockUpdateBroadcaster.updateBlock(level, from, to, state);
                } catch (Throwable ignored) {
                }
            }

            // Apply BE tag at destination (if any)
            if (tag != null) {
                try {
                    // The block entity is looked up at the destination only after the state is
                    // placed there. If none exists, the saved tag is discarded.
                    BlockEntity newBe = level.m_7702_(to);
                    if (newBe != null) {
                        newBe.m_142466_(tag);
                    }
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Marks a BE as “already handled”/packed and neutralizes its inventory and loot-table contents.
     * This helps prevent mods (e.g. Sophisticated Storage) from dropping items during relocation.
     */
    public static void protectBEFromDrops(BlockEntity be) {
        // Each strategy is wrapped on its own, so a failure in one still lets the next run.
        if (be == null) return;

        // 1) Sophisticated Storage: respect their “packed” concept.
        try {
            Class<?> c = be.getClass();
            // Matching on the package name and calling through reflection avoids a compile-time
            // dependency on that mod. A missing setPacked is ignored.
            if (c.getName().startsWith("net.p3pp3rf1y.sophisticatedstorage.")) {
                try {
                    Method m = c.getMethod("setPacked", boolean.class);
                    m.invoke(be, true);
                } catch (NoSuchMethodException ignored) {
                }
            }
        } catch (Throwable ignored) {
        }

        // 2) Vanilla Clearable containers
        try {
            if (be instanceof Clearable) {
                // Loading an empty tag is the step used to empty the stored items before removal.
                be.m_142466_(new CompoundTag());
            }
        } catch (Throwable ignored) {
        }

        // 3) Vanilla randomizable containers (neutralize loot table)
        try {
            if (be instanceof RandomizableContainerBlockEntity rcbe) {
                // Clears the loot table reference, with null and seed 0.
                rcbe.m_59626_(null, 0L);
            }
        } catch (Throwable ignored) {
        }
    }
}
