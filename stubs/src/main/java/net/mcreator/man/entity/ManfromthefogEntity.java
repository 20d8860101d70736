// Stand-in for Man From The Fog: only the members this mod calls.
package net.mcreator.man.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class ManfromthefogEntity extends Mob {
    public String animation = "undefined";

    public ManfromthefogEntity(EntityType<? extends ManfromthefogEntity> type, Level level) {
        super(type, level);
    }

    public void setAnimation(String animation) {
        this.animation = animation;
    }
}
