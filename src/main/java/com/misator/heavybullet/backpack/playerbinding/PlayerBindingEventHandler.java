/*
 * On a sneaking right-click by a server player on a block whose block entity is registered under
 * SB_NAMESPACE, reads a player-binding ID from the block entity's NBT and finds its owner through
 * PlayerBindingSavedData. A click by anyone else is cancelled with a FAIL result. The owner's
 * click clears their marker and unregisters the position from PlayerBindingBackpackBlockTracker,
 * without cancelling the event. Any other block, a missing ID or an unregistered binding leaves
 * the event untouched.
 */
package com.misator.heavybullet.backpack.playerbinding;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Handles interactions with Sophisticated Backpacks blocks.
 * Adds shift-click unbind feature with ownership checks.
 */
@Mod.EventBusSubscriber
public class PlayerBindingEventHandler {

    private static final String SB_NAMESPACE = "sophisticatedbackpacks";
    private static final String KEY_PLAYER_BINDING_ID = "PlayerBindingId";

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!player.m_6144_()) return;
        if (player.m_9236_().f_46443_) return;

        BlockPos pos = event.getPos();
        BlockEntity be = player.m_9236_().m_7702_(pos);
        if (be == null) return;

        // check target block namespace is sophisticatedbackpacks
        try {
            ResourceLocation blockId = be.m_58900_().m_60734_().m_204297_().m_205785_().m_135782_();
            // A null id or any namespace other than SB_NAMESPACE leaves the event untouched.
            if (blockId == null || !SB_NAMESPACE.equals(blockId.m_135827_())) return;
        } catch (Throwable t) {
            // if we cannot get id for some reason, abort
            return;
        }

        // extract PlayerBindingId from backpack data
        var bindingId = readBindingIdFromBackpackBlock(be);
        // An unbound backpack block returns here, so anyone can use it normally.
        if (bindingId == null) return;

        // read saved data
        var serverLevel = player.m_284548_();
        UUID owner = PlayerBindingSavedData.getOwnerByBackpack(serverLevel, bindingId);
        // A binding ID with no owner in saved data is treated the same as an unbound block.
        if (owner == null) return;

        // ownership check
        if (!owner.equals(player.m_20148_())) {
            // cancel usage attempt
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
            return;
        }

        // owner matched => clear active marker for owner and unregister the block from the tracker
        PlayerBindingS2CMarkerPacket.send(player, player.m_20148_(), null, false, player.m_9236_().m_46472_());
        // Runs after the marker packet; the event stays uncancelled, so the owner's click goes on
        // as usual.
        com.misator.heavybullet.backpack.playerbinding.PlayerBindingBackpackBlockTracker.unregister(player.m_9236_().m_46472_(), pos);
    }

    /**
     * Tries the known backpackData layouts first, and only then scans every nested compound. Any
     * exception while reading gives null, which makes the caller ignore the click.
     */
    private static UUID readBindingIdFromBackpackBlock(BlockEntity be) {
        try {
            CompoundTag beTag = be.m_187480_();
            if (beTag == null) return null;
            UUID found = tryReadFromBackpackData(beTag);
            if (found != null) return found;
            return tryReadRecursivelyForUpgradeItems(beTag);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Checks three places in turn, backpackData, its "tag" compound and that tag's "renderInfo",
     * and returns the first ID found.
     */
    private static UUID tryReadFromBackpackData(CompoundTag beTag) {
        if (!beTag.m_128425_("backpackData", 10)) return null;
        CompoundTag backpackData = beTag.m_128469_("backpackData");

        UUID id = findInAnyUpgradeItems(backpackData);
        if (id != null) return id;

        if (backpackData.m_128425_("tag", 10)) {
            CompoundTag stackTag = backpackData.m_128469_("tag");
            id = findInAnyUpgradeItems(stackTag);
            if (id != null) return id;

            if (stackTag.m_128425_("renderInfo", 10)) {
                CompoundTag renderInfo = stackTag.m_128469_("renderInfo");
                id = findInAnyUpgradeItems(renderInfo);
                if (id != null) return id;
            }
        }

        return null;
    }

    private static UUID findInAnyUpgradeItems(CompoundTag tag) {
        if (tag == null) return null;
        if (!tag.m_128425_("upgradeItems", 9)) return null;
        // "upgradeItems" must be a list (NBT type 9), and its elements are read as compounds (type
        // 10).
        ListTag list = tag.m_128437_("upgradeItems", 10);
        for (int i = 0; i < list.size(); ++i) {
            CompoundTag upg = list.m_128728_(i);
            String idStr = upg.m_128441_("id") ? upg.m_128461_("id") : "";
            if (idStr == null) idStr = "";
            // Only the suffix is compared, so an upgrade id under any namespace matches. A missing
            // id becomes "" and is skipped, and so is an upgrade with no readable UUID; the loop
            // then tries the next entry.
            if (!idStr.endsWith("playerbinding_upgrade")) continue;
            if (upg.m_128425_("tag", 10)) {
                CompoundTag upgTag = upg.m_128469_("tag");
                try {
                    if (upgTag.m_128403_(KEY_PLAYER_BINDING_ID)) return upgTag.m_128342_(KEY_PLAYER_BINDING_ID);
                } catch (Throwable ignored) {}
            }
        }
        return null;
    }

    private static UUID tryReadRecursivelyForUpgradeItems(CompoundTag root) {
        try {
            UUID direct = findInAnyUpgradeItems(root);
            if (direct != null) return direct;
            for (String key : root.m_128431_()) {
                // Only compound children are descended; lists are searched only through an
                // "upgradeItems" key, so an ID inside any other list is not found here.
                byte t = root.m_128435_(key);
                if (t == 10) {
                    CompoundTag comp = root.m_128469_(key);
                    UUID res = tryReadRecursivelyForUpgradeItems(comp);
                    if (res != null) return res;
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }
}
