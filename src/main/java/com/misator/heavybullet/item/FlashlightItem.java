package com.misator.heavybullet.item;

import com.misator.heavybullet.ModItems;
import com.misator.heavybullet.config.ModConfigHandler;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import net.minecraftforge.common.capabilities.ICapabilityProvider;

import org.jetbrains.annotations.Nullable;

/**
 * The off and on states are two items (ModItems.ENERGY_FLASHLIGHT and ENERGY_FLASHLIGHT_ON).
 * Energy lives as an int under the "Energy" key in the stack tag; the on item drains it each
 * server tick and turns into the off item when it runs out.
 */
public class FlashlightItem extends Item {

    private final boolean on;

    public FlashlightItem(boolean on, Properties props) {
        super(props);
        this.on = on;
    }

    public boolean isOn() {
        return on;
    }

    private static int cfgEnergyPerTick() {
        try {
            return Math.max(0, ModConfigHandler.COMMON.energyPerTick.get());
        } catch (Throwable ignored) {
            return 0;
        }
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int itemSlot, boolean isSelected) {
        if (!on || level.f_46443_) return;
        int energy = Math.max(0, StackEnergy.get(stack) - cfgEnergyPerTick());
        StackEnergy.set(stack, energy);
        if (energy > 0 || !(entity instanceof Player player)) return;
        // Empty: the stack is found by identity and replaced by the off item, keeping Energy.
        Inventory inv = player.m_150109_();
        for (int i = 0; i < inv.m_6643_(); i++) {
            if (inv.m_8020_(i) != stack) continue;
            ItemStack off = new ItemStack(ModItems.ENERGY_FLASHLIGHT.get());
            off.m_41784_().m_128405_(StackEnergy.ENERGY_KEY, energy);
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
        return new StackEnergy(stack);
    }
}
