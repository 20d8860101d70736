/*
 * Checks the rule applied when the client asks for a global radar mode. Without a bound radar the
 * server keeps the player at OFF, and with a bound radar on a ship PASSIVE is granted. ACTIVE is
 * granted only when the ship passes the active mass minimum; otherwise the server record and the
 * client's global mode both stay PASSIVE. The client player is handed the result of
 * stack.m_41777_(), and this is repeated after binding so the client's stack reflects the bind.
 */
package com.misator.heavybullet.radar;

import com.misator.heavybullet.ModBlocks;
import com.misator.heavybullet.ModItems;
import com.misator.heavybullet.TestHost;
import com.misator.heavybullet.config.ModConfigHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.fml.StandInHost;
import org.joml.Vector3i;
import org.junit.jupiter.api.Test;
import org.valkyrienskies.core.impl.game.ships.ShipData;
import org.valkyrienskies.core.impl.game.ships.ShipObjectServerWorld;
import org.valkyrienskies.mod.common.VSGameUtilsKt;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RadarModeValidationTest {
    @Test
    void activeIsGrantedOnlyForABoundRadarOnAShipHeavyEnoughElseTheModeFallsBackToPassive() throws Exception {
        StandInHost host = TestHost.start(Dist.CLIENT);
        ServerLevel level = host.server.m_129880_(Level.f_46428_);
        // Passive has no mass minimum, so only the active minimum is exercised.
        ModConfigHandler.COMMON.radarBlockMinMassPassive.set(0);
        ModConfigHandler.COMMON.radarBlockMinMassActive.set(600);
        ShipObjectServerWorld ships = ShipObjectServerWorld.of(level);
        ShipData ship = (ShipData) ships.createNewShipAtBlock(new Vector3i(0, 80, 0), false, 1.0, VSGameUtilsKt.getDimensionId(level));
        Vector3i c = ships.shipyardCenter(ship);
        BlockPos pos = new BlockPos(c.x, c.y, c.z);
        // Three hull blocks under the radar. The later assertions show the ship fails a minimum of
        // 600 and passes 400.
        for (int i = 0; i < 3; i++) level.m_7731_(new BlockPos(c.x + i, c.y - 1, c.z), Blocks.f_50375_.m_49966_(), 3);
        level.m_7731_(pos, ModBlocks.RADAR.get().m_49966_(), 3);
        ServerPlayer alex = host.login("Alex");
        ItemStack stack = new ItemStack(ModItems.RADAR_INTERFACE.get());
        // 50 000 energy keeps interface energy from limiting the mode in this test.
        stack.getCapability(ForgeCapabilities.ENERGY, null).orElse(null).receiveEnergy(50_000, false);
        alex.m_21008_(InteractionHand.MAIN_HAND, stack);
        Minecraft.m_91087_().f_91074_.m_21008_(InteractionHand.MAIN_HAND, stack.m_41777_());

        PlatformEventListener.setGlobalRadarMode(RadarScanMode.ACTIVE);
        // With no bound radar, even the ACTIVE request leaves the server at OFF.
        assertEquals(RadarScanMode.OFF, RadarModePacket.getPlayerRadarMode(alex.m_20148_()));

        // Binds the stack to the radar, then hands the client a fresh m_41777_ result so it sees
        // the binding.
        stack.m_41720_().m_6225_(new UseOnContext(alex, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false)));
        Minecraft.m_91087_().f_91074_.m_21008_(InteractionHand.MAIN_HAND, stack.m_41777_());
        PlatformEventListener.setGlobalRadarMode(RadarScanMode.PASSIVE);
        assertEquals(RadarScanMode.PASSIVE, RadarModePacket.getPlayerRadarMode(alex.m_20148_()));
        // The client also tracks the bound radar's position.
        assertEquals(pos, RadarClient.getActiveRadarPos());

        PlatformEventListener.setGlobalRadarMode(RadarScanMode.ACTIVE);
        // ACTIVE is refused at a minimum of 600, and the client's global mode falls back to
        // PASSIVE rather than staying ACTIVE.
        assertEquals(RadarScanMode.PASSIVE, RadarModePacket.getPlayerRadarMode(alex.m_20148_()));
        assertEquals(RadarScanMode.PASSIVE, PlatformEventListener.getGlobalRadarMode());

        ModConfigHandler.COMMON.radarBlockMinMassActive.set(400);
        PlatformEventListener.setGlobalRadarMode(RadarScanMode.ACTIVE);
        // Lowering the minimum to 400 lets the same request through.
        assertEquals(RadarScanMode.ACTIVE, RadarModePacket.getPlayerRadarMode(alex.m_20148_()));
        assertEquals(RadarScanMode.ACTIVE, PlatformEventListener.getGlobalRadarMode());
    }
}
