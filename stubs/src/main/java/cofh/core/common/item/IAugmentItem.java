// Stand-in for CoFH Core: only the members this mod calls.
package cofh.core.common.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public interface IAugmentItem {
    CompoundTag getAugmentData(ItemStack augment);
}
