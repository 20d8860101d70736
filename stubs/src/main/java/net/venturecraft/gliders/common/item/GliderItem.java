// Stand-in for VC Gliders: only the members this mod calls.
package net.venturecraft.gliders.common.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class GliderItem extends Item {
    public GliderItem(Properties properties) {
        super(properties);
    }

    public static void setGlide(ItemStack stack, boolean glide) {
        stack.m_41784_().m_128379_("glide", glide);
    }
}
