// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    private final NonNullList<ItemStack> slots = NonNullList.m_122780_(6, ItemStack.f_41583_);

    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
        super(type, level);
    }

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return slots.get(slot.ordinal());
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        // This only stores the stack, unlike the game's armor stand, which also verifies the item
        // and runs its equip handling.
        slots.set(slot.ordinal(), stack);
    }

    @Override
    public HumanoidArm m_5737_() {
        return HumanoidArm.RIGHT;
    }
}
