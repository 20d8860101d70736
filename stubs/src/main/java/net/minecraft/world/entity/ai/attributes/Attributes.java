// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

public class Attributes {
    /**
     * These are plain attributes with no range, unlike Minecraft's ranged ones, which clamp, for
     * example, armor to 0 to 30 and knockback resistance to 0 to 1.
     */
    public static final Attribute f_22281_ = new Attribute("attribute.name.generic.attack_damage", 2.0) {};
    public static final Attribute f_22283_ = new Attribute("attribute.name.generic.attack_speed", 4.0) {};
    public static final Attribute f_22284_ = new Attribute("attribute.name.generic.armor", 0.0) {};
    public static final Attribute f_22285_ = new Attribute("attribute.name.generic.armor_toughness", 0.0) {};
    public static final Attribute f_22278_ = new Attribute("attribute.name.generic.knockback_resistance", 0.0) {};
    public static final Attribute ATTACK_DAMAGE = f_22281_;
    public static final Attribute ATTACK_SPEED = f_22283_;
    public static final Attribute ARMOR = f_22284_;
    public static final Attribute ARMOR_TOUGHNESS = f_22285_;
    public static final Attribute KNOCKBACK_RESISTANCE = f_22278_;
}
