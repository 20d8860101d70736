// Stand-in for Curios: only the members this mod calls.
package top.theillusivec4.curios.common.network.client;

import net.minecraft.world.item.ItemStack;

public record CPacketOpenCurios(ItemStack carried) {
}
