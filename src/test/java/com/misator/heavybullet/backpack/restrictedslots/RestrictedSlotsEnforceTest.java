/*
 * Checks the per-tick enforcement of restricted inventory slots. Foreign items are moved out to a
 * free slot that accepts them or dropped at the player when none does, and ammo slots are topped
 * up from ammo elsewhere in the inventory. A pickup guard refuses items that only restricted slots
 * could take. Disabling a category through C2SRestrictedCategoryTogglePacket frees its slots and
 * is stored as a bitmask in persistent data that survives respawn. Several tests share one host
 * and the client player Kai.
 */
package com.misator.heavybullet.backpack.restrictedslots;

import com.misator.heavybullet.TestHost;
import com.misator.heavybullet.backpack.restrictedslots.RestrictedCategoriesToggleManager.Category;
import com.misator.heavybullet.network.NetworkHandler;

import java.util.Set;

import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.StandInHost;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RestrictedSlotsEnforceTest {
    static StandInHost host;
    /**
     * Plain items registered under ids in other namespaces so the restriction patterns, which
     * match by id, treat them as ammo and medical items.
     */
    static Item ammo;
    static Item bandage;
    static ServerPlayer client;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(Dist.CLIENT);
        ammo = item("pointblank:ammo_9mm");
        bandage = item("marbledsfirstaid:bandaid");
        // Kai logs in during setup and is the player the toggle test changes with sendToServer and
        // reads through RestrictedCategoriesClientState.
        client = host.login("Kai");
    }

    private static Item item(String id) {
        Item item = new Item(new Item.Properties());
        ForgeRegistries.ITEMS.register(new ResourceLocation(id), item);
        return item;
    }

    @Test
    void aForeignItemLeavesARestrictedSlotAndTheSlotIsToppedUp() {
        ServerPlayer p = host.login("Alex");
        Inventory inv = p.m_150109_();
        // The chain in slot 17 is foreign and ends in slot 0, the first free slot. The ammo in
        // slot 26 goes from 10 to 64 by taking 54 of the 60 in slot 4, which leaves 60 - 54 = 6.
        inv.m_6836_(17, new ItemStack(Items.CHAIN, 1));
        inv.m_6836_(26, new ItemStack(ammo, 10));
        inv.m_6836_(4, new ItemStack(ammo, 60));
        host.tick();
        assertTrue(inv.m_8020_(17).m_41619_());
        assertSame(Items.CHAIN, inv.m_8020_(0).m_41720_());
        assertEquals(64, inv.m_8020_(26).m_41613_());
        assertEquals(6, inv.m_8020_(4).m_41613_());

        // With every normal slot full, the bandages leave slot 17 for free slot 7. The f_42127_ in
        // slot 26 has no slot that accepts it, so it is found as an ItemEntity near the player.
        fillNormalSlots(inv);
        inv.m_6836_(17, new ItemStack(bandage, 2));
        inv.m_6836_(26, new ItemStack(Items.f_42127_, 1));
        host.tick();
        assertSame(bandage, inv.m_8020_(7).m_41720_());
        assertTrue(inv.m_8020_(17).m_41619_() && inv.m_8020_(26).m_41619_());
        assertTrue(p.m_9236_().m_45976_(ItemEntity.class, p.m_20191_().m_82400_(3)).stream()
                .anyMatch(e -> e.m_32055_().m_41720_() == Items.f_42127_));
    }

    @Test
    void aForeignStackThatOnlyPartlyFitsIsNeitherLostNorDoubled() {
        ServerPlayer p = host.login("Mia");
        Inventory inv = p.m_150109_();
        fillNormalSlots(inv);
        inv.m_6836_(7, new ItemStack(bandage, 60));
        inv.m_6836_(34, new ItemStack(bandage, 64));
        inv.m_6836_(17, new ItemStack(bandage, 10));
        host.tick();
        // Sums over f_35974_, which holds the 36 indices filled by fillNormalSlots.
        int kept = inv.f_35974_.stream().filter(s -> s.m_41720_() == bandage).mapToInt(ItemStack::m_41613_).sum();
        int dropped = p.m_9236_().m_45976_(ItemEntity.class, p.m_20191_().m_82400_(3)).stream()
                .filter(e -> e.m_32055_().m_41720_() == bandage).mapToInt(e -> e.m_32055_().m_41613_()).sum();
        assertEquals(134, kept + dropped);
    }

    /**
     * Fills 30 of the 36 slots with full stacks of f_42680_ and leaves slots 7, 8, 17, 26, 34 and
     * 35 empty for the cases under test.
     */
    private static void fillNormalSlots(Inventory inv) {
        for (int i = 0; i < 36; i++) if (!Set.of(7, 8, 17, 26, 34, 35).contains(i)) inv.m_6836_(i, new ItemStack(Items.f_42680_, 64));
    }

    @Test
    void theGuardRefusesAPickupThatOnlyForbiddenSlotsCouldTake() {
        ServerPlayer p = host.login("Steve");
        Inventory inv = p.m_150109_();
        fillNormalSlots(inv);
        // The f_42127_ stack could only go into the empty restricted slots, so the pickup is
        // refused. The entity is not removed, and an overlay chat packet is sent to the player.
        ItemEntity barrier = new ItemEntity(p.m_9236_(), p.m_20185_(), p.m_20186_(), p.m_20189_(), new ItemStack(Items.f_42127_, 1));
        p.m_9236_().m_7967_(barrier);
        barrier.m_6123_(p);
        assertFalse(barrier.m_213877_());
        assertTrue(p.f_8906_.sent.stream().anyMatch(m -> m instanceof ClientboundSystemChatPacket c && c.overlay()));

        // Bandages have a free slot that accepts them, so this pickup succeeds and the entity is
        // removed.
        ItemEntity bandages = new ItemEntity(p.m_9236_(), p.m_20185_(), p.m_20186_(), p.m_20189_(), new ItemStack(bandage, 2));
        p.m_9236_().m_7967_(bandages);
        bandages.m_6123_(p);
        assertTrue(bandages.m_213877_());
    }

    @Test
    void aDisabledCategoryFreesItsSlotsUntilItIsTurnedBackOn() {
        ServerPlayer p = client;
        // The packet carries the category ordinal. After this call the client state and the stored
        // bitmask, which reads 1, both show AMMO off.
        NetworkHandler.CHANNEL.sendToServer(new C2SRestrictedCategoryTogglePacket(Category.AMMO.ordinal()));
        assertTrue(RestrictedCategoriesClientState.isDisabled(Category.AMMO));
        assertEquals(1, p.getPersistentData().m_128451_("heavybullet_restricted_categories_bitmask"));
        // With AMMO off, slot 17 keeps a foreign chain through a tick.
        p.m_150109_().m_6836_(17, new ItemStack(Items.CHAIN, 1));
        host.tick();
        assertSame(Items.CHAIN, p.m_150109_().m_8020_(17).m_41720_());

        p.m_6469_(p.m_269291_().m_269264_(), 100.0F);
        ServerPlayer reborn = host.respawn(p);
        // The bitmask is read again on the respawned player to show the setting is carried across
        // death.
        assertEquals(1, reborn.getPersistentData().m_128451_("heavybullet_restricted_categories_bitmask"));
        reborn.m_150109_().m_6836_(17, new ItemStack(Items.CHAIN, 1));
        // Turning AMMO back on clears the chain from slot 17 at once, with no tick between the
        // packet and the check.
        NetworkHandler.CHANNEL.sendToServer(new C2SRestrictedCategoryTogglePacket(Category.AMMO.ordinal()));
        assertFalse(RestrictedCategoriesClientState.isDisabled(Category.AMMO));
        assertTrue(reborn.m_150109_().m_8020_(17).m_41619_());
        // An ordinal past the last category leaves the state unchanged.
        NetworkHandler.CHANNEL.sendToServer(new C2SRestrictedCategoryTogglePacket(99));
        assertFalse(RestrictedCategoriesClientState.isDisabled(Category.AMMO));
    }
}
