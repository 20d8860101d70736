package com.misator.heavybullet.autohoist;

import com.misator.heavybullet.ModBlocks;
import com.misator.heavybullet.TestHost;
import com.misator.heavybullet.network.NetworkHandler;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.StandInHost;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;
import org.valkyrienskies.core.api.ships.ServerShip;
import org.valkyrienskies.mod.common.assembly.ShipAssembler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AutoHoistBlockTest {
    @Test
    void aHoistTakesOnlyChainsRunsThemToTheGroundAndCarriesAPlayerUp() throws Exception {
        // The host is started inside the test, so this method gets its own fresh world.
        StandInHost host = TestHost.start(Dist.CLIENT);
        ServerLevel level = host.server.m_129880_(Level.f_46428_);
        ServerPlayer player = host.login("Alex");
        // A block at y 60 lies below the hoist at y 70; the player stands above it at y 61.
        level.m_7731_(new BlockPos(0, 60, 0), Blocks.f_50083_.m_49966_(), 3);
        BlockPos support = new BlockPos(1, 70, 0), pos = new BlockPos(0, 70, 0);
        level.m_7731_(support, Blocks.f_50083_.m_49966_(), 3);
        player.m_6021_(0.5, 61, 0.5);

        Block block = ModBlocks.AUTO_HOIST.get();
        BlockHitResult hit = new BlockHitResult(new Vec3(1, 70.5, 0.5), Direction.WEST, support, false);
        BlockState state = block.m_5573_(new BlockPlaceContext(new UseOnContext(player, InteractionHand.MAIN_HAND, hit)));
        level.m_7731_(pos, state, 3);
        block.m_6402_(level, pos, state, player, ItemStack.f_41583_);
        assertSame(block, level.m_8055_(pos.m_7494_()).m_60734_());

        player.m_150109_().m_6836_(0, new ItemStack(Items.f_42127_, 5));
        player.m_150109_().m_6836_(1, new ItemStack(Items.CHAIN, 20));
        block.m_6227_(level.m_8055_(pos.m_7494_()), level, pos.m_7494_(), player, InteractionHand.MAIN_HAND, hit);
        AutoHoistMenu menu = assertInstanceOf(AutoHoistMenu.class, player.f_36096_);
        // Only chains are accepted: quick-moving slot 28 moves nothing and leaves 5 items in
        // inventory slot 0, while slot 29 moves all 20 chains into menu slot 0.
        assertTrue(menu.m_7648_(player, 28).m_41619_());
        assertEquals(20, menu.m_7648_(player, 29).m_41613_());
        assertEquals(20, menu.m_38853_(0).m_7993_().m_41613_());
        assertEquals(5, player.m_150109_().m_8020_(0).m_41613_());

        AutoHoistBlockEntity hoist = (AutoHoistBlockEntity) level.m_7702_(pos);
        // After 50 ticks 8.0 blocks of line are out and stored chain falls from 20 to 12, one
        // chain per block of length.
        host.tick(50);
        assertEquals(8.0, hoist.getCurrentExtendedLength(), 1e-9);
        assertEquals(12, menu.m_38853_(0).m_7993_().m_41613_());

        // Attaching at the full 8.0 length puts the player at 69.95 - 7.7, y 62.25.
        NetworkHandler.CHANNEL.sendToServer(new C2SAutoHoistAttachPacket(pos, 8.0));
        host.tick();
        assertTrue(player.m_20068_());
        assertEquals(69.95 - 7.7, player.m_20186_(), 1e-6);
        // Control 1 for 10 ticks lifts the player 3.0, 0.3 per tick, to y 65.25.
        NetworkHandler.CHANNEL.sendToServer(new C2SAutoHoistControlPacket(1, false));
        host.tick(10);
        assertEquals(69.95 - 4.7, player.m_20186_(), 1e-6);
        // The second control packet ends the ride, and the flag that was true while attached is
        // false again.
        NetworkHandler.CHANNEL.sendToServer(new C2SAutoHoistControlPacket(0, true));
        host.tick();
        assertFalse(player.m_20068_());

        level.m_46961_(pos.m_7494_(), true);
        assertTrue(level.m_8055_(pos).m_60795_());
        // All 20 chains, 12 still stored plus 8 paid out, drop as item entities in the box around
        // the hoist.
        assertEquals(20, level.m_45976_(ItemEntity.class, new AABB(-2, 68, -2, 3, 74, 3)).stream().mapToInt(e -> e.m_32055_().m_41613_()).sum());

        Set<BlockPos> three = new HashSet<>();
        // x 10, 12 and 14 give three hoists with two positions each, six positions in all for the
        // ship.
        for (int x = 10; x <= 14; x += 2) {
            BlockPos p = new BlockPos(x, 70, 0);
            level.m_7731_(p, block.m_49966_(), 3);
            block.m_6402_(level, p, block.m_49966_(), player, ItemStack.f_41583_);
            three.add(p);
            three.add(p.m_7494_());
        }
        ServerShip ship = ShipAssembler.assembleToShip(level, three, 1.0);
        // The world point of the first hoist is mapped into ship space to find its block there.
        Vector3d v = ship.getTransform().getWorldToShip().transformPosition(new Vector3d(10.5, 70.5, 0.5));
        BlockPos onShip = BlockPos.m_274561_(v.x, v.y, v.z);
        player.m_6915_();
        block.m_6227_(level.m_8055_(onShip), level, onShip, player, InteractionHand.MAIN_HAND, hit);
        // Unlike the hoist menu earlier, using the hoist on the ship leaves both menu fields
        // holding the same object.
        assertSame(player.f_36095_, player.f_36096_);
    }
}
