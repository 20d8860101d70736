// Stand-in for CoFH Core: only the members this mod calls.
package cofh.core.common.item;

import java.util.List;
import net.minecraft.world.item.ItemStack;

public interface IAugmentableItem {
    int getAugmentSlots(ItemStack augmentable);

    boolean validAugment(ItemStack augmentable, ItemStack augment, List<ItemStack> augments);

    void updateAugmentState(ItemStack augmentable, List<ItemStack> augments);
}
