package com.misator.heavybullet.backpack.playerbinding;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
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
        // Only sneaking server players are handled; everything else passes through untouched.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!player.isShiftKeyDown()) return;
        if (player.level().isClientSide) return;

        BlockPos pos = event.getPos();
        BlockEntity be = player.level().getBlockEntity(pos);
        if (be == null) return;

        // check target block namespace is sophisticatedbackpacks
        try {
            // Any failure to resolve the block id aborts without cancelling the event.
            ResourceLocation blockId = be.getBlockState().getBlock().builtInRegistryHolder().key().location();
            if (blockId == null || !SB_NAMESPACE.equals(blockId.getNamespace())) return;
        } catch (Throwable t) {
            // if we cannot get id for some reason, abort
            return;
        }

        // extract PlayerBindingId from backpack data
        var bindingId = readBindingIdFromBackpackBlock(be);
        if (bindingId == null) return;

        // read saved data
        var serverLevel = player.serverLevel();
        UUID owner = PlayerBindingSavedData.getOwnerByBackpack(serverLevel, bindingId);
        // No registered owner means the interaction proceeds normally.
        if (owner == null) return;

        // ownership check
        if (!owner.equals(player.getUUID())) {
            // cancel usage attempt
            event.setCanceled(true);
            // A non-owner is refused, so the backpack block's own right-click handling does not
            // run.
            event.setCancellationResult(InteractionResult.FAIL);
            return;
        }

        // owner matched => clear active marker for owner and unregister the block from the tracker
        PlayerBindingS2CMarkerPacket.send(player, player.getUUID(), null, false, player.level().dimension());
        com.misator.heavybullet.backpack.playerbinding.PlayerBindingBackpackBlockTracker.unregister(player.level().dimension(), pos);
    }

    private static UUID readBindingIdFromBackpackBlock(BlockEntity be) {
        try {
            // Serializes the whole block entity. Any exception during the lookup is reported as
            // "no binding".
            CompoundTag beTag = be.saveWithFullMetadata();
            if (beTag == null) return null;
            UUID found = tryReadFromBackpackData(beTag);
            if (found != null) return found;
            return tryReadRecursivelyForUpgradeItems(beTag);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Search order: backpackData, then its "tag", then "tag.renderInfo". The first hit wins.
     */
    private static UUID tryReadFromBackpackData(CompoundTag beTag) {
        if (!beTag.contains("backpackData", Tag.TAG_COMPOUND)) return null;
        CompoundTag backpackData = beTag.getCompound("backpackData");

        UUID id = findInAnyUpgradeItems(backpackData);
        if (id != null) return id;

        if (backpackData.contains("tag", Tag.TAG_COMPOUND)) {
            CompoundTag stackTag = backpackData.getCompound("tag");
            id = findInAnyUpgradeItems(stackTag);
            if (id != null) return id;

            if (stackTag.contains("renderInfo", Tag.TAG_COMPOUND)) {
                CompoundTag renderInfo = stackTag.getCompound("renderInfo");
                id = findInAnyUpgradeItems(renderInfo);
                if (id != null) return id;
            }
        }

        return null;
    }

    private static UUID findInAnyUpgradeItems(CompoundTag tag) {
        if (tag == null) return null;
        if (!tag.contains("upgradeItems", Tag.TAG_LIST)) return null;
        // Elements that are not compounds yield an empty list here, so they are skipped.
        ListTag list = tag.getList("upgradeItems", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); ++i) {
            CompoundTag upg = list.getCompound(i);
            String idStr = upg.contains("id") ? upg.getString("id") : "";
            if (idStr == null) idStr = "";
            // This is a suffix match, so an upgrade id from any namespace ending in
            // "playerbinding_upgrade" is accepted.
            if (!idStr.endsWith("playerbinding_upgrade")) continue;
            if (upg.contains("tag", Tag.TAG_COMPOUND)) {
                CompoundTag upgTag = upg.getCompound("tag");
                try {
                    if (upgTag.hasUUID(KEY_PLAYER_BINDING_ID)) return upgTag.getUUID(KEY_PLAYER_BINDING_ID);
                } catch (Throwable ignored) {}
            }
        }
        return null;
    }

    /**
     * Fallback walk through nested compounds only; lists are not descended into.
     */
    private static UUID tryReadRecursivelyForUpgradeItems(CompoundTag root) {
        try {
            UUID direct = findInAnyUpgradeItems(root);
            if (direct != null) return direct;
            for (String key : root.getAllKeys()) {
                byte t = root.getTagType(key);
                if (t == Tag.TAG_COMPOUND) {
                    CompoundTag comp = root.getCompound(key);
                    UUID res = tryReadRecursivelyForUpgradeItems(comp);
                    if (res != null) return res;
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }
}
