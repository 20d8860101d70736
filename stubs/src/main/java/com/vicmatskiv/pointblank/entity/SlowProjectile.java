// Stand-in for PointBlank: only the members this mod calls.
package com.vicmatskiv.pointblank.entity;

import com.vicmatskiv.pointblank.util.Trajectory;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class SlowProjectile extends Entity {
    private final Trajectory trajectory;
    public int lifetime;

    public SlowProjectile(Level level, Trajectory trajectory) {
        super(null, level);
        this.trajectory = trajectory;
    }

    public void setLifetime(int lifetime) {
        this.lifetime = lifetime;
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
}
