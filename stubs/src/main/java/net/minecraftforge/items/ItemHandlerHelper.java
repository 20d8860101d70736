// Stand-in for Forge: only the members this mod calls (the mixin target class itself).
package net.minecraftforge.items;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ItemHandlerHelper {
    // What the inventory does not take is dropped at the player.
    public static void giveItemToPlayer(Player player, ItemStack stack) {
        if (!player.m_150109_().m_36054_(stack) && !stack.m_41619_()) player.m_36176_(stack, false);
    }
}
