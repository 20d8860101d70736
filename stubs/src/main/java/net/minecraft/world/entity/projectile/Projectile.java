// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class Projectile extends Entity {
    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    /**
     * Leaves out Minecraft's owner and pickable checks.
     */
    protected boolean m_5603_(Entity target) {
        return !target.m_5833_() && target.m_6084_();
    }
}
