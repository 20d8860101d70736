// Stand-in for Point Blank: only the members this mod calls.
package com.vicmatskiv.pointblank.attachment;

import com.mojang.datafixers.util.Pair;
import net.minecraft.world.item.ItemStack;

public class Attachments {
    public static Pair<String, ItemStack> getSelectedAttachment(ItemStack rootStack, AttachmentCategory category) {
        return null;
    }
}
