// Stand-in for Sophisticated Backpacks: only the members this mod calls.
package net.p3pp3rf1y.sophisticatedbackpacks.upgrades.everlasting;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;

public class EverlastingBackpackItemEntity extends ItemEntity {
    public EverlastingBackpackItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }
}
