/*
 * Checks that closing a screen empties the crafting grid of a backpack the player carries back
 * into the inventory, but only while sbpDropUpgradeItemsOnGuiClose is true. A minimal crafting
 * upgrade item is registered and installed in a diamond backpack placed in main slot 2, with 3
 * chains in grid slot 0. The same screen open and close runs once with the option off and once
 * with it on.
 */
package com.misator.heavybullet.backpack.upgradeitems;

import com.misator.heavybullet.TestHost;
import com.misator.heavybullet.config.ModConfigHandler;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.StandInHost;
import net.minecraftforge.registries.ForgeRegistries;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.wrapper.BackpackWrapper;
import net.p3pp3rf1y.sophisticatedbackpacks.init.ModItems;
import net.p3pp3rf1y.sophisticatedcore.upgrades.IUpgradeWrapper;
import net.p3pp3rf1y.sophisticatedcore.upgrades.UpgradeItemBase;
import net.p3pp3rf1y.sophisticatedcore.upgrades.UpgradeType;
import net.p3pp3rf1y.sophisticatedcore.upgrades.crafting.CraftingUpgradeWrapper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UpgradeItemsCleanupTest {
    static StandInHost host;
    static UpgradeItemBase<CraftingUpgradeWrapper> craftingUpgrade;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(Dist.CLIENT);
        TestHost.registerOtherMods(ModItems.ITEMS);
        // An anonymous UpgradeItemBase built with null properties. Its type creates
        // CraftingUpgradeWrapper instances, and it declares no conflicts.
        craftingUpgrade = new UpgradeItemBase<>(null) {
            private final UpgradeType<CraftingUpgradeWrapper> type = new UpgradeType<>(CraftingUpgradeWrapper::new);

            @Override
            public UpgradeType<CraftingUpgradeWrapper> getType() {
                return type;
            }

            @Override
            public List<UpgradeConflictDefinition> getUpgradeConflicts() {
                return List.of();
            }
        };
        // Registered under the sophisticatedbackpacks namespace as crafting_upgrade.
        ForgeRegistries.ITEMS.register(new ResourceLocation("sophisticatedbackpacks", "crafting_upgrade"), craftingUpgrade);
    }

    /**
     * Looks only at the backpack in main slot 2 and returns grid slot 0 of the first crafting
     * wrapper found. It throws AssertionError if the backpack has no such upgrade.
     */
    private static ItemStack gridSlot(ServerPlayer p) {
        for (IUpgradeWrapper w : new BackpackWrapper(p.m_150109_().m_8020_(2)).getUpgradeHandler().getSlotWrappers().values()) {
            if (w instanceof CraftingUpgradeWrapper c) return c.getInventory().getStackInSlot(0);
        }
        throw new AssertionError("no crafting upgrade");
    }

    /**
     * Opens an empty screen and closes it, with a tick after each step so the close is handled
     * before the test reads the grid.
     */
    private static void openAndCloseAScreen() {
        Minecraft.m_91087_().m_91152_(new Screen(Component.m_237113_("Backpack")) {});
        host.tick();
        Minecraft.m_91087_().m_91152_(null);
        host.tick();
    }

    @Test
    void closingAScreenEmptiesTheCraftingGridsOfCarriedBackpacksUnlessTurnedOff() {
        ServerPlayer alex = host.login("Alex");
        ItemStack backpack = new ItemStack(ModItems.DIAMOND_BACKPACK.get());
        new BackpackWrapper(backpack).getUpgradeHandler().setStackInSlot(0, new ItemStack(craftingUpgrade));
        alex.m_150109_().m_6836_(2, backpack);
        // The cast holds because the crafting upgrade is the only upgrade installed.
        for (IUpgradeWrapper w : new BackpackWrapper(backpack).getUpgradeHandler().getSlotWrappers().values()) {
            ((CraftingUpgradeWrapper) w).getInventory().setStackInSlot(0, new ItemStack(Items.CHAIN, 3));
        }

        ModConfigHandler.COMMON.sbpDropUpgradeItemsOnGuiClose.set(false);
        openAndCloseAScreen();
        // With the option off, the grid still holds all 3 chains after the close.
        assertEquals(3, gridSlot(alex).m_41613_());

        ModConfigHandler.COMMON.sbpDropUpgradeItemsOnGuiClose.set(true);
        openAndCloseAScreen();
        assertTrue(gridSlot(alex).m_41619_());
        // The 3 chains land in slot 0, the first empty main slot, since slot 2 holds the backpack.
        assertSame(Items.CHAIN, alex.m_150109_().m_8020_(0).m_41720_());
        assertEquals(3, alex.m_150109_().m_8020_(0).m_41613_());
    }
}
