// Stand-in for Man From The Fog: only the members this mod calls.
package net.mcreator.man.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class ManaggresiveEntity extends Mob {
    public ManaggresiveEntity(EntityType<? extends ManaggresiveEntity> type, Level level) {
        super(type, level);
    }
}
