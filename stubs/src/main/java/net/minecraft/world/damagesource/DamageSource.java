// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

/**
 * One entity serves as both direct and causing source, and a null type matches no tag.
 */
public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity entity;

    public DamageSource(Holder<DamageType> type, Entity entity) {
        this.type = type;
        this.entity = entity;
    }

    public boolean m_269533_(TagKey<DamageType> tag) {
        return type != null && type.m_203656_(tag);
    }

    public Entity m_7639_() {
        return entity;
    }
}
