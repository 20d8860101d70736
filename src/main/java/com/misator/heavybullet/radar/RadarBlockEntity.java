/*
 * Holds the server-side state of a radar block: an energy buffer exposed through the Forge energy
 * capability, a persistent UUID that links the block to radar interface items, and a per-tick step
 * that decides whether the block is powered. serverTick finds the controlling player by scanning
 * players for an interface that carries this UUID. It reads that player's requested mode, limits
 * it by the mass of the Valkyrien Skies ship holding the block, drains energy for the resulting
 * mode and sets or clears POWERED. The UUID is saved in two forms and registered with RadarBlock
 * when the entity loads in a ServerLevel.
 */
package com.misator.heavybullet.radar;

import com.misator.heavybullet.HeavyBulletMod;
import com.misator.heavybullet.ModItems;
import com.misator.heavybullet.config.ModConfigHandler;
import com.misator.heavybullet.item.RadarInterfaceItem;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.valkyrienskies.core.api.ships.ServerShip;
import org.valkyrienskies.mod.common.VSGameUtilsKt;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;

public class RadarBlockEntity extends BlockEntity implements ICapabilityProvider, IEnergyStorage {

    /**
     * receiveEnergy never adds past the configured maximum, and serverTick drains this value.
     */
    private int energy;
    private static final String ENERGY_KEY = "Energy";
    /**
     * The UUID is stored as a UUID value and as text; getControllingPlayer reads the same two keys
     * from interface item tags.
     */
    private static final String RADAR_UUID_KEY = "RadarUUID";
    private static final String RADAR_UUID_STR_KEY = "RadarUUIDStr";
    @Nullable
    private UUID radarUuid = null;

    /**
     * Hands out this entity itself as the energy storage; reviveCaps replaces it, because an
     * invalidated LazyOptional stays invalid.
     */
    private LazyOptional<IEnergyStorage> energyCap = LazyOptional.of(() -> this);

    private double cachedShipMass = 0.0;
    private long lastMassCheck = 0L;
    /**
     * Milliseconds, since it is compared with differences of System.currentTimeMillis.
     */
    private static final long MASS_CACHE_TIME = 1000;

    public RadarBlockEntity(BlockPos pos, BlockState state) {
        super(HeavyBulletMod.RADAR_BLOCK_ENTITY.get(), pos, state);
        this.energy = 0;
    }

    /**
     * Assigns a random UUID on first use, so a block never loaded from a tag still gets a stable
     * identity once asked.
     */
    public UUID getRadarUuid() {
        if (radarUuid == null) {
            radarUuid = UUID.randomUUID();
            this.m_6596_();
        }
        return radarUuid;
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        this.energy = tag.m_128451_(ENERGY_KEY);
        // Tries the UUID value first and then parses the text form. A malformed string makes
        // UUID.fromString throw, which is swallowed. A block left without a UUID gets a new random
        // one, which interface items holding the old value no longer match.
        try {
            if (tag.m_128403_(RADAR_UUID_KEY)) {
                this.radarUuid = tag.m_128342_(RADAR_UUID_KEY);
            } else if (tag.m_128425_(RADAR_UUID_STR_KEY, 8)) {
                this.radarUuid = UUID.fromString(tag.m_128461_(RADAR_UUID_STR_KEY));
            }
        } catch (Throwable ignored) {}
        if (this.radarUuid == null) {
            this.radarUuid = UUID.randomUUID();
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128405_(ENERGY_KEY, this.energy);
        // Writes both forms, matching the two forms accepted on load and by getControllingPlayer.
        try {
            if (this.radarUuid == null) this.radarUuid = UUID.randomUUID();
            tag.m_128362_(RADAR_UUID_KEY, this.radarUuid);
            tag.m_128359_(RADAR_UUID_STR_KEY, this.radarUuid.toString());
        } catch (Throwable ignored) {}
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Ensures a UUID first, because registerOrUpdateRadar receives the field directly rather
        // than going through getRadarUuid.
        if (this.f_58857_ instanceof ServerLevel serverLevel) {
            if (this.radarUuid == null) {
                this.radarUuid = UUID.randomUUID();
            }
            RadarBlock.registerOrUpdateRadar(serverLevel, this.f_58858_, this.radarUuid, this);
        }
    }

    @Override
    public void m_7651_() {
        super.m_7651_();
        if (this.f_58857_ instanceof ServerLevel) {
            RadarBlock.unregisterRadar(this.radarUuid);
        }
    }

    @NotNull
    @Override
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> cap, @Nullable Direction side) {
        if (cap == ForgeCapabilities.ENERGY) {
            return energyCap.cast();
        }
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        energyCap.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        energyCap = LazyOptional.of(() -> this);
    }

    @Override
    public int receiveEnergy(int maxReceive, boolean simulate) {
        // Accepts at most the room left below the configured maximum: with max 10000, 9500 stored
        // and 1000 offered, it takes 500. If stored energy is above a lowered maximum, the
        // negative room clamps to 0. With simulate set, the amount is reported but not added.
        int maxEnergy = ModConfigHandler.COMMON.radarBlockMaxEnergy.get();
        int toReceive = Math.max(0, Math.min(maxReceive, maxEnergy - this.energy));
        if (!simulate && toReceive > 0) {
            this.energy += toReceive;
            this.m_6596_();
        }
        return toReceive;
    }

    @Override
    public int extractEnergy(int maxExtract, boolean simulate) {
        // Gives out at most what is stored, so with 300 stored a request for 1000 returns 300 and
        // leaves 0.
        int toExtract = Math.min(maxExtract, this.energy);
        if (!simulate && toExtract > 0) {
            this.energy -= toExtract;
            this.m_6596_();
        }
        return toExtract;
    }

    @Override
    public int getEnergyStored() {
        return this.energy;
    }

    @Override
    public int getMaxEnergyStored() {
        return ModConfigHandler.COMMON.radarBlockMaxEnergy.get();
    }

    @Override
    public boolean canExtract() {
        return true;
    }

    @Override
    public boolean canReceive() {
        return true;
    }

    public int getEnergy() {
        return this.energy;
    }

    public double getShipMass() {
        // Caches the mass for MASS_CACHE_TIME of wall-clock time: calls 999 ms apart share one
        // lookup, and a call 1000 ms later looks again. The value resets to 0 before each lookup,
        // so a block off a ship or outside a ServerLevel reports 0.
        long now = System.currentTimeMillis();
        if (now - lastMassCheck < MASS_CACHE_TIME) {
            return cachedShipMass;
        }
        lastMassCheck = now;
        cachedShipMass = 0.0;
        if (this.m_58904_() instanceof ServerLevel serverLevel) {
            ServerShip ship = VSGameUtilsKt.getShipObjectManagingPos(serverLevel, m_58899_());
            if (ship != null && ship.getInertiaData() != null) {
                cachedShipMass = ship.getInertiaData().getMass();
            }
        }
        return cachedShipMass;
    }

    public void serverTick() {
        if (this.f_58857_ == null || this.f_58857_.f_46443_) return;
        BlockState state = this.m_58900_();
        boolean powered = state.m_61138_(RadarBlock.POWERED) && state.m_61143_(RadarBlock.POWERED);
        ServerPlayer controllingPlayer = getControllingPlayer();

        // Without a linked player the requested mode stays OFF.
        RadarScanMode effectiveMode = RadarScanMode.OFF;
        if (controllingPlayer != null) {
            effectiveMode = RadarModePacket.getPlayerRadarMode(controllingPlayer.m_20148_());
        }

        int minMassPassive = ModConfigHandler.COMMON.radarBlockMinMassPassive.get();
        int minMassActive = ModConfigHandler.COMMON.radarBlockMinMassActive.get();
        double shipMass = getShipMass();
        // Mass sets the highest allowed mode, checked from ACTIVE down: with passive minimum 100
        // and active minimum 500, mass 300 allows PASSIVE, 600 allows ACTIVE and 50 allows only
        // OFF.
        RadarScanMode allowedMode;
        if (shipMass >= minMassActive) {
            allowedMode = RadarScanMode.ACTIVE;
        } else if (shipMass >= minMassPassive) {
            allowedMode = RadarScanMode.PASSIVE;
        } else {
            allowedMode = RadarScanMode.OFF;
        }

        boolean modeAllowed = false;
        if (effectiveMode == RadarScanMode.ACTIVE && allowedMode == RadarScanMode.ACTIVE) modeAllowed = true;
        if (effectiveMode == RadarScanMode.PASSIVE && (allowedMode == RadarScanMode.PASSIVE || allowedMode == RadarScanMode.ACTIVE)) modeAllowed = true;
        if (effectiveMode == RadarScanMode.OFF) modeAllowed = true;

        // A request above the allowed mode runs as OFF, not at the lower allowed mode, so ACTIVE
        // requested at mass 300 gives OFF.
        RadarScanMode activeMode = modeAllowed ? effectiveMode : RadarScanMode.OFF;

        int drain = 0;
        if (activeMode == RadarScanMode.PASSIVE) {
            drain = ModConfigHandler.COMMON.radarBlockPassiveEnergyPerTick.get();
        } else if (activeMode == RadarScanMode.ACTIVE) {
            drain = ModConfigHandler.COMMON.radarBlockActiveEnergyPerTick.get();
        }

        // Power is decided from the energy held before this tick's drain: with 5 stored and a
        // drain of 8, the block stays powered this tick and empties to 0, and it turns off on the
        // next tick.
        boolean shouldBePowered = energy > 0 && activeMode != RadarScanMode.OFF;

        if (shouldBePowered && drain > 0) {
            if (energy >= drain) {
                energy -= drain;
            } else {
                energy = 0;
            }
            this.m_6596_();
        }

        // The block state is rewritten only when the powered value has to change.
        if (shouldBePowered && !powered) {
            this.f_58857_.m_7731_(this.f_58858_, state.m_61124_(RadarBlock.POWERED, true), 3);
        }
        if ((!shouldBePowered || controllingPlayer == null) && powered) {
            this.f_58857_.m_7731_(this.f_58858_, state.m_61124_(RadarBlock.POWERED, false), 3);
        }
    }

    /**
     * Returns the player currently linked to this radar (by radar UUID in their RadarInterfaceItem), or null if not found.
     */
    @Nullable
    public ServerPlayer getControllingPlayer() {
        // Checks each player in this level, inventory first and then Curios slots, and returns the
        // first one holding a radar interface whose tag carries this UUID, either as a value or as
        // text compared ignoring case. serverTick calls it every tick.
        if (!(this.f_58857_ instanceof ServerLevel serverLevel)) return null;
        UUID self = getRadarUuid();
        for (ServerPlayer player : serverLevel.m_6907_()) {
            // Check inventory
            for (ItemStack stack : player.m_150109_().f_35974_) {
                // Only RadarInterfaceItem stacks with a tag are checked; an unreadable UUID value
                // is ignored and the text form is still tried.
                if (!stack.m_41619_() && stack.m_41720_() instanceof RadarInterfaceItem && stack.m_41782_()) {
                    CompoundTag tag = stack.m_41783_();
                    if (tag != null) {
                        try {
                            if (tag.m_128403_(RADAR_UUID_KEY)) {
                                UUID mu = tag.m_128342_(RADAR_UUID_KEY);
                                if (self.equals(mu)) return player;
                            }
                        } catch (Throwable ignored) {}
                        if (tag.m_128425_(RADAR_UUID_STR_KEY, 8)) {
                            try {
                                String s = tag.m_128461_(RADAR_UUID_STR_KEY);
                                if (self.toString().equalsIgnoreCase(s)) return player;
                            } catch (Throwable ignored) {}
                        }
                    }
                }
            }
            // Check Curios slots
            for (SlotResult slot :
                    CuriosApi.getCuriosHelper().findCurios(player, ModItems.RADAR_INTERFACE.get())) {
                ItemStack stack = slot.stack();
                if (!stack.m_41619_() && stack.m_41782_()) {
                    CompoundTag tag = stack.m_41783_();
                    if (tag != null) {
                        try {
                            if (tag.m_128403_(RADAR_UUID_KEY)) {
                                UUID mu = tag.m_128342_(RADAR_UUID_KEY);
                                if (self.equals(mu)) return player;
                            }
                        } catch (Throwable ignored) {}
                        if (tag.m_128425_(RADAR_UUID_STR_KEY, 8)) {
                            try {
                                String s = tag.m_128461_(RADAR_UUID_STR_KEY);
                                if (self.toString().equalsIgnoreCase(s)) return player;
                            } catch (Throwable ignored) {}
                        }
                    }
                }
            }
        }
        return null;
    }

    public float getRotationAngle(float partialTicks) {
        // Returns 0 unless the block is powered and the scan mode from RadarJourneyMapPlugin is
        // PASSIVE or ACTIVE; that mode is not read from this block.
        if (this.f_58857_ == null) return 0f;

        boolean powered = this.m_58900_().m_61138_(RadarBlock.POWERED) &&
                this.m_58900_().m_61143_(RadarBlock.POWERED);

        boolean isActive = false;
        if (powered) {
            RadarScanMode mode = RadarJourneyMapPlugin.getCurrentScanMode();
            isActive = mode == RadarScanMode.PASSIVE || mode == RadarScanMode.ACTIVE;
        }

        if (!(powered && isActive)) {
            return 0f;
        }

        // Turns 3 degrees per tick, a full turn every 120 ticks, with partialTicks filling in
        // between: time 130 and partialTicks 0.5 give 391.5 % 360 = 31.5 degrees.
        long time = this.f_58857_.m_46467_();
        float speed = 3.0f;
        return ((time + partialTicks) * speed) % 360.0f;
    }
}
