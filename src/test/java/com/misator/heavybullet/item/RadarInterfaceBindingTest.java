/*
 * Checks how the radar interface item binds to a radar block entity, and how its stored energy
 * moves under the scan mode a player picks. Radars are placed straight into the overworld of a
 * dedicated-server host and read back as RadarBlockEntity. The item is either used through its
 * use-on-block method or placed in the player's "radarinterface" Curios slot. A radar's
 * controlling player follows the bound stack wherever it is, in hand or worn. Drain follows the
 * per-player mode that RadarModePacket stores on the server, and config values supply the capacity
 * and the per-tick costs.
 */
package com.misator.heavybullet.item;

import com.misator.heavybullet.ModBlocks;
import com.misator.heavybullet.ModItems;
import com.misator.heavybullet.TestHost;
import com.misator.heavybullet.config.ModConfigHandler;
import com.misator.heavybullet.network.NetworkHandler;
import com.misator.heavybullet.radar.RadarBlockEntity;
import com.misator.heavybullet.radar.RadarModePacket;
import com.misator.heavybullet.radar.RadarScanMode;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fml.StandInHost;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.api.CuriosApi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

class RadarInterfaceBindingTest {
    static StandInHost host;
    static ServerLevel level;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(Dist.DEDICATED_SERVER);
        level = host.server.m_129880_(Level.f_46428_);
    }

    /**
     * The cast assumes that placing the radar block state creates a RadarBlockEntity at that
     * position.
     */
    private static RadarBlockEntity radar(BlockPos pos) {
        level.m_7731_(pos, ModBlocks.RADAR.get().m_49966_(), 3);
        return (RadarBlockEntity) level.m_7702_(pos);
    }

    /**
     * The stack goes into the main hand before the item's use-on-block runs, so the context and
     * the player's hand hold the same stack. The hit targets the UP face of pos.
     */
    private static InteractionResult use(ServerPlayer p, ItemStack stack, BlockPos pos) {
        p.m_21008_(InteractionHand.MAIN_HAND, stack);
        return stack.m_41720_().m_6225_(new UseOnContext(p, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false)));
    }

    private static void wear(ServerPlayer p, ItemStack stack) {
        // A player without the "radarinterface" slot makes orElse(null) or get() fail with an
        // exception rather than skipping the write.
        CuriosApi.getCuriosInventory(p).orElse(null).getStacksHandler("radarinterface").get().getStacks().setStackInSlot(0, stack);
    }

    private static IEnergyStorage energy(ItemStack stack) {
        return stack.getCapability(ForgeCapabilities.ENERGY, null).orElse(null);
    }

    @Test
    void usingTheInterfaceOnARadarBindsItAndMakesTheHolderItsController() {
        ServerPlayer alex = host.login("Alex");
        RadarBlockEntity first = radar(new BlockPos(0, 70, 0));
        RadarBlockEntity second = radar(new BlockPos(4, 70, 0));
        level.m_7731_(new BlockPos(8, 70, 0), Blocks.f_50375_.m_49966_(), 3);
        ItemStack stack = new ItemStack(ModItems.RADAR_INTERFACE.get());

        // Using the interface on a non-radar block returns PASS and leaves the stack without any
        // tag, so nothing is bound and the radar stays uncontrolled.
        assertEquals(InteractionResult.PASS, use(alex, stack, new BlockPos(8, 70, 0)));
        assertFalse(stack.m_41782_());
        assertNull(first.getControllingPlayer());

        // On a radar the result is CONSUME, and the radar's UUID is stored twice, once as a UUID
        // tag and once as a string. Only that radar gains Alex as controller; the second radar
        // stays without one.
        assertEquals(InteractionResult.CONSUME, use(alex, stack, first.m_58899_()));
        assertEquals(first.getRadarUuid(), stack.m_41783_().m_128342_("RadarUUID"));
        assertEquals(first.getRadarUuid().toString(), stack.m_41783_().m_128461_("RadarUUIDStr"));
        assertSame(alex, first.getControllingPlayer());
        assertNull(second.getControllingPlayer());

        // Emptying the hand drops control immediately, and wearing the same stack restores it.
        // Control therefore follows where the bound stack currently is, not just the moment of
        // use.
        alex.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        assertNull(first.getControllingPlayer());
        wear(alex, stack);
        assertSame(alex, first.getControllingPlayer());
    }

    @Test
    void theInterfaceChargesAndDrainsByTheServerModeInTheInventoryAndWorn() {
        ServerPlayer steve = host.login("Steve");
        int max = ModConfigHandler.COMMON.maxEnergy.get();
        int passive = ModConfigHandler.COMMON.radarPassiveEnergyPerTick.get();
        int active = ModConfigHandler.COMMON.radarActiveEnergyPerTick.get();
        ItemStack held = new ItemStack(ModItems.RADAR_INTERFACE.get());
        ItemStack worn = new ItemStack(ModItems.RADAR_INTERFACE.get());
        // Offering max + 500 to an empty interface accepts exactly max, and a further 1 is
        // refused, so this stack starts full.
        assertEquals(max, energy(held).receiveEnergy(max + 500, false));
        assertEquals(0, energy(held).receiveEnergy(1, false));
        // The worn stack starts at active + 30. Two passive ticks fit within that, but two active
        // ticks then demand more than is left, and it stops at 0.
        energy(worn).receiveEnergy(active + 30, false);
        steve.m_150109_().f_35974_.set(20, held);
        wear(steve, worn);

        // Before any mode packet, three ticks leave the full stack untouched, so with no mode
        // recorded nothing drains.
        host.tick(3);
        assertEquals(max, RadarInterfaceItem.getEnergyStored(held));

        // The mode packet is handled on the server for clientPlayer, and getPlayerRadarMode reads
        // it back by that player's UUID.
        SimpleChannel.clientPlayer = steve;
        NetworkHandler.CHANNEL.sendToServer(new RadarModePacket(RadarScanMode.PASSIVE));
        assertEquals(RadarScanMode.PASSIVE, RadarModePacket.getPlayerRadarMode(steve.m_20148_()));
        host.tick(2);
        // Worked drain: two PASSIVE ticks take 2 * passive from both the inventory stack and the
        // worn one, so either place counts.
        assertEquals(max - 2 * passive, RadarInterfaceItem.getEnergyStored(held));
        assertEquals(active + 30 - 2 * passive, RadarInterfaceItem.getEnergyStored(worn));

        NetworkHandler.CHANNEL.sendToServer(new RadarModePacket(RadarScanMode.ACTIVE));
        host.tick(2);
        // After switching to ACTIVE, two more ticks take 2 * active on top of the earlier passive
        // cost.
        assertEquals(max - 2 * passive - 2 * active, RadarInterfaceItem.getEnergyStored(held));
        assertEquals(0, RadarInterfaceItem.getEnergyStored(worn));
    }
}
