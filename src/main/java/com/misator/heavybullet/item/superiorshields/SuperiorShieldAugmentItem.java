package com.misator.heavybullet.item.superiorshields;

import cofh.core.common.item.IAugmentItem;
import cofh.core.util.helpers.AugmentDataHelper;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Augment item carrying an enchantment id and level in its augment data.
 */
public final class SuperiorShieldAugmentItem extends Item implements IAugmentItem {
    /**
     * Tag keys for the custom payload that getAugmentData writes next to "Type".
     */
    public static final String HB_SS_ENCH = "HB_SS_ENCH";
    public static final String HB_SS_LVL = "HB_SS_LVL";

    private final ResourceLocation enchantId;
    private final int enchantLevel;

    public SuperiorShieldAugmentItem(Properties props, ResourceLocation enchantId, int level) {
        super(props.m_41487_(1)); // non-stackable
        this.enchantId = enchantId;
        // Levels below 1 are raised to 1, so 0 or -3 are stored as 1.
        this.enchantLevel = Math.max(1, level);
    }

    /**
     * Builds a fresh tag on every call from constructor values only, so the stack argument does
     * not affect it. The shown code never returns null.
     */
    @Nullable
    @Override
    public CompoundTag getAugmentData(ItemStack stack) {
        // Build via helper, then ensure mandatory "Type"
        CompoundTag tag = AugmentDataHelper.builder().type("Upgrade").build();
        // The helper's result is treated as possibly null; the explicit "Type" put below then
        // guarantees the key either way.
        if (tag == null) {
            tag = new CompoundTag();
        }
        // Ensure the mandatory "Type" key exists
        tag.m_128359_("Type", "Upgrade");

        // Our custom payload
        tag.m_128359_(HB_SS_ENCH, enchantId.toString());
        tag.m_128350_(HB_SS_LVL, enchantLevel);

        return tag;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level world, List<net.minecraft.network.chat.Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, world, tooltip, flag);

        // Title line: "<Enchantment Name> [Level]"
        String enchKey = "enchantment." + enchantId.m_135827_() + "." + enchantId.m_135815_();
        net.minecraft.network.chat.MutableComponent title = net.minecraft.network.chat.Component.m_237115_(enchKey);
        // Level 1 shows the bare name; the level suffix is appended only from level 2 up.
        if (this.enchantLevel > 1) {
            title = net.minecraft.network.chat.Component.m_237119_() // empty
                    .m_7220_(title) // base name
                    .m_130946_(" ")
                    .m_7220_(net.minecraft.network.chat.Component.m_237115_("enchantment.level." + this.enchantLevel));
        }
        // The title line is not added to the tooltip

        // Long description as a single compact line:
        // Optional custom key: e.g., item.heavybullet.cursed_shield_augment_lifesteal.desc
        String descKey = stack.m_41778_() + ".desc";
        // Added after super's lines, so the description always comes last in the tooltip.
        tooltip.add(net.minecraft.network.chat.Component.m_237115_(descKey)
                .m_130940_(ChatFormatting.DARK_GRAY));
    }
}
