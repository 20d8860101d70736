/*
 * Block entity for a ship repairer that holds a 27-slot inventory, an energy buffer, the blueprint
 * identity (owner, name, scan bounds) and the flags for scanning, repairing, preview and the
 * slewing wait. The state is persisted to NBT, and clients are kept in sync by reusing the full
 * save tag as update data, resent whenever setChangedSync runs. serverTick drives the work each
 * server tick in a fixed order: block-state flag, slewing wait, blueprint back-fill, cooldown,
 * preview timeout, then either scan polling or a repair tick. Preview, slewing-guard and repair
 * logic sit in three helper objects that receive this entity and read or write its package-private
 * fields directly.
 */
package com.misator.heavybullet.shiprepairer;

import com.misator.heavybullet.ModBlocks;
import com.misator.heavybullet.config.ModConfigHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.items.ItemStackHandler;

import org.valkyrienskies.core.api.ships.LoadedServerShip;
import org.valkyrienskies.mod.common.VSGameUtilsKt;

/**
 * The entity is its own IEnergyStorage, so energyCap hands out this object. Fields are
 * package-private so the helper classes in this package can change them without accessors.
 */
public class ShipRepairerBlockEntity extends BlockEntity implements MenuProvider, IEnergyStorage {

    public static final int INV_SIZE = 27;

    /**
     * Copy of the level, refreshed in onLoad, m_142466_ and every serverTick. The helper
     * delegations and getRotationAngle use it to decide whether a ServerLevel is available.
     */
    Level levelRef;

    /**
     * Every slot change marks the entity dirty and pushes a block update, so an open GUI on a
     * client sees inventory changes.
     */
    final ItemStackHandler items = new ItemStackHandler(INV_SIZE) {
        @Override
        protected void onContentsChanged(int slot) {
            setChangedSync();
        }
    };

    /**
     * Saved together with the inventory, and restored to f_41583_ if the tag is missing or reading
     * it throws.
     */
    ItemStack previewBlueprintStack = ItemStack.f_41583_;

    int energy = 0;

    /**
     * hasBlueprint treats the blueprint as present only when owner is non-null and this name is
     * non-blank.
     */
    String blueprintName = "";
    UUID owner = null;

    /**
     * Neither preview field survives a reload: m_142466_ forces them off, and teardown clears them
     * as well.
     */
    boolean previewEnabled = false;
    long previewExpireAtGameTime = 0L;

    /**
     * Positions are saved as packed longs, and 0L is read back as null. setScanBounds and both
     * saved-data restores set storedAnchor equal to storedMin.
     */
    BlockPos storedAnchor = null;
    BlockPos storedMin = null;
    BlockPos storedMax = null;

    /**
     * startScanning clears repairing. While scanning is set, serverTick returns before the repair
     * tick.
     */
    boolean scanning = false;
    boolean repairing = false;

    int repairTicks = 0;

    String status = "";

    int repairMaxBlocks = 0;
    int repairBlocksDone = 0;
    /**
     * Starts at -1. It is saved and loaded as a plain int.
     */
    int initialMissingBlocks = -1;
    BlockPos currentAnchor = null;

    int lastProgressObserved = -1;
    long lastProgressGameTime = 0L;

    /**
     * Persisted only as plain text. On load each non-blank string becomes a new text component, so
     * any other content of the original components is not kept.
     */
    final List<Component> missingList = new ArrayList<>();

    /**
     * Runtime-only rate state. It is never written to the tag and is reset to zero on every load.
     */
    double tokens = 0.0;
    long lastTokenRefillGameTime = 0L;

    int cooldownRemainSec = 0;

    boolean creativeRepair = false;

    /**
     * Runtime-only damage-check state, reset on every load, including loads from a client update
     * packet.
     */
    long damageCheckLastGameTime = 0L;
    Integer lastMissingCountForDamage = null;
    int damageIgnoreTicks = 0;

    /**
     * Slewing-wait state is saved, including the pending action by enum name, so a wait can resume
     * after reload.
     */
    boolean waitingSlewingClear = false;
    long guardedShipId = 0L;
    PendingAction pendingAction = PendingAction.NONE;
    java.util.UUID pendingActivatorUuid = null;

    /**
     * Not saved. onLoad begins the guard again if a scan or repair was in progress.
     */
    boolean workGuardActive = false;
    long workGuardShipId = 0L;

    long lastPbAttemptGameTime = 0L;

    /**
     * Both capabilities are created once and invalidated in invalidateCaps.
     */
    final LazyOptional<ItemStackHandler> itemsCap = LazyOptional.of(() -> items);
    final LazyOptional<IEnergyStorage> energyCap = LazyOptional.of(() -> this);

    /**
     * Each helper gets this entity passed into every call rather than holding a reference of its
     * own.
     */
    final ShipRepairerBEPreview preview = new ShipRepairerBEPreview();
    final ShipRepairerBESlewing slewing = new ShipRepairerBESlewing();
    final ShipRepairerBERepair repair = new ShipRepairerBERepair();

    public ShipRepairerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlocks.SHIP_REPAIRER_BLOCK_ENTITY.get(), pos, state);
    }

    public BlockPos getPos() {
        return this.f_58858_;
    }

    public long getLastPbAttemptGameTime() {
        return lastPbAttemptGameTime;
    }

    public void setLastPbAttemptGameTime(long t) {
        lastPbAttemptGameTime = t;
    }

    /**
     * On the server side this registers the position with ShipRepairerShipRegistry and restores
     * blueprint data keyed by the managing ship's id. Because the work guard is runtime-only, it
     * is begun again when the entity reloads mid-scan or mid-repair.
     */
    @Override
    public void onLoad() {
        super.onLoad();
        this.levelRef = this.f_58857_;

        if (this.f_58857_ != null && !this.f_58857_.f_46443_) {
            ShipRepairerShipRegistry.register(this.f_58857_, this.f_58858_);

            if (this.f_58857_ instanceof ServerLevel server) {

                // Restore blueprint data saved for the ship this block sits on
                LoadedServerShip ship = VSGameUtilsKt.getShipObjectManagingPos(server, this.f_58858_);
                if (ship != null) {
                    ShipBlueprintSavedData.Entry e = ShipBlueprintSavedData.get(server).getForShip(server, ship.getId());
                    if (e != null) {
                        this.owner = e.owner;
                        this.blueprintName = e.blueprintName == null ? "" : e.blueprintName;
                        this.storedMin = e.min();
                        this.storedMax = e.max();
                        this.storedAnchor = this.storedMin;
                        // Prefers the ship's live anchor and falls back to the saved minimum
                        // corner when none is found.
                        this.currentAnchor = ShipRepairerUtils.getShipAnchorStable(server, this.f_58858_);
                        if (this.currentAnchor == null) {
                            this.currentAnchor = this.storedMin;
                        }
                        setChangedSync();
                    }
                }

                if (scanning || repairing) {
                    slewing.beginWorkGuard(this, server);
                }
            }
        }
    }

    /**
     * Writes every persistent field. Inventory, preview stack and each missing entry are wrapped
     * in try blocks, so a failure there skips only that part and the rest of the tag is still
     * written.
     */
    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        try {
            tag.m_128365_("inv", items.serializeNBT());
        } catch (Throwable ignored) {
        }
        tag.m_128405_("Energy", energy);
        tag.m_128359_("bpName", blueprintName == null ? "" : blueprintName);
        if (owner != null) tag.m_128362_("owner", owner);
        tag.m_128379_("preview", previewEnabled);
        tag.m_128356_("previewExpireAt", previewExpireAtGameTime);
        tag.m_128379_("scanning", scanning);
        tag.m_128379_("repairing", repairing);

        tag.m_128405_("repairTicks", repairTicks);

        tag.m_128359_("status", status == null ? "" : status);

        tag.m_128405_("repairMax", repairMaxBlocks);
        tag.m_128405_("repairDone", repairBlocksDone);
        tag.m_128405_("initialMissing", initialMissingBlocks);
        // A null anchor is written as 0L, which m_142466_ reads back as null.
        tag.m_128356_("anchorLong", currentAnchor == null ? 0L : currentAnchor.m_121878_());

        tag.m_128356_("storedAnchor", storedAnchor == null ? 0L : storedAnchor.m_121878_());
        tag.m_128356_("storedMin", storedMin == null ? 0L : storedMin.m_121878_());
        tag.m_128356_("storedMax", storedMax == null ? 0L : storedMax.m_121878_());

        tag.m_128405_("cdRemain", cooldownRemainSec);

        tag.m_128379_("creativeRepair", creativeRepair);

        tag.m_128356_("lastPbAttemptGT", lastPbAttemptGameTime);

        tag.m_128379_("waitingSD", waitingSlewingClear);
        tag.m_128356_("guardedShipId", guardedShipId);
        // Stored by enum name. m_142466_ maps a blank or unknown name back to NONE.
        tag.m_128359_("pendingAction", pendingAction.name());
        if (pendingActivatorUuid != null) {
            tag.m_128362_("pendingActivator", pendingActivatorUuid);
        }

        try {
            CompoundTag bpSlot = new CompoundTag();
            previewBlueprintStack.m_41739_(bpSlot);
            tag.m_128365_("previewBlueprintStack", bpSlot);
        } catch (Throwable ignored) {
        }

        // Blank and null entries are dropped, so the saved list can be shorter than missingList.
        ListTag miss = new ListTag();
        for (Component c : missingList) {
            try {
                String s = c == null ? "" : c.getString();
                if (s != null && !s.isBlank()) miss.add(StringTag.m_129297_(s));
            } catch (Throwable ignored) {
            }
        }
        tag.m_128365_("missing", miss);
    }

    /**
     * Also applied to update packets through onDataPacket, so clients go through the same resets:
     * preview is off, and the token, damage and work-guard state are zeroed.
     */
    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        this.levelRef = this.f_58857_;

        try {
            if (tag.m_128441_("inv")) items.deserializeNBT(tag.m_128469_("inv"));
        } catch (Throwable ignored) {
        }

        energy = tag.m_128451_("Energy");

        blueprintName = tag.m_128461_("bpName");
        owner = tag.m_128403_("owner") ? tag.m_128342_("owner") : null;

        // Preview is never restored from saved data
        previewEnabled = false;
        previewExpireAtGameTime = 0L;

        scanning = tag.m_128471_("scanning");
        repairing = tag.m_128471_("repairing");

        repairTicks = tag.m_128451_("repairTicks");

        status = tag.m_128461_("status");

        repairMaxBlocks = tag.m_128451_("repairMax");
        repairBlocksDone = tag.m_128451_("repairDone");
        initialMissingBlocks = tag.m_128451_("initialMissing");
        // 0L is the sentinel written for a null position, so it restores null.
        long a = tag.m_128454_("anchorLong");
        currentAnchor = (a == 0L) ? null : BlockPos.m_122022_(a);

        long sa = tag.m_128454_("storedAnchor");
        long smin = tag.m_128454_("storedMin");
        long smax = tag.m_128454_("storedMax");
        storedAnchor = (sa == 0L) ? null : BlockPos.m_122022_(sa);
        storedMin = (smin == 0L) ? null : BlockPos.m_122022_(smin);
        storedMax = (smax == 0L) ? null : BlockPos.m_122022_(smax);

        cooldownRemainSec = tag.m_128451_("cdRemain");

        creativeRepair = tag.m_128471_("creativeRepair");

        lastPbAttemptGameTime = tag.m_128454_("lastPbAttemptGT");

        waitingSlewingClear = tag.m_128471_("waitingSD");
        guardedShipId = tag.m_128454_("guardedShipId");

        try {
            String pa = tag.m_128461_("pendingAction");
            // An empty name becomes NONE directly. A name that is not a constant makes valueOf
            // throw, and the catch falls back to NONE.
            pendingAction = PendingAction.valueOf((pa == null || pa.isBlank()) ? "NONE" : pa);
        } catch (Throwable ignored) {
            pendingAction = PendingAction.NONE;
        }
        pendingActivatorUuid = tag.m_128403_("pendingActivator") ? tag.m_128342_("pendingActivator") : null;

        try {
            // Type id 10 is the NBT compound type, so a tag of another type under this key also
            // resets the stack to f_41583_.
            if (tag.m_128425_("previewBlueprintStack", 10)) {
                previewBlueprintStack = ItemStack.m_41712_(tag.m_128469_("previewBlueprintStack"));
            } else {
                previewBlueprintStack = ItemStack.f_41583_;
            }
        } catch (Throwable ignored) {
            previewBlueprintStack = ItemStack.f_41583_;
        }

        missingList.clear();
        // Reads a list (type 9) whose elements are strings (type 8), again skipping blank entries.
        if (tag.m_128425_("missing", 9)) {
            ListTag miss = tag.m_128437_("missing", 8);
            for (int i = 0; i < miss.size(); i++) {
                String s = miss.m_128778_(i);
                if (s != null && !s.isBlank()) missingList.add(Component.m_237113_(s));
            }
        }

        tokens = 0.0;
        lastTokenRefillGameTime = 0L;

        damageCheckLastGameTime = 0L;
        lastMissingCountForDamage = null;
        damageIgnoreTicks = 0;

        workGuardActive = false;
        workGuardShipId = 0L;
    }

    /**
     * The update tag is the full save tag, so clients receive inventory, energy, status and the
     * missing list.
     */
    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = new CompoundTag();
        m_183515_(tag);
        return tag;
    }

    /**
     * m_58483_ delegates here, so both paths build the same packet from this entity.
     */
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public void onDataPacket(Connection net, ClientboundBlockEntityDataPacket pkt) {
        if (pkt == null) return;
        if (pkt.m_131708_() == null) return;
        m_142466_(pkt.m_131708_());
    }

    /**
     * Marks the entity dirty, then on the server side sends a block update with identical old and
     * new state and flag value 3. That update is what causes the update packet to reach clients.
     */
    void setChangedSync() {
        m_6596_();
        if (this.f_58857_ != null && !this.f_58857_.f_46443_) {
            BlockState st = m_58900_();
            this.f_58857_.m_7260_(this.f_58858_, st, st, 3);
        }
    }

    @Override
    public Component m_5446_() {
        return Component.m_237115_("block.heavybullet.ship_repairer");
    }

    @Override
    public AbstractContainerMenu m_7208_(int id, Inventory playerInv, Player player) {

        if (player != null && !player.m_9236_().f_46443_ && this.levelRef instanceof ServerLevel server) {
            ShipRepairerStatusService.refreshOnGuiOpen(server, this.f_58858_, this);
        }
        return new ShipRepairerMenu(id, playerInv, this.f_58858_);
    }

    public ItemStackHandler getItemsDirect() {
        return items;
    }

    /**
     * A null field is reported as f_41583_ instead of null.
     */
    public ItemStack getPreviewBlueprintStackCopy() {
        return previewBlueprintStack == null ? ItemStack.f_41583_ : previewBlueprintStack.m_41777_();
    }

    /**
     * A null argument is stored as f_41583_.
     */
    public void setPreviewBlueprintStack(ItemStack stack) {
        previewBlueprintStack = stack == null ? ItemStack.f_41583_ : stack.m_41777_();
        setChangedSync();
    }

    public boolean hasBlueprint() {
        return owner != null && blueprintName != null && !blueprintName.isBlank();
    }

    public void setBlueprint(String name, UUID playerUuid) {
        this.blueprintName = name == null ? "" : name;
        this.owner = playerUuid;
        setChangedSync();
    }

    public String getBlueprintName() {
        return blueprintName == null ? "" : blueprintName;
    }

    public UUID getOwner() {
        return owner;
    }

    public boolean isPreviewEnabled() {
        return previewEnabled;
    }

    public void setPreviewEnabled(boolean enabled) {
        this.previewEnabled = enabled;
        setChangedSync();
    }

    /**
     * Delegates with levelRef, so it depends on the level having been captured by onLoad, a load
     * or a tick.
     */
    public void schedulePreviewTimeoutTicks(long ticksFromNow) {
        preview.schedulePreviewTimeoutTicks(this, this.levelRef, ticksFromNow);
    }

    public BlockPos getStoredAnchor() {
        return storedAnchor;
    }

    public BlockPos getStoredMin() {
        return storedMin;
    }

    public BlockPos getStoredMax() {
        return storedMax;
    }

    /**
     * The anchor is reset to the new minimum corner, matching the restore paths.
     */
    public void setScanBounds(BlockPos min, BlockPos max) {
        this.storedMin = min;
        this.storedMax = max;
        this.storedAnchor = min;
        setChangedSync();
    }

    public boolean isScanning() {
        return scanning;
    }

    public boolean isRepairing() {
        return repairing;
    }

    /**
     * Does nothing if a scan is already running. The work guard starts before the scan is queued.
     * Without a ServerLevel only the flags and status change.
     */
    public void startScanning(UUID activator) {
        if (scanning) return;
        scanning = true;
        repairing = false;
        this.status = "gui.heavybullet.ship_repairer.status.scanning";
        setChangedSync();

        if (this.levelRef instanceof ServerLevel server) {

            slewing.beginWorkGuard(this, server);
            ShipRepairerTasks.enqueueScan(server, this.f_58858_, activator);
        }
    }

    /**
     * The missing list is rebuilt only when countMissing reports more than zero; otherwise it is
     * just cleared. A fresh preview is spawned and the work guard ended before a single final
     * sync.
     */
    public void finishScanningSuccess(String savedName, UUID playerUuid) {
        this.blueprintName = savedName;
        this.owner = playerUuid;
        this.scanning = false;
        this.status = "gui.heavybullet.ship_repairer.status.scanning_done";

        if (this.levelRef instanceof ServerLevel server) {
            BlockPos anchor = ShipRepairerStatusService.resolveAnchor(server, this.f_58858_, this);
            int missingCount = ShipRepairerStatusService.countMissing(server, this, anchor);
            if (missingCount > 0) {
                missingList.clear();
                missingList.addAll(ShipRepairerStatusService.computeMissingAndObstacles(server, this, anchor, 20));
            } else {
                missingList.clear();
            }

            this.preview.spawnFreshPreviewBlueprint(this, server);

            slewing.endWorkGuard(this);
        }
        setChangedSync();
    }

    /**
     * A blank or null key falls back to the generic scanning-failed status.
     */
    public void finishScanningFailed(String keyOrNull) {
        this.scanning = false;
        this.status = (keyOrNull != null && !keyOrNull.isBlank())
                ? keyOrNull
                : "gui.heavybullet.ship_repairer.status.scanning_failed";
        setChangedSync();

        if (this.levelRef instanceof ServerLevel) {

            slewing.endWorkGuard(this);
        }
    }

    public void setCurrentAnchor(BlockPos anchor) {
        this.currentAnchor = anchor;
        setChangedSync();
    }

    public BlockPos getCurrentAnchor() {
        return currentAnchor;
    }

    public void setCreativeRepair(boolean creative) {
        this.creativeRepair = creative;
        setChangedSync();
    }

    public boolean isCreativeRepairMode() {
        return creativeRepair;
    }

    /**
     * Passes null to the repair helper when levelRef is not a ServerLevel.
     */
    public void startRepair() {
        ServerLevel server = (this.levelRef instanceof ServerLevel sl) ? sl : null;
        repair.startRepair(this, server);
    }

    public void stopRepair(String statusKey, boolean disablePreview) {
        ServerLevel server = (this.levelRef instanceof ServerLevel sl) ? sl : null;
        repair.stopRepair(this, server, statusKey, disablePreview);
    }

    public String getStatus() {
        return status == null ? "" : status;
    }

    public void setStatus(String localizationKey) {
        this.status = localizationKey == null ? "" : localizationKey;
        setChangedSync();
    }

    /**
     * Returns a new list, so callers cannot alter the stored entries through it.
     */
    public List<Component> getMissingListClient() {
        return new ArrayList<>(missingList);
    }

    /**
     * A null list clears the entries, and a sync is sent in either case.
     */
    public void setMissingListServer(List<Component> list) {
        missingList.clear();
        if (list != null) missingList.addAll(list);
        setChangedSync();
    }

    public int getRepairBlocksDone() {
        return repairBlocksDone;
    }

    public int getRepairMaxBlocks() {
        return repairMaxBlocks;
    }

    public int getCooldownRemainSec() {
        return cooldownRemainSec;
    }

    public boolean tryConsumeOneItemFromStorage(Item target) {
        return repair.tryConsumeOneItemFromStorage(this, target);
    }

    /**
     * Capacity is read from config on every call. Example: cap 10000, energy 9500, maxReceive 1000
     * gives min(1000, 500) = 500. If energy is above a lowered cap, max(0, negative) yields 0.
     */
    @Override
    public int receiveEnergy(int maxReceive, boolean simulate) {
        int cap = ModConfigHandler.COMMON.shipRepairerEnergyCapacity.get();
        int can = Math.min(maxReceive, Math.max(0, cap - energy));
        if (!simulate && can > 0) {
            energy += can;
            setChangedSync();
        }
        return can;
    }

    @Override
    public int extractEnergy(int maxExtract, boolean simulate) {
        int can = Math.min(maxExtract, energy);
        if (!simulate && can > 0) {
            energy -= can;
            setChangedSync();
        }
        return can;
    }

    @Override
    public int getEnergyStored() {
        return energy;
    }

    @Override
    public int getMaxEnergyStored() {
        return ModConfigHandler.COMMON.shipRepairerEnergyCapacity.get();
    }

    @Override
    public boolean canExtract() {
        return true;
    }

    @Override
    public boolean canReceive() {
        return true;
    }

    /**
     * The side argument does not matter for items or energy; every side gets the same handler.
     */
    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        if (cap == ForgeCapabilities.ITEM_HANDLER) return itemsCap.cast();
        if (cap == ForgeCapabilities.ENERGY) return energyCap.cast();
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        itemsCap.invalidate();
        energyCap.invalidate();
    }

    /**
     * On the server, the steps run in this order: unregister the active region (guarded),
     * hard-cancel through the repair helper, unregister the ship entry, stop any preview, clean up
     * slewing state, then clear the preview flags and sync.
     */
    @Override
    public void m_7651_() {
        super.m_7651_();

        if (this.levelRef instanceof ServerLevel server) {
            try {
                if (storedMin != null && storedMax != null) {
                    ShipRepairerActiveRegions.unregister(this.levelRef, storedMin, storedMax);
                }
            } catch (Throwable ignored) {
            }

            repair.hardCancelPB(this, server);

            ShipRepairerShipRegistry.unregister(this.levelRef, this.f_58858_);

            preview.stopPreviewIfEnabled(this, server);

            slewing.cleanupOnRemove(this);

            previewEnabled = false;
            previewExpireAtGameTime = 0L;

            setChangedSync();
        }
    }

    /**
     * Defaults to 300 seconds if reading the config throws, with a floor of 5 seconds, at 20 ticks
     * per second. Example: config 300 gives 6000 ticks, and config 2 is raised to 5, giving 100
     * ticks.
     */
    static int getStallTimeoutTicksStatic() {
        int sec = 300;
        try {
            sec = Math.max(5, ModConfigHandler.COMMON.shipRepairerStallTimeoutSeconds.get());
        } catch (Throwable ignored) {
        }
        return sec * 20;
    }

    /**
     * Runs only where f_46443_ is false, and refreshes levelRef each tick. Once a scan is in
     * progress, the repair tick is skipped.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, ShipRepairerBlockEntity be) {
        if (level.f_46443_) return;

        be.levelRef = level;

        // Keep the block state's REPAIRING flag in sync with the block entity
        if (state.m_61138_(ShipRepairerBlock.REPAIRING)) {
            boolean cur = state.m_61143_(ShipRepairerBlock.REPAIRING);
            if (cur != be.repairing) {
                level.m_7731_(pos, state.m_61124_(ShipRepairerBlock.REPAIRING, be.repairing), 3);
            }
        }

        if (level instanceof ServerLevel slewingServer) {
            be.slewing.tickWaiting(be, slewingServer);
        }

        // Back-fills from position-keyed saved data whenever any identity piece is missing. Unlike
        // onLoad, it keeps an existing currentAnchor.
        if ((be.owner == null || be.blueprintName == null || be.blueprintName.isBlank() || be.storedMin == null || be.storedMax == null)
                && level instanceof ServerLevel server) {

            ShipBlueprintSavedData.Entry e = ShipBlueprintSavedData.get(server).getForPosition(server, pos);
            if (e != null) {
                be.owner = e.owner;
                be.blueprintName = e.blueprintName == null ? "" : e.blueprintName;
                be.storedMin = e.min();
                be.storedMax = e.max();
                be.storedAnchor = be.storedMin;
                if (be.currentAnchor == null) {
                    be.currentAnchor = ShipRepairerUtils.getShipAnchorStable(server, pos);
                    if (be.currentAnchor == null) {
                        be.currentAnchor = be.storedMin;
                    }
                }
                be.setChangedSync();
            }
        }

        // Syncs only when the whole-second value changes, so there is one block update per change
        // instead of one per tick.
        int rem = (int) ShipRepairerCooldowns.getRemainingSeconds(level, pos);
        if (rem != be.cooldownRemainSec) {
            be.cooldownRemainSec = rem;
            be.setChangedSync();
        }

        if (level instanceof ServerLevel previewServer) {
            be.preview.tickPreviewTimeout(be, previewServer, level.m_46467_());
        }

        // Scan completion is detected by polling whether the named blueprint now exists for the
        // owner.
        if (be.scanning) {

            if (be.owner != null && be.blueprintName != null && !be.blueprintName.isBlank()) {
                if (level instanceof ServerLevel scanServer) {
                    if (PortableBlueprintsBridge.blueprintExists(scanServer, be.owner, be.blueprintName)) {
                        be.finishScanningSuccess(be.blueprintName, be.owner);
                    }
                }
            }
            return;
        }

        if (be.repairing && level instanceof ServerLevel repairServer) {
            be.repair.tickRepair(be, repairServer);
        }
    }

    /**
     * Spins 3 degrees per tick while repairing. Example: time 125 with partialTicks 0.5 gives
     * 125.5 × 3 = 376.5, and 376.5 % 360 = 16.5.
     */
    public float getRotationAngle(float partialTicks) {
        if (levelRef == null) return 0.0F;
        if (!repairing) return 0.0F;
        long time = levelRef.m_46467_();
        float speed = 3.0F;
        return (float) ((time + partialTicks) * speed % 360);
    }

    public void beginWaitingForSlewingClear(ServerLevel level, long shipId, PendingAction action, java.util.UUID activator) {
        slewing.beginWaitingForSlewingClear(this, level, shipId, action, activator);
    }

    public Packet m_58483_() {
        return getUpdatePacket();
    }

    /**
     * Saved by constant name, so renaming a constant makes older saves load as NONE.
     */
    public enum PendingAction {
        NONE,
        SCAN,
        START_REPAIR,
        DISABLE_GUARD
    }
}
