/*
 * Checks what a player keeps when their inventory is emptied and they respawn. Main slot 0 and
 * slot 0 of the "back" curio are protected from the start, and ProtectedSlotsManager.addSelector
 * adds further slots. A backpack in a protected slot comes back holding content slot 11 but loses
 * content slot 12, which drops with the unprotected items. The restored stacks are put back on the
 * tick after respawn, and the restore flag in persistent data is cleared afterwards. A second test
 * checks that a backpack worn in the CHEST slot also drops its content slot 12.
 */
package com.misator.heavybullet.backpack.protectedslots;

import com.misator.heavybullet.TestHost;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.StandInHost;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.wrapper.BackpackWrapper;
import net.p3pp3rf1y.sophisticatedbackpacks.init.ModItems;
import net.p3pp3rf1y.sophisticatedcore.inventory.InventoryHandler;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.api.CuriosApi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProtectedSlotsDeathTest {
    /**
     * Shared by both tests and started once with the client dist, so logins and the client-side
     * ProtectedSlotsClientState live in one host.
     */
    static StandInHost host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(Dist.CLIENT);
        // Registers the backpack mod's items so that ModItems.DIAMOND_BACKPACK can be built into
        // stacks.
        TestHost.registerOtherMods(ModItems.ITEMS);
    }

    /**
     * Reads slot 0 of the named curio handler; orElse(null) and get() make it throw if the player
     * has no Curios inventory or no handler with that id.
     */
    private static ItemStack curio(ServerPlayer p, String id) {
        return CuriosApi.getCuriosInventory(p).orElse(null).getStacksHandler(id).get().getStacks().getStackInSlot(0);
    }

    @Test
    void protectedSlotsComeBackAfterRespawnAndBackpacksKeepOnlyTheirFirstRow() {
        ServerPlayer alex = host.login("Alex");
        assertTrue(ProtectedSlotsClientState.isMainProtected(0));
        assertTrue(ProtectedSlotsClientState.isCuriosProtected("back", 0));
        assertFalse(ProtectedSlotsClientState.isMainProtected(5));
        // The selector uses the "main:<index>" form, and the very next line sees it through the
        // client state with no tick in between.
        ProtectedSlotsManager.addSelector(alex.m_284548_(), "main:5");
        assertTrue(ProtectedSlotsClientState.isMainProtected(5));

        ItemStack backpack = new ItemStack(ModItems.DIAMOND_BACKPACK.get());
        InventoryHandler contents = new BackpackWrapper(backpack).getInventoryHandler();
        // Content slot 11 is expected to come back with its 3 chains and slot 12 to drop its 4
        // items, which sets where the kept part of the backpack ends.
        contents.setStackInSlot(11, new ItemStack(Items.CHAIN, 3));
        contents.setStackInSlot(12, new ItemStack(Items.f_42127_, 4));
        // Slot 0 is protected by default, slot 4 is not, and slot 5 became protected through the
        // selector above.
        alex.m_150109_().m_6836_(0, new ItemStack(Items.CHAIN, 5));
        alex.m_150109_().m_6836_(4, new ItemStack(Items.f_42680_, 2));
        alex.m_150109_().m_6836_(5, backpack);
        CuriosApi.getCuriosInventory(alex).orElse(null).getStacksHandler("back").get().getStacks()
                .setStackInSlot(0, new ItemStack(Items.f_42680_, 1));

        alex.m_6469_(alex.m_269291_().m_269264_(), 100.0F);
        // Items are gathered from the player's bounding box grown by 3. Two stacks are expected:
        // the 2 f_42680_ from slot 4 and the 4 f_42127_ taken out of the backpack, while the
        // slot-0 chain, the backpack and the curio stay out of the world.
        List<ItemStack> dropped = alex.m_9236_().m_45976_(ItemEntity.class, alex.m_20191_().m_82400_(3)).stream()
                .map(ItemEntity::m_32055_).toList();
        assertEquals(2, dropped.size(), dropped.toString());
        assertTrue(dropped.stream().anyMatch(s -> s.m_41720_() == Items.f_42680_ && s.m_41613_() == 2));
        assertTrue(dropped.stream().anyMatch(s -> s.m_41720_() == Items.f_42127_ && s.m_41613_() == 4));

        ServerPlayer reborn = host.respawn(alex);
        // Slot 0 is filled before the restore tick. Afterwards the 5 chains sit in slot 0 and this
        // item is in slot 1, so restoring moves an occupant aside instead of overwriting it.
        reborn.m_150109_().m_6836_(0, new ItemStack(Items.f_42127_, 1));
        host.tick();
        assertSame(Items.CHAIN, reborn.m_150109_().m_8020_(0).m_41720_());
        assertEquals(5, reborn.m_150109_().m_8020_(0).m_41613_());
        assertSame(Items.f_42127_, reborn.m_150109_().m_8020_(1).m_41720_());
        assertSame(Items.f_42680_, curio(reborn, "back").m_41720_());
        InventoryHandler kept = new BackpackWrapper(reborn.m_150109_().m_8020_(5)).getInventoryHandler();
        assertEquals(3, kept.getStackInSlot(11).m_41613_());
        assertTrue(kept.getStackInSlot(12).m_41619_());
        // The pending flag must be gone after the restore, or the restore would run again on a
        // later tick.
        assertFalse(reborn.getPersistentData().m_128441_("heavybullet_protected_slots_restore_pending"));
    }

    @Test
    void aBackpackWornOnTheChestKeepsOnlyItsFirstRowToo() {
        ServerPlayer bea = host.login("Bea");
        // Bea is moved away so her 3-block search box is apart from where drops from the other
        // test may lie.
        bea.m_6021_(100, 0, 100);
        ItemStack backpack = new ItemStack(ModItems.DIAMOND_BACKPACK.get());
        new BackpackWrapper(backpack).getInventoryHandler().setStackInSlot(12, new ItemStack(Items.f_42127_, 4));
        bea.m_8061_(EquipmentSlot.CHEST, backpack);
        bea.m_6469_(bea.m_269291_().m_269264_(), 100.0F);
        assertTrue(bea.m_9236_().m_45976_(ItemEntity.class, bea.m_20191_().m_82400_(3)).stream()
                .anyMatch(e -> e.m_32055_().m_41720_() == Items.f_42127_ && e.m_32055_().m_41613_() == 4));
    }
}
