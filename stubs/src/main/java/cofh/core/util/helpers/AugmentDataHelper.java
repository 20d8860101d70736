// Stand-in for CoFH Core: only the members this mod calls.
package cofh.core.util.helpers;

import cofh.core.common.item.IAugmentItem;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class AugmentDataHelper {
    public static Builder builder() {
        return new Builder();
    }

    public static CompoundTag getAugmentData(ItemStack augment) {
        if (augment.m_41720_() instanceof IAugmentItem item) return item.getAugmentData(augment);
        return augment.m_41737_("AugmentData");
    }

    public static String getAugmentType(ItemStack augment) {
        CompoundTag data = getAugmentData(augment);
        return data == null ? "" : data.m_128461_("Type");
    }

    public static class Builder {
        private final CompoundTag data = new CompoundTag();

        public Builder type(String type) {
            data.m_128359_("Type", type);
            return this;
        }

        public CompoundTag build() {
            return data;
        }
    }
}
