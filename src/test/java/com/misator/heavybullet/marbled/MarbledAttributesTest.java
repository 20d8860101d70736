/*
 * Checks that, with the melee mod marked loaded on a dedicated server, the main-hand attribute
 * modifiers of a configured item are replaced by the damage and speed from the overrides list. It
 * also checks that the range from the same entry is read through
 * MarbledAttributesEventHandler.getConfiguredRange. The config is set after the stacks are built,
 * so the modifiers are looked up from the config when asked for. It further covers the off hand,
 * an unlisted id and the enabled switch.
 */
package com.misator.heavybullet.marbled;

import com.google.common.collect.Multimap;
import com.misator.heavybullet.TestHost;
import com.misator.heavybullet.config.ModConfigHandler;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MarbledAttributesTest {
    private static Item item(String id) {
        Item item = new Item(new Item.Properties());
        ForgeRegistries.ITEMS.register(new ResourceLocation(id), item);
        return item;
    }

    /**
     * Fails unless exactly one modifier exists for the attribute, so a leftover modifier next to
     * the replacement would be caught, and returns the number read from that single modifier.
     */
    private static double only(Multimap<Attribute, AttributeModifier> mods, Attribute attr) {
        assertEquals(1, mods.get(attr).size());
        return mods.get(attr).iterator().next().m_22218_();
    }

    @Test
    void meleeOverridesReplaceMainHandDamageAndSpeed() throws Exception {
        ModList.get().markLoaded("marbledsmelees", "1.0");
        TestHost.start(Dist.DEDICATED_SERVER);
        ItemStack katana = new ItemStack(item("marbledsmelees:katana"));
        ItemStack other = new ItemStack(item("othermod:katana"));
        // The first entry has a non-numeric damage field and must not win. The expected 8, -2.5
        // and 3.5 come from the second entry, whose mixed-case id still matches the lower-case
        // registry id.
        ModConfigHandler.COMMON.marbledMeleesOverrides.set(List.of("marbledsmelees:katana;bad;1;0", "MarbledsMelees:Katana;8;-2.5;3.5"));

        Multimap<Attribute, AttributeModifier> mods = katana.m_41638_(EquipmentSlot.MAINHAND);
        assertEquals(8.0, only(mods, Attributes.f_22281_));
        assertEquals(-2.5, only(mods, Attributes.f_22283_));
        assertEquals(3.5, MarbledAttributesEventHandler.getConfiguredRange(new ResourceLocation("marbledsmelees:katana")));

        // Overrides touch the main hand only, and an id not in the list gets no modifiers.
        assertTrue(katana.m_41638_(EquipmentSlot.OFFHAND).isEmpty());
        assertTrue(other.m_41638_(EquipmentSlot.MAINHAND).isEmpty());
        // Turning the feature off removes the main-hand modifiers and makes the configured range
        // read 0.0 for the same id.
        ModConfigHandler.COMMON.marbledMeleesEnabled.set(false);
        assertTrue(katana.m_41638_(EquipmentSlot.MAINHAND).isEmpty());
        assertEquals(0.0, MarbledAttributesEventHandler.getConfiguredRange(new ResourceLocation("marbledsmelees:katana")));
    }
}
