/*
 * The container backs the player-binding upgrade's settings screen and carries out the bind
 * action. On construction it scans nearby block entities for a Sophisticated Backpacks one whose
 * storage wrapper is the very same object as this upgrade's. A match switches it into block mode
 * and remembers that position. It then registers itself in PlayerBindingUpgradeLogic under the
 * player, so a later bind request or a menu-close event can find it. serverBind gives the upgrade
 * wrapper a binding id and an owner and records the pair in PlayerBindingSavedData. It then either
 * marks and tracks the backpack block or writes the binding into the NBT of the matching backpack
 * item the player carries.
 */
package com.misator.heavybullet.backpack.playerbinding;

import java.lang.reflect.Method;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.p3pp3rf1y.sophisticatedbackpacks.api.CapabilityBackpackWrapper;
import net.p3pp3rf1y.sophisticatedcore.api.IStorageWrapper;
import net.p3pp3rf1y.sophisticatedcore.common.gui.UpgradeContainerBase;
import net.p3pp3rf1y.sophisticatedcore.common.gui.UpgradeContainerType;

import org.joml.Vector3d;
import org.valkyrienskies.core.api.ships.Ship;
import org.valkyrienskies.mod.common.VSGameUtilsKt;

public class PlayerBindingUpgradeContainer
        extends UpgradeContainerBase<PlayerBindingUpgradeWrapper, PlayerBindingUpgradeContainer> {

    /**
     * Its string form "heavybullet:playerbinding_upgrade" is what writeBindingIdToUpgradeItems0
     * compares against the "id" value of each upgrade entry.
     */
    private static final ResourceLocation PLAYERBINDING_UPGRADE_ID = new ResourceLocation("heavybullet", "playerbinding_upgrade");

    /**
     * Stays null unless the constructor finds the backpack block; serverBind takes the block path
     * only when blockMode is set and this position is non-null.
     */
    private BlockPos openedBlockPos = null;
    private boolean blockMode = false;

    public PlayerBindingUpgradeContainer(
            Player player,
            int upgradeContainerId,
            PlayerBindingUpgradeWrapper upgradeWrapper,
            UpgradeContainerType<PlayerBindingUpgradeWrapper, PlayerBindingUpgradeContainer> type) {
        super(player, upgradeContainerId, upgradeWrapper, type);
        this.openedBlockPos = null;

        // Detect whether this container is opened for a backpack block entity by scanning nearby BEs.
        PlayerBindingUpgradeWrapper currentWrapper = getUpgradeWrapper();
        // Runs only when the f_46443_ flag of the player's level is false, the same condition
        // checked below before registering. A null wrapper gives nothing to compare against, so
        // blockMode stays false.
        if (!player.m_9236_().f_46443_ && currentWrapper != null) {
            BlockPos playerPos = player.m_20183_();
            int radius = 10;
            // The two corners are the player position offset by -10 and +10 on each axis.
            for (BlockPos pos : BlockPos.m_121940_(
                    playerPos.m_7918_(-radius, -radius, -radius),
                    playerPos.m_7918_(radius, radius, radius))) {
                BlockEntity be = player.m_9236_().m_7702_(pos);
                if (be == null) continue;
                // The class-name filter skips block entities from other mods before any reflective
                // lookup is attempted.
                if (!be.getClass().getName().contains("sophisticatedbackpacks")) continue;
                try {
                    // Because the lookup is reflective, a block entity class without a public
                    // getStorageWrapper throws NoSuchMethodException; the catch below swallows it
                    // and the scan moves on to the next position.
                    Method m = be.getClass().getMethod("getStorageWrapper");
                    Object sw = m.invoke(be);
                    // The comparison is by identity, not equals, so only the block entity holding
                    // exactly this wrapper instance counts. The first match ends the scan, so if
                    // several qualified, the first in iteration order wins.
                    if (sw instanceof IStorageWrapper && sw == currentWrapper.getStorageWrapper()) {
                        this.blockMode = true;
                        this.openedBlockPos = pos.m_7949_();
                        break;
                    }
                } catch (Throwable ignored) {
                }
            }
        }

        if (!this.blockMode) {
            // Backpack item mode: do not store any coordinates.
            // The binding is baked directly into the backpack upgrade via NBT when bound.
            this.openedBlockPos = null;
        }
        // The map in PlayerBindingUpgradeLogic is keyed by player UUID, so this replaces any
        // container stored earlier for the same player.
        if (!player.m_9236_().f_46443_ && player instanceof ServerPlayer sp) {
            PlayerBindingUpgradeLogic.setOpenContainer(sp, this);
        }
    }

    /**
     * Only drops this player's entry from PlayerBindingUpgradeLogic; after that, handleBind finds
     * no container and does nothing.
     */
    public void removed(Player player) {
        if (!player.m_9236_().f_46443_ && player instanceof ServerPlayer sp) {
            PlayerBindingUpgradeLogic.clearOpenContainer(sp);
        }
    }

    /**
     * Sophisticated Core has no close hook on upgrade containers, so removed() is called when the
     * player's menu closes.
     */
    @Mod.EventBusSubscriber(modid = "heavybullet", bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class CloseListener {
        @SubscribeEvent
        public static void onContainerClose(PlayerContainerEvent.Close event) {
            // The close event fires for any menu the player closes, so the stored container is
            // dropped on every close, not only on this upgrade's screen; non-ServerPlayer entities
            // return here.
            if (!(event.getEntity() instanceof ServerPlayer sp)) return;
            PlayerBindingUpgradeContainer container = PlayerBindingUpgradeLogic.getOpenContainer(sp);
            if (container != null) container.removed(sp);
        }
    }

    public boolean isBlockMode() {
        return blockMode;
    }

    /**
     * Null in item mode, and also in block mode before a position is found.
     */
    public BlockPos getOpenedBlockPos() {
        return openedBlockPos;
    }

    /**
     * Server-side bind action.
     * <ul>
     *   <li>Ensure binding id exists (UUID) on the upgrade wrapper.</li>
     *   <li>Store owner info on the upgrade wrapper.</li>
     *   <li>Register binding in SavedData.</li>
     *   <li>If opened from a backpack block-entity: send marker, register tracking and refresh the block.</li>
     *   <li>Otherwise: write the binding into the matching backpack item's NBT.</li>
     * </ul>
     */
    public void serverBind(ServerPlayer player) {
        PlayerBindingUpgradeWrapper wrapper = getUpgradeWrapper();
        // Without a wrapper, nothing is generated, stored or sent.
        if (wrapper == null) return;

        // An existing id is reused, so binding again keeps the same id and only refreshes the
        // owner; a new random UUID is created once and stored on the wrapper before SavedData or
        // NBT see it.
        UUID bindingId = wrapper.getBindingId();
        if (bindingId == null) {
            bindingId = UUID.randomUUID();
            wrapper.setBindingId(bindingId);
        }

        // Store owner info
        wrapper.setBindingOwner(player.m_20148_(), player.m_36316_().getName());

        // Register binding in SavedData
        PlayerBindingSavedData.bind(player.m_284548_(), player.m_20148_(), bindingId);

        // Block mode without a position falls through to the item path below.
        if (isBlockMode() && openedBlockPos != null) {
            // Ship-aware position to send to client (Valkyrien Skies compatibility).
            BlockPos sendPos = openedBlockPos;
            try {
                Ship ship =
                        VSGameUtilsKt.getShipManagingPos(player.m_284548_(), openedBlockPos);
                // A null ship means the block is not on a ship, so the local position is sent
                // unchanged.
                if (ship != null) {
                    // The block centre is transformed, for example local block 10,64,-3 becomes
                    // point 10.5,64.5,-2.5, and the resulting world coordinates are turned back
                    // into a block position.
                    Vector3d world = ship.getTransform()
                            .getShipToWorld()
                            .transformPosition(new Vector3d(
                                    openedBlockPos.m_123341_() + 0.5,
                                    openedBlockPos.m_123342_() + 0.5,
                                    openedBlockPos.m_123343_() + 0.5
                            ), new Vector3d());
                    // sendPos is used only for the client marker; the tracker registration below
                    // still uses the untransformed openedBlockPos with the dimension.
                    sendPos = BlockPos.m_274561_(world.x, world.y, world.z);
                }
            } catch (Throwable ignored) {
                // If VS is not present or call fails, fall back to local pos
            }

            // Send marker to client together with the dimension.
            PlayerBindingS2CMarkerPacket.send(
                    player, player.m_20148_(), sendPos, true, player.m_284548_().m_46472_()
            );

            // Register server-side tracking of the bound backpack block.
            PlayerBindingBackpackBlockTracker.register(
                    player.m_284548_().m_46472_(),
                    openedBlockPos,
                    player.m_20148_()
            );

            // Refresh the block entity so its data is saved and resent.
            var level = player.m_9236_();
            // If the block entity is gone, the binding stays saved and tracked, but no refresh is
            // made.
            BlockEntity be = level.m_7702_(openedBlockPos);
            if (be != null) {
                // mark BE dirty to ensure persistent changes are saved
                be.m_6596_();
                // Send a block update with the unchanged state so clients re-read the block entity.
                try {
                    // A failure here is ignored; the binding data was already stored before this
                    // call.
                    level.m_7260_(openedBlockPos, be.m_58900_(), be.m_58900_(), 3);
                } catch (Throwable ignored) {
                }
            }
        } else {
            // Item mode: bake binding directly into the backpack ItemStack NBT.
            // 1) get stored contents UUID from the opened storage wrapper (Optional<UUID>)
            // 2) search inventory, offhand and chest slot for an ItemStack whose IBackpackWrapper.getContentsUuid() matches that UUID
            // 3) write into matched stack tag.upgradeItems[...].tag
            tryBakeBindingIntoBackpackItem(player, wrapper.getStorageWrapper(), bindingId, player.m_20148_(), player.m_36316_().getName());
        }
    }

    /**
     * Empty, so messages from the client screen are ignored here; the tab's bind button sends its
     * own packet instead.
     */
    public void handleMessage(CompoundTag data) { }

    /**
     * Finds a carried backpack whose contents UUID equals that of the storage being viewed and
     * bakes the binding into its upgrade NBT. It searches inventory, then offhand, then the chest
     * armor slot, and stops at the first stack where something was written. If no UUID can be read
     * or no stack matches, nothing changes and no error is raised.
     */
    private static void tryBakeBindingIntoBackpackItem(ServerPlayer player, IStorageWrapper thisStorage, UUID bindingId, UUID ownerUuid, String ownerName) {
        if (player == null || thisStorage == null || bindingId == null) return;

        Optional<UUID> targetContentsOpt = getContentsUuidSafe(thisStorage);
        if (targetContentsOpt.isEmpty()) return;
        UUID targetContents = targetContentsOpt.get();

        // 1) Inventory slots
        for (ItemStack s : player.m_150109_().f_35974_) {
            // A backpack that matches by contents but holds no player-binding upgrade entry
            // returns false, so the search continues to later slots.
            if (tryBakeIntoStackIfMatches(s, targetContents, bindingId, ownerUuid, ownerName)) {
                // Marks the inventory changed and pushes the open menu's updates so the client
                // receives the edited NBT.
                player.m_150109_().m_6596_();
                safeBroadcastChanges(player);
                return;
            }
        }
        // 2) Offhand
        for (ItemStack s : player.m_150109_().f_35976_) {
            if (tryBakeIntoStackIfMatches(s, targetContents, bindingId, ownerUuid, ownerName)) {
                player.m_150109_().m_6596_();
                safeBroadcastChanges(player);
                return;
            }
        }
        // 3) Chest armor slot
        ItemStack chest = player.m_150109_().f_35975_.get(EquipmentSlot.CHEST.m_20749_());
        if (tryBakeIntoStackIfMatches(chest, targetContents, bindingId, ownerUuid, ownerName)) {
            player.m_150109_().m_6596_();
            safeBroadcastChanges(player);
            return;
        }
    }

    /**
     * Exceptions from the broadcast are swallowed, so a failed sync does not propagate after the
     * stack has already been written.
     */
    private static void safeBroadcastChanges(ServerPlayer player) {
        try {
            if (player.f_36096_ != null) {
                player.f_36096_.m_38946_();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Requires a non-empty stack exposing the backpack-wrapper capability with a present contents
     * UUID equal to the target; in any other case it returns false without touching NBT.
     */
    private static boolean tryBakeIntoStackIfMatches(ItemStack stack, UUID targetContents, UUID bindingId, UUID ownerUuid, String ownerName) {
        if (stack == null || stack.m_41619_()) return false;
        var cap = stack.getCapability(CapabilityBackpackWrapper.getCapabilityInstance()).orElse(null);
        if (cap == null) return false;
        Optional<UUID> cu = cap.getContentsUuid();
        if (cu.isEmpty()) return false;
        if (!cu.get().equals(targetContents)) return false;
        return writeBindingIdToUpgradeItems(stack, bindingId, ownerUuid, ownerName);
    }

    @SuppressWarnings("unchecked")
    private static Optional<UUID> getContentsUuidSafe(IStorageWrapper storage) {
        try {
            try {
                Object res = storage.getClass().getMethod("getContentsUuid").invoke(storage);
                // This branch returns the result without checking the element type; only the
                // fallback below checks that the value is a UUID.
                if (res != null) return (Optional<UUID>) (Optional<?>) (Optional<?>) res;
            } catch (NoSuchMethodException ignored) {
            }
            var m = storage.getClass().getDeclaredMethod("getContentsUuid");
            m.setAccessible(true);
            Object res = m.invoke(storage);
            if (res instanceof Optional<?> opt) {
                if (opt.isPresent() && opt.get() instanceof UUID u) return Optional.of(u);
            }
        } catch (Throwable ignored) {
        }
        return Optional.empty();
    }

    private static boolean writeBindingIdToUpgradeItems(ItemStack stack, UUID bindingId, UUID ownerUuid, String ownerName) {
        if (stack == null || stack.m_41619_() || bindingId == null) return false;
        CompoundTag tag = stack.m_41784_();
        // The stack's compound tag is walked from its root, so upgrade lists at any depth are
        // reached.
        return writeBindingIdToUpgradeItems0(tag, bindingId, ownerUuid, ownerName);
    }

    /**
     * Depth-first over the NBT tree: in every compound whose "upgradeItems" key holds a list, each
     * entry with the player-binding id gets the binding written into its "tag" compound. Returns
     * true if at least one entry anywhere was written. For example,
     * {upgradeItems:[{id:"heavybullet:playerbinding_upgrade"}]} ends with that entry holding tag
     * {PlayerBindingId:..., PlayerBindingOwnerUUID:..., PlayerBindingOwnerName:...}.
     */
    private static boolean writeBindingIdToUpgradeItems0(Tag tag, UUID bindingId, UUID ownerUuid, String ownerName) {
        if (tag == null) {
            return false;
        }
        boolean written = false;
        if (tag instanceof CompoundTag compound) {
            if (compound.m_128425_("upgradeItems", 9)) {
                ListTag list = compound.m_128437_("upgradeItems", 10);
                for (int i = 0; i < list.size(); i++) {
                    CompoundTag upg = list.m_128728_(i);
                    String idStr = upg.m_128441_("id") ? upg.m_128461_("id") : "";
                    if (PLAYERBINDING_UPGRADE_ID.toString().equals(idStr)) {
                        CompoundTag upgTag = upg.m_128469_("tag");
                        // Putting upgTag back under "tag" makes the entry hold the very compound
                        // written below, even when the lookup handed back a new one.
                        upg.m_128365_("tag", upgTag);
                        try {
                            // The binding id is always overwritten; a null owner UUID or a null or
                            // blank name is skipped, which leaves any earlier owner values in
                            // place.
                            upgTag.m_128362_("PlayerBindingId", bindingId);
                            if (ownerUuid != null) {
                                upgTag.m_128362_("PlayerBindingOwnerUUID", ownerUuid);
                            }
                            if (ownerName != null && !ownerName.isBlank()) {
                                upgTag.m_128359_("PlayerBindingOwnerName", ownerName);
                            }
                            written = true;
                        } catch (Throwable t) {
                        }
                    }
                }
            }
            // Recurse into nested tags to reach upgrade lists stored deeper in the item NBT.
            for (String key : compound.m_128431_()) {
                if (writeBindingIdToUpgradeItems0(compound.m_128423_(key), bindingId, ownerUuid, ownerName)) {
                    written = true;
                }
            }
        } else if (tag instanceof ListTag list) {
            // Tag types other than compounds and lists end the recursion and return false.
            for (int i = 0; i < list.size(); i++) {
                if (writeBindingIdToUpgradeItems0(list.get(i), bindingId, ownerUuid, ownerName)) {
                    written = true;
                }
            }
        }
        return written;
    }
}
