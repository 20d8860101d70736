package com.misator.heavybullet.item;

import com.misator.heavybullet.config.ModConfigHandler;
import com.misator.heavybullet.config.sync.CommonConfigSync;
import com.misator.heavybullet.radar.RadarBlockEntity;
import com.misator.heavybullet.radar.RadarModePacket;

import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fml.util.thread.EffectiveSide;

import org.jetbrains.annotations.Nullable;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

/**
 * Energy lives as an int under the "Energy" key in the stack tag, the bound radar under
 * "RadarUUID" and "RadarUUIDStr". While carried (inventory or Curios slot) it drains by the
 * holder's server-side radar mode: nothing when OFF, the RadarInterface passive or active cost
 * otherwise. Capacity is the shared maxEnergy config.
 */
public class RadarInterfaceItem extends Item implements ICurioItem {

    private static final String ENERGY_KEY = "Energy";

    public RadarInterfaceItem(Properties props) {
        super(props);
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

    private static int cfgDrain(boolean active) {
        try {
            return Math.max(0, (active ? ModConfigHandler.COMMON.radarActiveEnergyPerTick
                    : ModConfigHandler.COMMON.radarPassiveEnergyPerTick).get());
        } catch (Throwable ignored) {
            return 0;
        }
    }

    public static int getEnergyStored(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return 0;
        CompoundTag t = stack.m_41783_();
        return t == null ? 0 : Math.max(0, t.m_128451_(ENERGY_KEY));
    }

    private static void setEnergy(ItemStack stack, int v) {
        if (stack == null || stack.m_41619_()) return;
        stack.m_41784_().m_128405_(ENERGY_KEY, Math.max(0, v));
    }

    /**
     * Using the item on a radar block binds it to that radar.
     */
    @Override
    public InteractionResult m_6225_(UseOnContext ctx) {
        Level level = ctx.m_43725_();
        if (!(level.m_7702_(ctx.m_8083_()) instanceof RadarBlockEntity be)) return InteractionResult.PASS;
        if (level.f_46443_) return InteractionResult.SUCCESS;
        UUID id = be.getRadarUuid();
        CompoundTag tag = ctx.m_43722_().m_41784_();
        tag.m_128362_("RadarUUID", id);
        tag.m_128359_("RadarUUIDStr", id.toString());
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int itemSlot, boolean isSelected) {
        drain(stack, entity);
    }

    @Override
    public void curioTick(SlotContext slotContext, ItemStack stack) {
        drain(stack, slotContext.entity());
    }

    /**
     * Server only: a client-side holder is never a ServerPlayer.
     */
    private static void drain(ItemStack stack, Entity holder) {
        if (!(holder instanceof ServerPlayer sp)) return;
        int cost = switch (RadarModePacket.getPlayerRadarMode(sp.m_20148_())) {
            case PASSIVE -> cfgDrain(false);
            case ACTIVE -> cfgDrain(true);
            default -> 0;
        };
        int cur = getEnergyStored(stack);
        if (cost > 0 && cur > 0) setEnergy(stack, cur - cost);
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
            return RadarInterfaceItem.getEnergyStored(stack);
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
