/*
 * Exercises the energy flashlight on a dedicated-server test host. Toggle packets are sent as if
 * from the client by pointing SimpleChannel.clientPlayer at the player before each send, and host
 * ticks advance the world so that drain and automatic switch-off can be seen. Stacks are built
 * with an "Energy" tag and checked by item identity plus that tag: the on and off forms are
 * separate items, and a swap must carry the same energy value across.
 */
package com.misator.heavybullet.item;

import com.misator.heavybullet.ModItems;
import com.misator.heavybullet.TestHost;
import com.misator.heavybullet.network.NetworkHandler;
import com.misator.heavybullet.network.ServerboundToggleFlashlightPacket;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fml.StandInHost;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

class FlashlightItemTest {
    static StandInHost host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(Dist.DEDICATED_SERVER);
    }

    @Test
    void theTogglePacketSwapsTheFlashlightKeepingItsEnergyAndRefusesToTurnOnEmpty() {
        ServerPlayer p = host.login("Toggler");
        // Toggling a flashlight holding 1234 twice must land back on the off item with 1234 still
        // stored, so the swap keeps the energy tag in both directions.
        p.m_8061_(EquipmentSlot.MAINHAND, flashlight(ModItems.ENERGY_FLASHLIGHT.get(), 1234));
        toggle(p);
        assertFlashlight(ModItems.ENERGY_FLASHLIGHT_ON.get(), 1234, p.m_21205_());
        toggle(p);
        assertFlashlight(ModItems.ENERGY_FLASHLIGHT.get(), 1234, p.m_21205_());

        // With 0 energy the toggle leaves the off item unchanged, because an empty flashlight may
        // not switch on.
        p.m_8061_(EquipmentSlot.MAINHAND, flashlight(ModItems.ENERGY_FLASHLIGHT.get(), 0));
        toggle(p);
        assertFlashlight(ModItems.ENERGY_FLASHLIGHT.get(), 0, p.m_21205_());

        // With the main hand emptied, the toggle finds the flashlight in the offhand and switches
        // that one.
        p.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        p.m_8061_(EquipmentSlot.OFFHAND, flashlight(ModItems.ENERGY_FLASHLIGHT.get(), 50));
        toggle(p);
        assertFlashlight(ModItems.ENERGY_FLASHLIGHT_ON.get(), 50, p.m_21206_());
    }

    @Test
    void anOnFlashlightDrainsEachTickTurnsOffWhenEmptyAndChargesUpToItsCapacity() {
        ServerPlayer p = host.login("Holder");
        // Worked drain: 250 falls to 150 after one tick, so the cost is 100 per tick. Two more
        // ticks would need 200 while only 150 remain, and the item ends off at 0 rather than below
        // it.
        p.m_8061_(EquipmentSlot.MAINHAND, flashlight(ModItems.ENERGY_FLASHLIGHT_ON.get(), 250));
        // The off flashlight placed at index 5 still reads 250 afterwards, so only an on
        // flashlight drains.
        p.m_150109_().m_6836_(5, flashlight(ModItems.ENERGY_FLASHLIGHT.get(), 250));
        host.tick();
        assertFlashlight(ModItems.ENERGY_FLASHLIGHT_ON.get(), 150, p.m_21205_());
        host.tick(2);
        assertFlashlight(ModItems.ENERGY_FLASHLIGHT.get(), 0, p.m_21205_());
        assertFlashlight(ModItems.ENERGY_FLASHLIGHT.get(), 250, p.m_150109_().m_8020_(5));

        IEnergyStorage storage = p.m_21205_().getCapability(ForgeCapabilities.ENERGY).orElse(null);
        // Offering Integer.MAX_VALUE to an empty flashlight accepts exactly 200_000, the capacity,
        // so receiving clamps the amount instead of overflowing.
        assertEquals(200_000, storage.receiveEnergy(Integer.MAX_VALUE, false));
        assertEquals(200_000, storage.getEnergyStored());
    }

    private static ItemStack flashlight(Item item, int energy) {
        ItemStack s = new ItemStack(item);
        s.m_41784_().m_128405_("Energy", energy);
        return s;
    }

    private static void toggle(ServerPlayer p) {
        // The channel delivers sendToServer as coming from clientPlayer, so this must be set
        // before every send.
        SimpleChannel.clientPlayer = p;
        NetworkHandler.CHANNEL.sendToServer(new ServerboundToggleFlashlightPacket());
    }

    private static void assertFlashlight(Item item, int energy, ItemStack s) {
        assertSame(item, s.m_41720_());
        assertEquals(energy, s.m_41783_().m_128451_("Energy"));
    }
}
