// Stand-in for VC Gliders: only the members this mod calls.
package net.venturecraft.gliders.common.compat.trinket;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class CuriosTrinketsUtil {
    private static final CuriosTrinketsUtil INSTANCE = new CuriosTrinketsUtil();

    public static CuriosTrinketsUtil getInstance() {
        return INSTANCE;
    }

    public ItemStack getFirstFoundGlider(Player player) {
        return ItemStack.f_41583_;
    }
}
