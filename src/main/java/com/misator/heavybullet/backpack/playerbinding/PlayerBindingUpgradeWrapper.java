/*
 * Keeps a player binding (a binding UUID plus the owner's UUID and optional name) in the upgrade
 * stack's tag, and each tick checks it against PlayerBindingSavedData. tick() checks the binding
 * in a fixed order. When the id or owner is missing, it hides the owner's marker. When saved data
 * disagrees, it wipes the binding. Otherwise, for a placed storage, it sends the owner a marker
 * position through PlayerBindingS2CMarkerPacket. lastSentPos and ticksSinceRefresh are the
 * per-wrapper state that decides when a marker packet goes out, and both clearing helpers reset
 * them.
 */
package com.misator.heavybullet.backpack.playerbinding;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.p3pp3rf1y.sophisticatedcore.api.IStorageWrapper;
import net.p3pp3rf1y.sophisticatedcore.upgrades.ITickableUpgrade;
import net.p3pp3rf1y.sophisticatedcore.upgrades.UpgradeWrapperBase;

import org.joml.Vector3d;
import org.valkyrienskies.core.api.ships.Ship;
import org.valkyrienskies.mod.common.VSGameUtilsKt;

/**
 * Wrapper for the PlayerBindingUpgradeItem.
 * Stores a binding ID (UUID) and the binding owner in the upgrade item's NBT.
 *
 * Tick logic (server side):
 * - If binding ID or owner is missing: clear the owner's marker.
 * - If the saved data maps the binding to a different player than stored in KEY_OWNER_UUID,
 *   or the owner has another active binding:
 *       Throw away binding ID and owner, so storage returns to normal.
 * - Otherwise, for a placed storage:
 *       Send the owner's marker when the storage moves to a new position,
 *       and resend it every REFRESH_INTERVAL_TICKS ticks.
 */
public class PlayerBindingUpgradeWrapper extends UpgradeWrapperBase<PlayerBindingUpgradeWrapper, PlayerBindingUpgradeItem> implements ITickableUpgrade {

    /**
     * Tag keys. The id and owner keys are written and read as UUID entries and the name as a plain
     * string, all on the stack held by upgradeStackRef.
     */
    private static final String KEY_BINDING_ID = "PlayerBindingId";
    private static final String KEY_OWNER_UUID = "PlayerBindingOwnerUUID";
    private static final String KEY_OWNER_NAME = "PlayerBindingOwnerName";

    /**
     * Holds the stack passed to the constructor; every getter and setter reads or writes that
     * stack's tag, and setters pass it to upgradeSaveHandler afterwards.
     */
    private final ItemStackRef upgradeStackRef;
    /**
     * Packed long of the world position last sent to the owner; null means nothing was sent since
     * construction or the last clear, so the next placed tick counts as a move.
     */
    private Long lastSentPos = null;
    private int ticksSinceRefresh = 0;
    /**
     * With 10, the marker goes out on the tick the position changes, then again after every 10
     * further ticks at the same position.
     */
    private static final int REFRESH_INTERVAL_TICKS = 10;

    private static class ItemStackRef {
        private ItemStack stack;
        ItemStackRef(ItemStack s) { this.stack = s; }
        public ItemStack get() { return stack; }
    }

    protected PlayerBindingUpgradeWrapper(IStorageWrapper storageWrapper, ItemStack upgrade, Consumer<ItemStack> upgradeSaveHandler) {
        super(storageWrapper, upgrade, upgradeSaveHandler);
        this.upgradeStackRef = new ItemStackRef(upgrade);
    }

    public ItemStack getUpgradeItemStack() {
        return upgradeStackRef.get();
    }

    public IStorageWrapper getStorageWrapper() {
        return storageWrapper;
    }

    /**
     * Returning false keeps this upgrade from being switched off.
     */
    @Override
    public boolean canBeDisabled() {
        return false;
    }

    @Override
    public void tick(Entity entity, Level level, BlockPos blockPos) {
        // The cast to ServerLevel on the next line relies on this early return having run first.
        if (level == null || level.f_46443_) return;
        ServerLevel serverLevel = (ServerLevel) level;
        UUID bindingId = getBindingId();
        UUID ownerTag = getBindingOwnerUUID();
        // A half-written binding is not repaired. The marker is only hidden, and the tag is left
        // as it is.
        if (bindingId == null || ownerTag == null) {
            clearAnyMarker(serverLevel);
            return;
        }
        // Saved data must map this binding id back to the same owner UUID as the tag; a missing
        // mapping also wipes the binding.
        UUID ownerInSaved = PlayerBindingSavedData.getOwnerByBackpack(serverLevel, bindingId);
        if (ownerInSaved == null || !ownerInSaved.equals(ownerTag)) {
            clearBindingAndNotify(serverLevel, ownerTag);
            return;
        }
        // An owner with no active binding passes; an owner whose active binding is some other id
        // loses this one.
        UUID activeBindingForOwner = PlayerBindingSavedData.getBackpack(serverLevel, ownerTag);
        if (activeBindingForOwner != null && !activeBindingForOwner.equals(bindingId)) {
            clearBindingAndNotify(serverLevel, ownerTag);
            return;
        }
        // Markers are sent only for a placed storage (no entity, a position given). Ticks with an
        // entity send nothing here.
        if (entity == null && blockPos != null) {
            BlockPos worldPos = blockPos;
            // Storage placed on a ship: convert ship-space position to world position
            try {
                // Any Throwable from the ship lookup or transform is swallowed, and the ship-space
                // blockPos is then used unchanged.
                Ship ship = VSGameUtilsKt.getShipManagingPos(serverLevel, blockPos);
                if (ship != null) {
                    // The block centre (+0.5 on each axis) is transformed, so the world position
                    // is that of the block's middle rather than its corner.
                    Vector3d world = ship.getTransform().getShipToWorld().transformPosition(
                            new Vector3d(blockPos.m_123341_() + 0.5, blockPos.m_123342_() + 0.5, blockPos.m_123343_() + 0.5),
                            new Vector3d()
                    );
                    worldPos = BlockPos.m_274561_(world.x, world.y, world.z);
                }
            } catch (Throwable ignored) {}

            // Positions are compared as packed longs, so any change of block counts as a move.
            long posLong = worldPos.m_121878_();

            boolean moved = (lastSentPos == null) || !lastSentPos.equals(posLong);
            if (moved) {
                lastSentPos = posLong;
                ticksSinceRefresh = 0;
                // When the owner UUID does not resolve to a ServerPlayer, no packet goes out, but
                // lastSentPos is still updated. The marker then waits for the next refresh or
                // move.
                ServerPlayer ownerPlayer = serverLevel.m_7654_().m_6846_().m_11259_(ownerTag);
                if (ownerPlayer != null) {
                    PlayerBindingS2CMarkerPacket.send(ownerPlayer, ownerTag, worldPos, true, serverLevel.m_46472_());
                }
            } else {
                ticksSinceRefresh++;
                // Example: after a move the counter is 0; ten unmoved ticks raise it to 10, the
                // packet is resent and the counter returns to 0.
                if (ticksSinceRefresh >= REFRESH_INTERVAL_TICKS) {
                    ticksSinceRefresh = 0;
                    ServerPlayer ownerPlayer = serverLevel.m_7654_().m_6846_().m_11259_(ownerTag);
                    if (ownerPlayer != null && lastSentPos != null) {
                        // The position is rebuilt from the packed lastSentPos, so the resend
                        // repeats the last sent spot.
                        PlayerBindingS2CMarkerPacket.send(ownerPlayer, ownerTag, BlockPos.m_122022_(lastSentPos), true, serverLevel.m_46472_());
                    }
                }
            }
            return;
        }
        if (entity instanceof ItemEntity) return;
    }

    // Utility: clear any marker shown to the owner stored in the tag
    private void clearAnyMarker(ServerLevel serverLevel) {
        UUID ownerInTag = getBindingOwnerUUID();
        if (ownerInTag != null) {
            ServerPlayer ownerPlayer = serverLevel.m_7654_().m_6846_().m_11259_(ownerInTag);
            if (ownerPlayer != null) {
                PlayerBindingS2CMarkerPacket.send(ownerPlayer, ownerInTag, null, false, serverLevel.m_46472_());
            }
        }
        lastSentPos = null;
        ticksSinceRefresh = 0;
    }

    // Utility: clear binding and NBT, and notify player
    private void clearBindingAndNotify(ServerLevel serverLevel, UUID ownerTag) {
        ServerPlayer ownerPlayer = serverLevel.m_7654_().m_6846_().m_11259_(ownerTag);
        if (ownerPlayer != null) {
            PlayerBindingS2CMarkerPacket.send(ownerPlayer, ownerTag, null, false, serverLevel.m_46472_());
        }
        setBindingId(null);
        setBindingOwner(null, null);
        lastSentPos = null;
        ticksSinceRefresh = 0;
    }

    /**
     * Returns null when the tag lacks KEY_BINDING_ID; the key check runs before the UUID read.
     */
    public UUID getBindingId() {
        if (upgradeStackRef == null) return null;
        CompoundTag tag = upgradeStackRef.get().m_41784_();
        if (tag.m_128403_(KEY_BINDING_ID)) return tag.m_128342_(KEY_BINDING_ID);
        return null;
    }

    public void setBindingId(UUID id) {
        if (upgradeStackRef == null) return;
        CompoundTag tag = upgradeStackRef.get().m_41784_();
        if (id != null) {
            tag.m_128362_(KEY_BINDING_ID, id);
        } else {
            tag.m_128473_(KEY_BINDING_ID);
            // The two keys with Most and Least suffixes are removed as well, so no split form of
            // the id stays in the tag.
            tag.m_128473_("PlayerBindingIdMost");
            tag.m_128473_("PlayerBindingIdLeast");
        }
        upgradeSaveHandler.accept(upgradeStackRef.get());
    }

    /**
     * A null UUID removes the owner key; a null or blank name removes the name key, so
     * setBindingOwner(null, null) clears both.
     */
    public void setBindingOwner(UUID ownerUuid, String ownerName) {
        if (upgradeStackRef == null) return;
        CompoundTag tag = upgradeStackRef.get().m_41784_();
        if (ownerUuid != null) {
            tag.m_128362_(KEY_OWNER_UUID, ownerUuid);
        } else {
            tag.m_128473_(KEY_OWNER_UUID);
        }
        if (ownerName != null && !ownerName.isBlank()) {
            tag.m_128359_(KEY_OWNER_NAME, ownerName);
        } else {
            tag.m_128473_(KEY_OWNER_NAME);
        }
        upgradeSaveHandler.accept(upgradeStackRef.get());
    }

    /**
     * UUID of the "owner" of the binding
     */
    public UUID getBindingOwnerUUID() {
        if (upgradeStackRef == null) return null;
        CompoundTag tag = upgradeStackRef.get().m_41783_();
        if (tag != null && tag.m_128403_(KEY_OWNER_UUID)) {
            return tag.m_128342_(KEY_OWNER_UUID);
        }
        return null;
    }

    /**
     * Optional name.
     */
    public String getBindingOwnerName() {
        if (upgradeStackRef == null) return null;
        CompoundTag tag = upgradeStackRef.get().m_41783_();
        if (tag != null && tag.m_128441_(KEY_OWNER_NAME)) {
            String name = tag.m_128461_(KEY_OWNER_NAME);
            return (name == null || name.isBlank()) ? null : name;
        }
        return null;
    }

    /**
     * Returns null for a null level or position, a missing block entity, or one whose m_58901_()
     * check is true.
     */
    public BlockEntity getStorageBlockEntity(Level level, BlockPos pos) {
        if (level == null || pos == null) return null;
        BlockEntity be = level.m_7702_(pos);
        return (be == null || be.m_58901_()) ? null : be;
    }
}
