// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    private final PathNavigation navigation = new PathNavigation();
    private LivingEntity target;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public void m_6710_(LivingEntity target) {
        this.target = target;
    }

    private final java.util.Map<EquipmentSlot, net.minecraft.world.item.ItemStack> equipment = new java.util.EnumMap<>(EquipmentSlot.class);

    @Override
    public net.minecraft.world.item.ItemStack m_6844_(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, net.minecraft.world.item.ItemStack.f_41583_);
    }

    @Override
    public void m_8061_(EquipmentSlot slot, net.minecraft.world.item.ItemStack stack) {
        equipment.put(slot, stack);
    }

    /**
     * Always gives the right arm, unlike Minecraft, where a left-handed mob gives the left arm.
     */
    @Override
    public HumanoidArm m_5737_() {
        return HumanoidArm.RIGHT;
    }

    public PathNavigation m_21573_() {
        return navigation;
    }

}
