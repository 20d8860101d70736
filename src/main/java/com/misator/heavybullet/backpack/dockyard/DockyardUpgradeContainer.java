package com.misator.heavybullet.backpack.dockyard;

import com.misator.heavybullet.network.NetworkHandler;
import com.misator.heavybullet.network.S2CSyncDockyardBlueprintSlotsPacket;

import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.network.PacketDistributor;
import net.p3pp3rf1y.sophisticatedcore.api.IStorageWrapper;
import net.p3pp3rf1y.sophisticatedcore.common.gui.UpgradeContainerBase;
import net.p3pp3rf1y.sophisticatedcore.common.gui.UpgradeContainerType;

/**
 * Backs the dockyard tab. On the server the constructor works out whether the upgrade was opened
 * from a placed backpack block or a backpack item, records that as the player's open dockyard
 * state and sends the dockyard state and blueprint slots to the client. Closing the GUI does not
 * clear the open state, so a running block-mode build keeps going; it is replaced the next time a
 * dockyard is opened.
 */
public class DockyardUpgradeContainer extends UpgradeContainerBase<DockyardUpgradeWrapper, DockyardUpgradeContainer> {

    private BlockPos openedBlockPos = null;
    private boolean blockMode = false;

    public DockyardUpgradeContainer(
            Player player,
            int upgradeContainerId,
            DockyardUpgradeWrapper upgradeWrapper,
            UpgradeContainerType<DockyardUpgradeWrapper, DockyardUpgradeContainer> type) {
        super(player, upgradeContainerId, upgradeWrapper, type);

        DockyardUpgradeWrapper currentWrapper = getUpgradeWrapper();
        if (player.m_9236_().f_46443_ || currentWrapper == null || !(player instanceof ServerPlayer sp)) return;

        // Detect block mode by scanning nearby backpack block entities for this storage wrapper.
        BlockPos playerPos = player.m_20183_();
        int radius = 10;
        for (BlockPos pos : BlockPos.m_121940_(
                playerPos.m_7918_(-radius, -radius, -radius),
                playerPos.m_7918_(radius, radius, radius))) {
            BlockEntity be = player.m_9236_().m_7702_(pos);
            if (be == null) continue;
            if (!be.getClass().getName().contains("sophisticatedbackpacks")) continue;
            try {
                Method m = be.getClass().getMethod("getStorageWrapper");
                Object sw = m.invoke(be);
                if (sw instanceof IStorageWrapper && sw == currentWrapper.getStorageWrapper()) {
                    this.blockMode = true;
                    this.openedBlockPos = pos.m_7949_();
                    break;
                }
            } catch (Throwable ignored) {
            }
        }

        DockyardUpgradeLogic.setOpenDockyardState(sp, blockMode, blockMode ? openedBlockPos.m_121878_() : 0L);
        DockyardUpgradeLogic.syncDockyardToClient(sp);
        IItemHandler inv = currentWrapper.getBlueprintInv();
        NetworkHandler.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> sp),
                new S2CSyncDockyardBlueprintSlotsPacket(inv.getStackInSlot(0).m_41777_(), inv.getStackInSlot(1).m_41777_())
        );
    }

    public boolean isBlockMode() {
        return blockMode;
    }

    public BlockPos getOpenedBlockPos() {
        return openedBlockPos;
    }

    public void handleMessage(CompoundTag data) { }
}
