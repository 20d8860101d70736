/*
 * Checks that a superior-shields augment stack, made from its registered item alone, already
 * carries augment data readable with CoFH's AugmentDataHelper. That data holds the type "Upgrade",
 * the enchantment id under HB_SS_ENCH and the level under HB_SS_LVL. It also checks that the
 * item's tooltip adds exactly one line, its description key.
 */
package com.misator.heavybullet.item.superiorshields;

import cofh.core.util.helpers.AugmentDataHelper;
import com.misator.heavybullet.ModItems;
import com.misator.heavybullet.TestHost;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SuperiorShieldAugmentItemTest {
    @BeforeAll
    static void start() throws Exception {
        TestHost.start(Dist.DEDICATED_SERVER);
    }

    @Test
    void anAugmentStackCarriesItsEnchantmentAndLevelAndDescribesItself() {
        ItemStack s = new ItemStack(ModItems.SS_QUICKENED_2.get());
        CompoundTag data = AugmentDataHelper.getAugmentData(s);
        assertEquals("Upgrade", AugmentDataHelper.getAugmentType(s));
        assertEquals("superiorshields:quickened", data.m_128461_(SuperiorShieldAugmentItem.HB_SS_ENCH));
        // The level is stored as a float, so the quickened level-2 augment reads 2.0f through the
        // float getter.
        assertEquals(2.0f, data.m_128457_(SuperiorShieldAugmentItem.HB_SS_LVL));

        List<Component> tooltip = new ArrayList<>();
        s.m_41720_().m_7373_(s, null, tooltip, null);
        assertEquals(List.of("item.heavybullet.ss_quickened_2.desc"), tooltip.stream().map(Component::getString).toList());
    }
}
