package com.misator.heavybullet.item;

import com.misator.heavybullet.ModItems;
import com.misator.heavybullet.config.ModConfigHandler;
import com.misator.heavybullet.config.sync.CommonConfigSync;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fml.util.thread.EffectiveSide;

import org.jetbrains.annotations.Nullable;

/**
 * The off and on states are two items (ModItems.ENERGY_FLASHLIGHT and ENERGY_FLASHLIGHT_ON).
 * Energy lives as an int under the "Energy" key in the stack tag; the on item drains it each
 * server tick and turns into the off item when it runs out.
 */
public class FlashlightItem extends Item {

    private static final String ENERGY_KEY = "Energy";

    private final boolean on;

    public FlashlightItem(boolean on, Properties props) {
        super(props);
        this.on = on;
    }

    public boolean isOn() {
        return on;
    }

    /**
     * On a client the value synced from the server; on the server the local config.
     */
    private static int getMaxEnergy() {
        if (EffectiveSide.get().isClient()) return CommonConfigSync.getMaxEnergyClient();
        try {
            return ModConfigHandler.COMMON.maxEnergy.get();
        } catch (Throwable ignored) {
            return CommonConfigSync.getMaxEnergyClient();
        }
    }

    private static int cfgEnergyPerTick() {
        try {
            return Math.max(0, ModConfigHandler.COMMON.energyPerTick.get());
        } catch (Throwable ignored) {
            return 0;
        }
    }

    private static int getEnergyStored(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return 0;
        CompoundTag t = stack.m_41783_();
        return t == null ? 0 : Math.max(0, t.m_128451_(ENERGY_KEY));
    }

    private static void setEnergy(ItemStack stack, int v) {
        if (stack == null || stack.m_41619_()) return;
        stack.m_41784_().m_128405_(ENERGY_KEY, Math.max(0, v));
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int itemSlot, boolean isSelected) {
        if (!on || level.f_46443_) return;
        int energy = Math.max(0, getEnergyStored(stack) - cfgEnergyPerTick());
        setEnergy(stack, energy);
        if (energy > 0 || !(entity instanceof Player player)) return;
        // Empty: the stack is found by identity and replaced by the off item, keeping Energy.
        Inventory inv = player.m_150109_();
        for (int i = 0; i < inv.m_6643_(); i++) {
            if (inv.m_8020_(i) != stack) continue;
            ItemStack off = new ItemStack(ModItems.ENERGY_FLASHLIGHT.get());
            off.m_41784_().m_128405_(ENERGY_KEY, energy);
            inv.m_6836_(i, off);
            return;
        }
    }

    /**
     * The drain rewrites the tag every tick, which must not replay the equip animation.
     */
    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        return slotChanged || oldStack.m_41720_() != newStack.m_41720_();
    }

    @Override
    public ICapabilityProvider initCapabilities(ItemStack stack, @Nullable CompoundTag nbt) {
        return new EnergyCapProvider(stack);
    }

    private static final class EnergyCapProvider implements ICapabilityProvider, IEnergyStorage {
        private final ItemStack stack;
        private final LazyOptional<IEnergyStorage> cap = LazyOptional.of(() -> this);

        private EnergyCapProvider(ItemStack stack) {
            this.stack = stack;
        }

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> capability, @Nullable Direction side) {
            if (capability == ForgeCapabilities.ENERGY) return cap.cast();
            return LazyOptional.empty();
        }

        @Override
        public int receiveEnergy(int maxReceive, boolean simulate) {
            int cur = getEnergyStored();
            int toReceive = Math.min(Math.max(0, maxReceive), Math.max(0, getMaxEnergyStored() - cur));
            if (!simulate && toReceive > 0) setEnergy(stack, cur + toReceive);
            return toReceive;
        }

        @Override
        public int extractEnergy(int maxExtract, boolean simulate) {
            int cur = getEnergyStored();
            int toExtract = Math.min(Math.max(0, maxExtract), cur);
            if (!simulate && toExtract > 0) setEnergy(stack, cur - toExtract);
            return toExtract;
        }

        @Override
        public int getEnergyStored() {
            return FlashlightItem.getEnergyStored(stack);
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
}
