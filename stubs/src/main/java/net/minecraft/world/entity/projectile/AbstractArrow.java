// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractArrow extends Projectile {
    public Pickup f_36705_ = Pickup.DISALLOWED;
    private double baseDamage = 2.0;
    private boolean inGround;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
    }

    /**
     * Only damage and inGround are read and written, while Minecraft also keeps the pickup rule,
     * the crit flag and the pierce level.
     */
    @Override
    protected void m_7378_(CompoundTag tag) {
        baseDamage = tag.m_128459_("damage");
        inGround = tag.m_128471_("inGround");
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128347_("damage", baseDamage);
        tag.m_128379_("inGround", inGround);
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return null;
    }

    /**
     * Only blocks are checked, unlike Minecraft's arrow, which also hits entities on its path and
     * slows more in water.
     */
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (f_19794_) inGround = false;
        if (inGround) return;
        Vec3 pos = m_20182_();
        Vec3 next = pos.m_82549_(m_20184_());
        if (!f_19794_) {
            HitResult hit = m_9236_().m_45547_(new ClipContext(pos, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            if (hit instanceof BlockHitResult bhr && hit.m_6662_() != HitResult.Type.MISS) {
                Vec3 at = bhr.m_82450_();
                m_20256_(at.m_82546_(pos));
                m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
                inGround = true;
                m_8060_(bhr);
                return;
            }
        }
        m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);
        Vec3 v = m_20184_().m_82490_(0.99);
        m_20256_(m_20068_() ? v : v.m_82520_(0, -0.05, 0));
    }

    protected void m_8060_(BlockHitResult hit) {
    }

    protected void m_6901_() {
    }

    /**
     * Gives null, where Minecraft gives the arrow hit sound.
     */
    protected SoundEvent m_7239_() {
        return null;
    }

    protected abstract ItemStack m_7941_();

    public void m_36781_(double damage) {
        this.baseDamage = damage;
    }

    public enum Pickup {
        DISALLOWED, ALLOWED, CREATIVE_ONLY
    }
}
