package com.misator.heavybullet.backpack.dockyard;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Reads dockyard state kept on a placed backpack block.
 */
public final class DockyardDataHelper {

    private DockyardDataHelper() {}

    /**
     * Whether a block-mode pack started by DockyardUpgradeWrapper.startInsertShipProcess is still
     * running on this backpack. False for null or for a block without a dockyard upgrade.
     */
    public static boolean isProcessActive(@Nullable BlockEntity be) {
        DockyardUpgradeWrapper wrapper = DockyardUpgradeWrapper.findIn(be);
        return wrapper != null && wrapper.isInsertProcessActive();
    }
}
