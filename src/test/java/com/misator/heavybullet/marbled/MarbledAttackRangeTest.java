/*
 * Checks that the attack-range modifiers registered with AttackRangeExtensions bring a configured
 * melee item's reach to the range set in the overrides list. Each case registers an item under a
 * chosen id, puts it in the player's main hand and sums every registered modifier onto a base
 * reach. The expectations show that a matching id with a non-zero fourth field changes the reach,
 * while a zero range or an id outside the expected namespace leaves the base as it was.
 */
package com.misator.heavybullet.marbled;

import com.misator.heavybullet.TestHost;
import com.misator.heavybullet.config.ModConfigHandler;

import java.util.List;
import java.util.function.Function;

import net.bettercombat.api.client.AttackRangeExtensions;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MarbledAttackRangeTest {
    private static Item item(String id) {
        Item item = new Item(new Item.Properties());
        ForgeRegistries.ITEMS.register(new ResourceLocation(id), item);
        return item;
    }

    /**
     * Starts from base and adds the value of each modifier from AttackRangeExtensions.sources(),
     * giving each a fresh Context for this player and base; with no sources the result is base
     * unchanged.
     */
    private static double range(LocalPlayer p, Item held, double base) {
        p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(held));
        double r = base;
        for (Function<AttackRangeExtensions.Context, AttackRangeExtensions.Modifier> f : AttackRangeExtensions.sources())
            r += f.apply(new AttackRangeExtensions.Context(p, base)).value();
        return r;
    }

    @Test
    void betterCombatRangeOfAMarbledMeleeBecomesTheConfiguredRange() throws Exception {
        TestHost.start(Dist.CLIENT).login("Alex");
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        ModConfigHandler.COMMON.marbledMeleesOverrides.set(List.of("marbledsmelees:katana;8;-2.5;3.5", "marbledsmelees:club;8;-2.5;0", "othermod:katana;8;-2.5;3.5"));

        Item katana = item("marbledsmelees:katana");

        // Modifier values are deltas: from base 3.0 the katana needs +0.5 and from 4.5 it needs
        // -1.0, and both sums land on the configured 3.5.
        assertEquals(3.5, range(p, katana, 3.0));
        assertEquals(3.5, range(p, katana, 4.5));
        // A base of 0.0 stays 0.0 even for the configured katana, so a zero base is never raised.
        assertEquals(0.0, range(p, katana, 0.0));
        // A configured range of 0 keeps the base, and the othermod id gets no change although the
        // list names it.
        assertEquals(3.0, range(p, item("marbledsmelees:club"), 3.0));
        assertEquals(3.0, range(p, item("othermod:katana"), 3.0));
    }
}
