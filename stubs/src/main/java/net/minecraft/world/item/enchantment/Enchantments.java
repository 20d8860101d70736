// Stand-in for Minecraft: only the members this mod calls.
package net.minecraft.world.item.enchantment;

public class Enchantments {
    public static final Enchantment f_44967_ = new Enchantment() {
    };
}
