// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;

public abstract class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    private final Map<MobEffect, MobEffectInstance> effects = new HashMap<>();
    private float health = 20.0F;
    public float f_20883_;
    public float f_20884_;
    public float f_20900_;
    public float f_20902_;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return null;
    }

    public abstract ItemStack m_6844_(EquipmentSlot slot);

    public abstract void m_8061_(EquipmentSlot slot, ItemStack stack);

    public abstract HumanoidArm m_5737_();

    public ItemStack m_21120_(InteractionHand hand) {
        return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void m_21008_(InteractionHand hand, ItemStack stack) {
        m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public boolean m_6117_() {
        return false;
    }

    public ItemStack m_21211_() {
        return ItemStack.f_41583_;
    }

    public ItemStack m_21205_() {
        return m_6844_(EquipmentSlot.MAINHAND);
    }

    public ItemStack m_21206_() {
        return m_6844_(EquipmentSlot.OFFHAND);
    }

    public void m_5810_() {
    }

    public Iterable<ItemStack> m_6167_() {
        return java.util.List.of(m_21205_(), m_21206_());
    }

    public boolean m_21033_(EquipmentSlot slot) {
        return !m_6844_(slot).m_41619_();
    }

    public float m_21223_() {
        return health;
    }

    public float m_21233_() {
        return 20.0F;
    }

    public boolean m_21224_() {
        return health <= 0.0F;
    }

    /**
     * Posts no Forge heal event here; with Forge, a cancel or a changed amount would apply.
     */
    public void m_5634_(float amount) {
        if (health > 0.0F) health = Math.min(m_21233_(), health + amount);
    }

    public void m_21166_(EquipmentSlot slot) {
    }

    @Override
    public boolean m_6084_() {
        return super.m_6084_() && health > 0.0F;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Skips Forge's attack event, hurt cooldown, armor, absorption and damage event; max
        // health stays fixed at 20.
        if (!super.m_6469_(source, amount) || m_21224_()) return false;
        // Forge's hurt event from actuallyHurt: its amount is the damage taken, and a cancel takes none.
        net.minecraftforge.event.entity.living.LivingHurtEvent hurt = new net.minecraftforge.event.entity.living.LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(hurt)) return true;
        health = Math.max(0.0F, health - hurt.getAmount());
        // Forge posts the death event from die() once hurt() leaves the entity dead.
        if (m_21224_()) m_6667_(source);
        return true;
    }

    // die: Forge's death event (a cancel keeps the entity alive), then the drops through LivingDropsEvent.
    public void m_6667_(DamageSource source) {
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this))) return;
        List<ItemEntity> drops = new ArrayList<>();
        m_5907_(drops);
        if (!MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(this, drops))) drops.forEach(m_9236_()::m_7967_);
    }

    // dropEquipment, into the drops that Forge captures.
    protected void m_5907_(List<ItemEntity> drops) {
    }

    public AttributeInstance m_21051_(Attribute attribute) {
        // An unknown attribute gets a new instance here, where Minecraft returns null.
        return attributes.computeIfAbsent(attribute, AttributeInstance::new);
    }

    public double m_21133_(Attribute attribute) {
        return m_21051_(attribute).m_22135_();
    }

    /**
     * No same-level check or 128-block limit, both of which Minecraft applies.
     */
    public boolean m_142582_(Entity other) {
        Vec3 from = m_20299_(1.0F), to = other.m_20299_(1.0F);
        return m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Replaces any effect of the same kind and always succeeds, with no Forge applicable event and
     * no merge.
     */
    public boolean m_7292_(MobEffectInstance effect) {
        effects.put(effect.m_19544_(), effect);
        return true;
    }
}
