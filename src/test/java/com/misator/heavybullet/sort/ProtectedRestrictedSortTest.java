/*
 * Checks how sorting by name arranges a player's main inventory around restricted and protected
 * slots, on a dedicated-server host. An ammo item is registered under the pointblank namespace
 * once for the class, before any test runs. The test seeds six stacks in scattered slots, calls
 * ProtectedRestrictedSortBridge.sortPlayerMain, and checks the slot, item and count of each stack
 * afterwards.
 */
package com.misator.heavybullet.sort;

import com.misator.heavybullet.TestHost;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.StandInHost;
import net.minecraftforge.registries.ForgeRegistries;
import net.p3pp3rf1y.sophisticatedcore.common.gui.SortBy;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProtectedRestrictedSortTest {
    static StandInHost host;
    static Item ammo;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(Dist.DEDICATED_SERVER);
        ammo = new Item(new Item.Properties());
        // Registered as pointblank:ammo_9mm. The test expects this stack to be moved to slot 17.
        ForgeRegistries.ITEMS.register(new ResourceLocation("pointblank", "ammo_9mm"), ammo);
    }

    /**
     * Compares item identity first, then count. The slot number is added to each failure message.
     */
    private static void assertStack(Inventory inv, int slot, Item item, int count) {
        assertSame(item, inv.m_8020_(slot).m_41720_(), "slot " + slot);
        assertEquals(count, inv.m_8020_(slot).m_41613_(), "slot " + slot);
    }

    @Test
    void sortingFillsRestrictedSlotsFirstLeavesProtectedOnesAndTopsThemUp() {
        ServerPlayer p = host.login("Alex");
        Inventory inv = p.m_150109_();
        // Six stacks go in slots 0, 12, 20, 25, 26 and 30. CHAIN is split 1 and 3, and
        // Items.f_42680_ is split 1 and 5.
        inv.m_6836_(0, new ItemStack(Items.CHAIN, 1));
        inv.m_6836_(26, new ItemStack(Items.f_42680_, 1));
        inv.m_6836_(12, new ItemStack(ammo, 10));
        inv.m_6836_(20, new ItemStack(Items.f_42680_, 5));
        inv.m_6836_(25, new ItemStack(Items.f_42127_, 2));
        inv.m_6836_(30, new ItemStack(Items.CHAIN, 3));

        ProtectedRestrictedSortBridge.sortPlayerMain(p, SortBy.NAME);

        // Expected layout: ammo moves to 17, the single stack in 26 stays put, both CHAIN stacks
        // merge into 4 in slot 0, and the other two stacks land in 9 and 11.
        assertStack(inv, 17, ammo, 10);
        assertStack(inv, 26, Items.f_42680_, 1);
        assertStack(inv, 0, Items.CHAIN, 4);
        assertStack(inv, 9, Items.f_42127_, 2);
        assertStack(inv, 11, Items.f_42680_, 5);
        // Every vacated source slot, and slot 10 between the two packed stacks, must be empty.
        for (int i : new int[] {10, 12, 20, 25, 30}) assertTrue(inv.m_8020_(i).m_41619_(), "slot " + i);
    }
}
