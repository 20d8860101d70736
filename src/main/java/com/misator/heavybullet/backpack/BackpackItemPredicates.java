/*
 * Decides whether an item stack is one of six backpack items by checking its registry id; null,
 * empty or unresolvable stacks give false.
 */
package com.misator.heavybullet.backpack;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class BackpackItemPredicates {
    private BackpackItemPredicates() {}

    /** Checks the item registry id against the known Sophisticated Backpacks backpack items. */
    public static boolean isSbpBackpack(ItemStack s) {
        if (s == null || s.m_41619_()) return false;
        try {
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(s.m_41720_());
            if (id == null) return false;
            // Both parts must match: an item whose path is "backpack" in any other namespace is
            // rejected.
            if (!"sophisticatedbackpacks".equals(id.m_135827_())) return false;
            String path = id.m_135815_();
            if (path == null) return false;
            return path.equals("backpack")
                    || path.equals("copper_backpack")
                    || path.equals("iron_backpack")
                    || path.equals("gold_backpack")
                    || path.equals("diamond_backpack")
                    || path.equals("netherite_backpack");
        } catch (Throwable ignored) {
            // Any exception during the registry lookup also yields false.
            return false;
        }
    }
}
