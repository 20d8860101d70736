/*
 * Keeps an item stack's energy as a non-negative int in its tag and exposes it through Forge's
 * energy capability. The item classes call the static get and set directly to drain each tick,
 * while a per-stack instance from initCapabilities serves as the IEnergyStorage that chargers use;
 * receiveEnergy and extractEnergy go through the same get and set, so both paths see one value.
 * Capacity is looked up on every call, so a changed maxEnergy applies to existing stacks without
 * touching their tags.
 */
package com.misator.heavybullet.item;

import com.misator.heavybullet.config.ModConfigHandler;
import com.misator.heavybullet.config.sync.CommonConfigSync;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fml.util.thread.EffectiveSide;

import org.jetbrains.annotations.Nullable;

/**
 * The energy of the flashlight and the radar interface: an int under "Energy" in the stack tag,
 * up to the shared maxEnergy config, with an FE capability over the tag so chargers can fill it.
 */
final class StackEnergy implements ICapabilityProvider, IEnergyStorage {
    static final String ENERGY_KEY = "Energy";

    private final ItemStack stack;
    /**
     * Wraps this object itself, so the capability handed out and the storage are one instance tied
     * to the stack.
     */
    private final LazyOptional<IEnergyStorage> cap = LazyOptional.of(() -> this);

    StackEnergy(ItemStack stack) {
        this.stack = stack;
    }

    /**
     * On a client the value synced from the server; on the server the local config.
     */
    static int getMaxEnergy() {
        if (EffectiveSide.get().isClient()) return CommonConfigSync.getMaxEnergyClient();
        // If reading the config throws, the synced client value is used instead.
        try {
            return ModConfigHandler.COMMON.maxEnergy.get();
        } catch (Throwable ignored) {
            return CommonConfigSync.getMaxEnergyClient();
        }
    }

    static int get(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return 0;
        CompoundTag t = stack.m_41783_();
        // A null stack, a stack for which m_41619_ holds, or one with no tag reads as 0; a stored
        // negative also reads as 0.
        return t == null ? 0 : Math.max(0, t.m_128451_(ENERGY_KEY));
    }

    static void set(ItemStack stack, int v) {
        if (stack == null || stack.m_41619_()) return;
        // Negative values are stored as 0, so set(stack, 5 - 8) leaves 0 rather than -3.
        stack.m_41784_().m_128405_(ENERGY_KEY, Math.max(0, v));
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> capability, @Nullable Direction side) {
        if (capability == ForgeCapabilities.ENERGY) return cap.cast();
        return LazyOptional.empty();
    }

    @Override
    public int receiveEnergy(int maxReceive, boolean simulate) {
        int cur = getEnergyStored();
        // With 900 stored, capacity 1000 and maxReceive 250, this gives min(250, 100) = 100; if
        // the stored value exceeds a lowered capacity, the headroom clamps to 0 and nothing is
        // taken.
        int toReceive = Math.min(Math.max(0, maxReceive), Math.max(0, getMaxEnergyStored() - cur));
        // A simulated call reports the amount without writing the tag.
        if (!simulate && toReceive > 0) set(stack, cur + toReceive);
        return toReceive;
    }

    @Override
    public int extractEnergy(int maxExtract, boolean simulate) {
        int cur = getEnergyStored();
        // With 30 stored and maxExtract 50, only 30 comes out; a negative request gives 0.
        int toExtract = Math.min(Math.max(0, maxExtract), cur);
        if (!simulate && toExtract > 0) set(stack, cur - toExtract);
        return toExtract;
    }

    @Override
    public int getEnergyStored() {
        return get(stack);
    }

    @Override
    public int getMaxEnergyStored() {
        return getMaxEnergy();
    }

    @Override
    public boolean canExtract() {
        return true;
    }

    @Override
    public boolean canReceive() {
        return true;
    }
}
