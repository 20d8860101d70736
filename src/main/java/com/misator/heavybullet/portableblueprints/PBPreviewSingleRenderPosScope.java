package com.misator.heavybullet.portableblueprints;

import net.minecraft.core.BlockPos;

/**
 * Thread-local holder for the position of the block currently being rendered in the preview.
 */
public final class PBPreviewSingleRenderPosScope {
    private PBPreviewSingleRenderPosScope() {}

    /**
     * Per-thread storage keeps a render pass on one thread from seeing another thread's position.
     */
    private static final ThreadLocal<BlockPos> CURRENT_POS = new ThreadLocal<>();

    public static void set(BlockPos pos) {
        CURRENT_POS.set(pos);
    }

    public static void clear() {
        // Removes the entry instead of storing null; every set should be paired with clear on the
        // same thread.
        CURRENT_POS.remove();
    }

    public static BlockPos get() {
        return CURRENT_POS.get();
    }
}
