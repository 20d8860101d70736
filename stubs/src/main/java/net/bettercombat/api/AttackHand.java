// Stand-in for Better Combat: only the members this mod calls.
package net.bettercombat.api;

import net.minecraft.world.item.ItemStack;

public record AttackHand(ItemStack itemStack) {
}
