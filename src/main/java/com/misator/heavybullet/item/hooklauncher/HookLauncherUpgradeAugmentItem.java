/*
 * Defines upgrade augment items, each built with one fixed UpgradeId and level, whose augment data
 * marks them as type "Upgrade" and records the id's name and the level under HB_HL_UPG and
 * HB_HL_LVL. HookLauncherItem.validAugment accepts that type, and findUpgradeLevel matches these
 * entries to read upgrade levels. The tooltip adds a description looked up from the item's own key
 * plus ".desc".
 */
package com.misator.heavybullet.item.hooklauncher;

import cofh.core.common.item.IAugmentItem;
import cofh.core.util.helpers.AugmentDataHelper;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class HookLauncherUpgradeAugmentItem extends Item implements IAugmentItem {

    /**
     * Constant names are stored as strings in the augment data and compared by findUpgradeLevel,
     * so renaming one stops existing augments from matching.
     */
    public enum UpgradeId {
        ENDER,
        MAX_LENGTH,
        HANDLES_ERGONOMICS
    }

    public static final String HB_HL_UPG = "HB_HL_UPG";
    public static final String HB_HL_LVL = "HB_HL_LVL";

    private final UpgradeId upgradeId;
    private final int level;

    public HookLauncherUpgradeAugmentItem(Properties props, UpgradeId upgradeId, int level) {
        super(props.m_41487_(1));
        this.upgradeId = upgradeId;
        // Negative levels are stored as 0; the ENDER upgrade ignores its level.
        this.level = Math.max(0, level);
    }

    @Nullable
    @Override
    public CompoundTag getAugmentData(ItemStack stack) {
        CompoundTag tag = AugmentDataHelper.builder()
                .type("Upgrade")
                .build();

        // If the builder returns null, an empty tag is used, and the explicit "Type" entry below
        // keeps the Upgrade type present either way.
        if (tag == null) tag = new CompoundTag();

        tag.m_128359_("Type", "Upgrade");
        tag.m_128359_(HB_HL_UPG, upgradeId.name());
        // The level is stored as a float, and findUpgradeLevel rounds it back to an int.
        tag.m_128350_(HB_HL_LVL, (float) level);
        return tag;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level world, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, world, tooltip, flag);

        // Built-in per-item description key: "<item_id>.desc"
        String descKey = stack.m_41778_() + ".desc";
        tooltip.add(Component.m_237115_(descKey).m_130940_(ChatFormatting.DARK_GRAY));
    }
}
