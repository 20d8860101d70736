// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;

public class ItemEntity extends Entity {
    private static final EntityType<ItemEntity> TYPE = EntityType.Builder.<ItemEntity>m_20704_(ItemEntity::new, net.minecraft.world.entity.MobCategory.MISC).m_20699_(0.25F, 0.25F).m_20712_("item");
    private ItemStack item = ItemStack.f_41583_;
    private int age;
    private int pickupDelay;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(TYPE, level);
        m_6034_(x, y, z);
        this.item = stack;
    }

    @Override
    protected void m_8097_() {
    }

    /**
     * Saving and loading keep nothing, unlike Minecraft, which stores the age, the pickup delay
     * and the item.
     */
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

    /**
     * Only the delay and the age change here, while Minecraft also moves the item, merges nearby
     * stacks and discards it once its lifespan runs out.
     */
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (pickupDelay > 0) pickupDelay--;
        age++;
    }

    // playerTouch: Forge's pickup event (a cancel leaves the item lying), then the inventory takes what fits.
    public void m_6123_(Player player) {
        if (m_9236_().f_46443_ || pickupDelay > 0 || MinecraftForge.EVENT_BUS.post(new EntityItemPickupEvent(player, this))) return;
        player.m_150109_().m_36054_(item);
        if (item.m_41619_()) m_146870_();
    }

    public ItemStack m_32055_() {
        return item;
    }

    public void m_32045_(ItemStack stack) {
        this.item = stack;
    }

    public void m_32010_(int ticks) {
        this.pickupDelay = ticks;
    }

    public void m_32060_() {
        this.pickupDelay = 10;
    }

    public int m_32059_() {
        return age;
    }
}
