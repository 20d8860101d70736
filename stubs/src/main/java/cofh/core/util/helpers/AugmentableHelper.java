// Stand-in for CoFH Core: only the members this mod calls.
package cofh.core.util.helpers;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

public final class AugmentableHelper {
    public static List<ItemStack> getAugments(ItemStack augmentable) {
        return readAugmentsFromItem(augmentable);
    }

    public static List<ItemStack> readAugmentsFromItem(ItemStack augmentable) {
        List<ItemStack> out = new ArrayList<>();
        CompoundTag tag = augmentable.m_41783_();
        if (tag == null) return out;
        ListTag list = tag.m_128437_("Augments", 10);
        for (int i = 0; i < list.size(); i++) {
            ItemStack augment = ItemStack.m_41712_(list.m_128728_(i));
            if (!augment.m_41619_()) out.add(augment);
        }
        return out;
    }

    public static float getPropertyWithDefault(ItemStack augmentable, String key, float defaultValue) {
        CompoundTag props = augmentable.m_41737_("Properties");
        return props != null && props.m_128441_(key) ? props.m_128457_(key) : defaultValue;
    }

    public static void setAttributeFromAugmentMax(CompoundTag subTag, CompoundTag augData, String attribute) {
        if (augData.m_128441_(attribute)) {
            subTag.m_128350_(attribute, Math.max(subTag.m_128457_(attribute), augData.m_128457_(attribute)));
        }
    }

    public static float getAttributeMod(CompoundTag augData, String attribute) {
        return augData.m_128457_(attribute);
    }
}
