/*
 * Checks that a Sophisticated Backpacks backpack put into a chest menu is sent back to the player
 * while that menu is open, and left in place once it is closed. The server host starts once, and
 * the backpack mod's items are registered through TestHost.registerOtherMods so they can be
 * created here.
 */
package com.misator.heavybullet.backpack;

import com.misator.heavybullet.TestHost;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.StandInHost;
import net.minecraftforge.network.NetworkHooks;
import net.p3pp3rf1y.sophisticatedbackpacks.init.ModItems;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BackpackContainerGuardTest {
    static StandInHost host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(Dist.DEDICATED_SERVER);
        TestHost.registerOtherMods(ModItems.ITEMS);
    }

    @Test
    void aBackpackPutIntoAForeignContainerGoesBackUntilTheContainerIsClosed() {
        ServerPlayer p = host.login("Alex");
        SimpleContainer chest = new SimpleContainer(27);
        NetworkHooks.openScreen(p, new MenuProvider() {
            @Override
            public AbstractContainerMenu m_7208_(int id, Inventory inv, Player player) {
                // A plain three-row ChestMenu over the 27-slot container, with no menu type.
                return new ChestMenu(null, id, inv, chest, 3);
            }

            @Override
            public Component m_5446_() {
                return Component.m_237113_("Chest");
            }
        }, b -> {});
        chest.m_6836_(0, new ItemStack(ModItems.DIAMOND_BACKPACK.get()));
        chest.m_6836_(1, new ItemStack(Items.CHAIN, 3));
        p.m_150109_().m_6836_(30, new ItemStack(ModItems.NETHERITE_BACKPACK.get()));
        // One tick: the diamond backpack leaves chest slot 0 for inventory slot 0, the chain stays
        // in chest slot 1, and the backpack already in inventory slot 30 is untouched.
        host.tick();
        assertTrue(chest.m_8020_(0).m_41619_());
        assertSame(ModItems.DIAMOND_BACKPACK.get(), p.m_150109_().m_8020_(0).m_41720_());
        assertSame(Items.CHAIN, chest.m_8020_(1).m_41720_());
        assertSame(ModItems.NETHERITE_BACKPACK.get(), p.m_150109_().m_8020_(30).m_41720_());

        // The menu is kept in a local so it can be updated once more after m_6915_; a backpack put
        // into slot 2 then stays in the chest.
        AbstractContainerMenu menu = p.f_36096_;
        p.m_6915_();
        chest.m_6836_(2, new ItemStack(ModItems.DIAMOND_BACKPACK.get()));
        menu.m_38946_();
        assertSame(ModItems.DIAMOND_BACKPACK.get(), chest.m_8020_(2).m_41720_());
    }
}
