// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.stats.Stat;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final FoodData foodData = new FoodData();
    public final InventoryMenu f_36095_;
    public AbstractContainerMenu f_36096_;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(null, level);
        this.gameProfile = gameProfile;
        m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
        m_146922_(yRot);
        this.f_36095_ = new InventoryMenu(inventory, !level.f_46443_, this);
        this.f_36096_ = f_36095_;
    }

    /**
     * Runs only item cooldowns and inventory ticks, while Minecraft also updates food on the
     * server and closes an open menu that is no longer valid.
     */
    @Override
    public void m_8119_() {
        super.m_8119_();
        cooldowns.m_41518_();
        for (List<ItemStack> list : List.of(inventory.f_35974_, inventory.f_35975_, inventory.f_35976_)) {
            for (int i = 0; i < list.size(); i++) {
                ItemStack s = list.get(i);
                if (!s.m_41619_()) s.m_41720_().m_6883_(s, m_9236_(), this, i, inventory.f_35977_ == i);
            }
        }
    }

    @Override
    public UUID m_20148_() {
        return gameProfile.getId();
    }

    public GameProfile m_36316_() {
        return gameProfile;
    }

    @Override
    public Component m_7755_() {
        return Component.m_237113_(gameProfile.getName());
    }

    /**
     * Fixed at standing height, unlike Minecraft, which lowers the eyes for crouching, swimming
     * and fall-flying poses.
     */
    @Override
    public float m_20192_() {
        return 1.62F;
    }

    public Inventory m_150109_() {
        return inventory;
    }

    public Abilities m_150110_() {
        return abilities;
    }

    protected boolean m_36342_() {
        return m_6144_();
    }

    public boolean m_150108_() {
        return false;
    }

    public FoodData m_36324_() {
        return foodData;
    }

    public ItemCooldowns m_36335_() {
        return cooldowns;
    }

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.m_36056_();
            case OFFHAND -> inventory.f_35976_.get(0);
            default -> inventory.f_35975_.get(slot.m_20749_());
        };
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.f_35974_.set(inventory.f_35977_, stack);
            case OFFHAND -> inventory.f_35976_.set(0, stack);
            default -> inventory.f_35975_.set(slot.m_20749_(), stack);
        }
    }

    @Override
    public HumanoidArm m_5737_() {
        return HumanoidArm.RIGHT;
    }

    public double m_36333_() {
        return 1.0 / m_21133_(Attributes.f_22283_) * 20.0;
    }

    public boolean m_36356_(ItemStack stack) {
        return inventory.m_36054_(stack);
    }

    /**
     * The item spawns motionless and includeThrowerName is ignored, while Minecraft throws it
     * along the player's look and records the thrower.
     */
    public ItemEntity m_36176_(ItemStack stack, boolean includeThrowerName) {
        if (stack.m_41619_()) return null;
        ItemEntity e = new ItemEntity(m_9236_(), m_20185_(), m_20186_() + m_20192_() - 0.3, m_20189_(), stack);
        e.m_32010_(40);
        m_9236_().m_7967_(e);
        return e;
    }

    public void m_5661_(Component message, boolean actionBar) {
    }

    /**
     * Items with curse of vanishing are dropped like any other, unlike Minecraft, which destroys
     * them before dropping the rest.
     */
    @Override
    protected void m_5907_(List<ItemEntity> drops) {
        if (m_9236_().m_46469_().m_46207_(GameRules.f_46133_)) return;
        for (List<ItemStack> list : List.of(inventory.f_35974_, inventory.f_35975_, inventory.f_35976_)) {
            for (int i = 0; i < list.size(); i++) {
                if (!list.get(i).m_41619_()) drops.add(new ItemEntity(m_9236_(), m_20185_(), m_20186_(), m_20189_(), list.get(i)));
                list.set(i, ItemStack.f_41583_);
            }
        }
    }

    public void m_36246_(Stat<?> stat) {
    }

    public boolean m_7500_() {
        return false;
    }

    @Override
    public boolean m_5833_() {
        return false;
    }

    public boolean m_7578_() {
        return false;
    }

    public boolean m_242612_() {
        return f_36096_ != f_36095_;
    }

    public void m_6915_() {
        f_36096_ = f_36095_;
    }
}
