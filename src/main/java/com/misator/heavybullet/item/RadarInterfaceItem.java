package com.misator.heavybullet.item;

import com.misator.heavybullet.config.ModConfigHandler;
import com.misator.heavybullet.radar.RadarBlockEntity;
import com.misator.heavybullet.radar.RadarModePacket;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import net.minecraftforge.common.capabilities.ICapabilityProvider;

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

    public RadarInterfaceItem(Properties props) {
        super(props);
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
        return StackEnergy.get(stack);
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
        if (cost > 0 && cur > 0) StackEnergy.set(stack, cur - cost);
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
