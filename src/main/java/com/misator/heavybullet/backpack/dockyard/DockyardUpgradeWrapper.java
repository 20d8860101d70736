package com.misator.heavybullet.backpack.dockyard;

import g_mungus.vlib.api.VLibGameUtils;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.BackpackBlockEntity;
import net.p3pp3rf1y.sophisticatedcore.api.IStorageWrapper;
import net.p3pp3rf1y.sophisticatedcore.upgrades.ITickableUpgrade;
import net.p3pp3rf1y.sophisticatedcore.upgrades.IUpgradeWrapper;
import net.p3pp3rf1y.sophisticatedcore.upgrades.UpgradeWrapperBase;

import org.jetbrains.annotations.Nullable;
import org.valkyrienskies.core.api.ships.ServerShip;
import org.valkyrienskies.mod.common.IShipObjectWorldServerProvider;

/**
 * Wrapper for the DockyardUpgradeItem. Holds the two blueprint slots of the dockyard tab, saved
 * under "BlueprintInv" in the upgrade item's NBT on every change.
 *
 * It also runs the block-mode pack: startInsertShipProcess writes an "InsertShipProcess" tag (slot,
 * ship id, owner, end game time) into the upgrade item's NBT, and the tick of the placed backpack
 * finishes the pack once getPackingTimeTicks() have passed, the same way as the item-mode pack.
 */
public class DockyardUpgradeWrapper extends UpgradeWrapperBase<DockyardUpgradeWrapper, DockyardUpgradeItem> implements ITickableUpgrade {

    private static final String KEY_BLUEPRINT_INV = "BlueprintInv";
    private static final String KEY_INSERT_PROCESS = "InsertShipProcess";

    private final ItemStackHandler blueprintInv = new ItemStackHandler(2) {
        @Override
        protected void onContentsChanged(int slot) {
            upgrade.m_41784_().m_128365_(KEY_BLUEPRINT_INV, serializeNBT());
            upgradeSaveHandler.accept(upgrade);
        }
    };

    protected DockyardUpgradeWrapper(IStorageWrapper storageWrapper, ItemStack upgrade, Consumer<ItemStack> upgradeSaveHandler) {
        super(storageWrapper, upgrade, upgradeSaveHandler);
        CompoundTag tag = upgrade.m_41783_();
        // 10 is the compound tag type.
        if (tag != null && tag.m_128425_(KEY_BLUEPRINT_INV, 10)) {
            blueprintInv.deserializeNBT(tag.m_128469_(KEY_BLUEPRINT_INV));
        }
    }

    public IStorageWrapper getStorageWrapper() {
        return storageWrapper;
    }

    public IItemHandler getBlueprintInv() {
        return blueprintInv;
    }

    /**
     * Starts the timed pack of shipId into the given slot on the dockyard upgrade of the backpack
     * block be. A process already running there is replaced. Does nothing when be is not a placed
     * backpack with a dockyard upgrade.
     */
    public static void startInsertShipProcess(BlockEntity be, int slot, long shipId, UUID owner) {
        DockyardUpgradeWrapper wrapper = findIn(be);
        if (wrapper == null || owner == null || be.m_58904_() == null) return;
        CompoundTag proc = new CompoundTag();
        proc.m_128405_("slot", slot);
        proc.m_128356_("shipId", shipId);
        proc.m_128362_("owner", owner);
        proc.m_128356_("endTime", be.m_58904_().m_46467_() + DockyardUpgradeLogic.getPackingTimeTicks());
        wrapper.upgrade.m_41784_().m_128365_(KEY_INSERT_PROCESS, proc);
        wrapper.upgradeSaveHandler.accept(wrapper.upgrade);
    }

    /**
     * The dockyard upgrade of a placed backpack block, or null.
     */
    @Nullable
    static DockyardUpgradeWrapper findIn(@Nullable BlockEntity be) {
        if (!(be instanceof BackpackBlockEntity backpack)) return null;
        for (IUpgradeWrapper w : backpack.getBackpackWrapper().getUpgradeHandler().getSlotWrappers().values()) {
            if (w instanceof DockyardUpgradeWrapper dw) return dw;
        }
        return null;
    }

    boolean isInsertProcessActive() {
        CompoundTag tag = upgrade.m_41783_();
        return tag != null && tag.m_128425_(KEY_INSERT_PROCESS, 10);
    }

    @Override
    public void tick(Entity entity, Level level, BlockPos pos) {
        if (!(level instanceof ServerLevel serverLevel) || !isInsertProcessActive()) return;
        CompoundTag proc = upgrade.m_41783_().m_128469_(KEY_INSERT_PROCESS);
        // The pack belongs to a placed backpack: once the backpack is carried, it is cancelled.
        boolean placed = entity == null && pos != null;
        if (placed && serverLevel.m_46467_() < proc.m_128454_("endTime")) return;
        upgrade.m_41783_().m_128473_(KEY_INSERT_PROCESS);
        upgradeSaveHandler.accept(upgrade);
        UUID owner = proc.m_128342_("owner");
        if (placed) {
            finishInsertShipProcess(serverLevel, proc.m_128451_("slot"), proc.m_128454_("shipId"), owner);
        } else {
            DockyardUiCooldowns.setStatus(serverLevel, owner, "Pack cancelled", 5000L);
            syncOwner(serverLevel, owner);
        }
    }

    /**
     * Stores the ship into the slot like the item-mode pack: VLib template, normalized name with
     * backups, the ship<n> tag, no slot binding, slot meta, status and sync.
     */
    private static void finishInsertShipProcess(ServerLevel level, int slot, long shipId, UUID owner) {
        CompoundTag dockyardData = DockyardSavedData.get(level).getDockyardData(owner);
        String key = "ship" + slot;
        if (dockyardData.m_128441_(key)) {
            DockyardUiCooldowns.setStatus(level, owner, "Already has ship", 5000L);
            syncOwner(level, owner);
            return;
        }
        ServerShip ship = level instanceof IShipObjectWorldServerProvider provider
                ? provider.getShipObjectWorld().getAllShips().getById(shipId) : null;
        if (ship == null) {
            DockyardUiCooldowns.setStatus(level, owner, "No ship found", 5000L);
            syncOwner(level, owner);
            return;
        }
        String slug = DockyardUpgradeLogic.sanitizeSlug(DockyardShipQueryLogic.getShipSlugSafe(level, shipId));
        if (slug.isEmpty()) slug = "ship";

        String basePath = "heavybullet:ships/" + owner + "_slot" + slot + "_" + shipId;
        try {
            VLibGameUtils.INSTANCE.saveShipToTemplate(basePath, level, shipId, true, true);
        } catch (Throwable ignored) {
            DockyardUiCooldowns.setStatus(level, owner, "Save failed", 5000L);
            syncOwner(level, owner);
            return;
        }

        DockyardUpgradeLogic.normalizeAndBackupLatestTemplateForSlot(level, owner, slot, slug);

        String fullPath = "heavybullet:ships/" + owner + "_slot" + slot + "_" + slug;
        CompoundTag shipNbt = new CompoundTag();
        shipNbt.m_128356_("vs_ship_id", shipId);
        String rnRaw = DockyardUpgradeLogic.getSlotMetaRegisteredName(level, owner, slot);
        String registeredName = (rnRaw == null || rnRaw.isBlank() || "SET SHIP NAME".equalsIgnoreCase(rnRaw)) ? "" : rnRaw;
        if (!registeredName.isBlank()) shipNbt.m_128359_("displayName", registeredName);
        shipNbt.m_128359_("vs_ship_name", slug);
        shipNbt.m_128359_("vlib_path", fullPath);
        DockyardShipQueryLogic.fillAabbFromHandle(ship, shipNbt);

        dockyardData.m_128365_(key, shipNbt);
        dockyardData.m_128473_("slot_binding_" + slot);
        DockyardUpgradeLogic.setSlotMeta(level, owner, slot, slug, registeredName);

        DockyardSavedData.get(level).setDockyardData(owner, dockyardData);
        DockyardUiCooldowns.setStatus(level, owner, "Ship stored", 5000L);
        syncOwner(level, owner);
    }

    private static void syncOwner(ServerLevel level, UUID owner) {
        ServerPlayer sp = level.m_7654_().m_6846_().m_11259_(owner);
        if (sp != null) DockyardUpgradeLogic.syncDockyardToClient(sp);
    }
}
